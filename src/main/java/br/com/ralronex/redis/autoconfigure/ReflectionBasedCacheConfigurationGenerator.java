package br.com.ralronex.redis.autoconfigure;

import br.com.ralronex.redis.CacheConfigurationGenerator;
import br.com.ralronex.redis.annotation.CacheCustomizer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.util.StringUtils;

/**
 * Reflection-based implementation of {@link CacheConfigurationGenerator} that dynamically
 * configures caches by scanning {@link Cacheable} annotations on methods.
 *
 * <p>This generator provides zero-configuration experience for developers:
 * <ul>
 *   <li>Finds all classes containing methods with {@link Cacheable}
 *   annotation</li>
 *   <li>Extracts cache names from the annotation</li>
 *   <li>Applies custom TTL if method has {@link CacheCustomizer} annotation</li>
 *   <li>Automatically configures prefix based on application name</li>
 * </ul>
 *
 * <p>Example usage with @Cacheable:
 * <pre>
 * &#64;Service
 * public class UserService {
 *
 *     &#64;Cacheable(value = "users", key = "#id")
 *     &#64;CacheCustomizer(ttl = 5, timeUnit = TimeUnit.MINUTES)
 *     public User getUserById(Long id) {
 *         // ...
 *     }
 * }
 * </pre>
 *
 * <p>The generator will automatically find "users" cache with custom 5-minute TTL.
 *
 * @param basePackages the base package(s) to scan for @Cacheable methods
 * @param applicationName the application name used for cache key prefix
 * @param defaultTtl the default TTL for caches without @CacheCustomizer
 * @see CacheConfigurationGenerator
 * @see CacheCustomizer
 * @see Cacheable
 */
@Slf4j
public record ReflectionBasedCacheConfigurationGenerator(
        String basePackages,
        String applicationName,
        Duration defaultTtl
) implements CacheConfigurationGenerator {

    @Override
    public Map<String, RedisCacheConfiguration> generate(
            RedisCacheConfiguration defaultConfig) {

        long startTime = System.currentTimeMillis();
        Map<String, RedisCacheConfiguration> configurations = new HashMap<>();
        Map<String, Duration> cacheTtlMap = new HashMap<>();

        // Find all methods with @Cacheable annotation
        Set<Method> cacheableMethods = findCacheableMethods();

        log.info("Found {} methods with @Cacheable annotation", cacheableMethods.size());

        // Build cache TTL map
        for (Method method : cacheableMethods) {
            Cacheable cacheable = method.getAnnotation(Cacheable.class);
            String[] cacheNames = extractCacheNames(cacheable);

            CacheCustomizer customizer = method.getAnnotation(CacheCustomizer.class);
            // The annotation's unit is converted to a Duration. For example, ttl=5 with MINUTES
            // gives PT5M.
            Duration ttl = Objects.nonNull(customizer)
                    ? Duration.of(customizer.ttl(), customizer.timeUnit().toChronoUnit())
                    : defaultTtl;

            // Methods come from a HashSet, so when two methods name the same cache, which one
            // counts as first is not fixed.
            for (String cacheName : cacheNames) {
                // First occurrence wins (avoid conflicts)
                if (!cacheTtlMap.containsKey(cacheName)) {
                    cacheTtlMap.put(cacheName, ttl);
                    log.debug("Cache '{}' configured with TTL: {} (from {})",
                            cacheName, ttl,
                            Objects.nonNull(customizer) ? "@CacheCustomizer" : "default");
                }
            }
        }

        // Build RedisCacheConfiguration for each cache
        for (Map.Entry<String, Duration> entry : cacheTtlMap.entrySet()) {
            // Uses the same "app:cache:" prefix format as the defaults, so keys keep the same
            // layout with or without a custom TTL.
            RedisCacheConfiguration config = defaultConfig
                    .computePrefixWith(name -> "%s:%s:".formatted(applicationName, name))
                    .entryTtl(entry.getValue());

            configurations.put(entry.getKey(), config);
        }

        long duration = System.currentTimeMillis() - startTime;
        log.info("Cache auto-configuration completed in {}ms. Configured {} caches: {}",
                duration,
                configurations.size(),
                configurations.keySet());

        return configurations;
    }

    /**
     * Finds all {@link Method} instances annotated with {@link Cacheable} in the
     * configured base package(s).
     *
     * <p>Scans all candidate classes in the base package(s), annotated or not,
     * and examines their declared methods for @Cacheable annotation.
     *
     * @return a set of methods with @Cacheable annotation
     */
    private Set<Method> findCacheableMethods() {
        // Passing false drops the default @Component filter. Spring still returns only concrete,
        // independent classes, so @Cacheable on interface or abstract-class methods is not found.
        ClassPathScanningCandidateComponentProvider scanner =
                new ClassPathScanningCandidateComponentProvider(false);

        // Include all classes, not only annotated components
        scanner.addIncludeFilter((metadataReader, metadataReaderFactory) -> true);

        Set<Method> methods = new HashSet<>();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // Find all candidate classes in the base package(s), given as a comma-separated list
        Set<BeanDefinition> candidates = new HashSet<>();
        for (String basePackage : StringUtils.tokenizeToStringArray(basePackages, ",")) {
            candidates.addAll(scanner.findCandidateComponents(basePackage));
        }

        log.debug("Found {} candidate classes in package '{}'", candidates.size(), basePackages);

        for (BeanDefinition bd : candidates) {
            // A class that cannot be loaded is logged at debug level and skipped. Passing false to
            // forName loads classes without running static initializers.
            try {
                // Load the class
                Class<?> clazz = Class.forName(bd.getBeanClassName(), false, classLoader);

                // Find methods with @Cacheable
                for (Method method : clazz.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Cacheable.class)) {
                        methods.add(method);
                    }
                }
            } catch (Exception | LinkageError e) {
                log.debug("Could not inspect class {}: {}", bd.getBeanClassName(), e.getMessage());
            }
        }

        return methods;
    }

    /**
     * Extracts cache names from the {@link Cacheable} annotation.
     * Supports both 'value' and 'cacheNames' attributes.
     *
     * @param cacheable the @Cacheable annotation
     * @return array of cache names
     */
    private String[] extractCacheNames(Cacheable cacheable) {
        // Plain reflection does not merge Spring's aliases, so both attributes are checked. If
        // both are empty, the method contributes no cache.
        String[] names = cacheable.value();
        if (ArrayUtils.isEmpty(names)) {
            names = cacheable.cacheNames();
        }
        return names;
    }
}
