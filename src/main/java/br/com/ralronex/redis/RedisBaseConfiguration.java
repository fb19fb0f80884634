/*
 * Builds the Redis client beans: one Lettuce connection factory chosen by ralronex.redis.mode, an
 * optional cache manager, an optional annotation-driven cache configuration generator and an
 * optional key-prefixing RedisTemplate. The connection factory is the shared piece. The cache
 * manager asks for a LettuceConnectionFactory and the template for any RedisConnectionFactory, so
 * both need a factory bean in the context. The application name is used as the key prefix by both
 * the cache manager and the template, unless the template sets its own prefix.
 */
package br.com.ralronex.redis;

import br.com.ralronex.core.config.MappingConverters;
import br.com.ralronex.redis.autoconfigure.ReflectionBasedCacheConfigurationGenerator;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.BatchStrategies;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Registers the Redis connection, cache and template beans. Which connection factory exists
 * depends on ralronex.redis.mode. STANDALONE and CLUSTER each register a LettuceConnectionFactory,
 * and any other value registers none here.
 */
@Configuration
@EnableConfigurationProperties(RalronexRedisProperties.class)
public class RedisBaseConfiguration {

    @Configuration
    @EnableCaching
    @ConditionalOnProperty(name = "ralronex.redis.cache.enabled", havingValue = "true")
    static class CacheEnablerConfiguration {

        /**
         * Both generator beans are optional. When one is missing, the manager falls back to the
         * generic JSON serializer or to an empty per-cache map, so it still starts with only the
         * connection factory and properties.
         */
        @Bean
        public CacheManager cacheManager(
                LettuceConnectionFactory redisConnectionFactory,
                RalronexRedisProperties ralronexRedisProperties,
                @Value("${spring.application.name}") String applicationName,
                Optional<CacheConfigurationGenerator> cacheConfigurationGenerator,
                Optional<CacheSerializerGenerator> serializerGenerator) {

            // The non-locking writer does not take a lock key before writing. The scan batch
            // strategy makes cache clears walk matching keys with SCAN, fetching the configured
            // batch size per step, instead of one KEYS call.
            var cacheWriter = RedisCacheWriter.nonLockingRedisCacheWriter(
                    redisConnectionFactory,
                    BatchStrategies.scan(ralronexRedisProperties.getCache().getBatchSize())
            );

            // With no CacheSerializerGenerator bean, values are stored as JSON by the generic Jackson
            // serializer.
            RedisSerializer<?> serializer = serializerGenerator
                    .map(CacheSerializerGenerator::generate)
                    .orElse(new GenericJackson2JsonRedisSerializer());


            // With applicationName "orders" and cache "users", key 42 is stored as
            // "orders:users:42", so several applications can share one Redis without key clashes.
            var defaultCacheConfig = RedisCacheConfiguration.defaultCacheConfig()
                    .computePrefixWith(cacheName -> "%s:%s:".formatted(applicationName, cacheName))
                    .entryTtl(ralronexRedisProperties.getCache().getDefaultTtl())
                    .serializeKeysWith(RedisSerializationContext
                            .SerializationPair
                            .fromSerializer(new StringRedisSerializer()))
                    .serializeValuesWith(RedisSerializationContext
                            .SerializationPair
                            .fromSerializer(serializer));

            // A generator receives the finished defaults and returns per-cache overrides; caches
            // absent from the map are still created on demand with defaultCacheConfig.
            Map<String, RedisCacheConfiguration> cacheConfigurations = cacheConfigurationGenerator
                    .map(generator -> generator.generate(defaultCacheConfig))
                    .orElseGet(HashMap::new);

            // enableStatistics turns on the manager's per-cache hit, miss and put counters.
            return RedisCacheManager.builder(cacheWriter)
                    .cacheDefaults(defaultCacheConfig)
                    .withInitialCacheConfigurations(cacheConfigurations)
                    .enableStatistics()
                    .build();
        }
    }

    /**
     * This bean is picked up by cacheManager through its Optional parameter. It is declared
     * outside the cache-enabled class, so it depends only on its own property.
     */
    @Bean
    @ConditionalOnProperty(
            name = "ralronex.redis.cache.auto-scan.enabled",
            havingValue = "true"
    )
    public CacheConfigurationGenerator reflectionBasedCacheConfigurationGenerator(
            RalronexRedisProperties properties,
            @Value("${spring.application.name}") String applicationName) {

        // A blank or null base package falls back to "br.com.ralronex".
        var packagesToScan = properties.getCache().getAutoScan().getBasePackages();
        // The same defaultTtl as the cache defaults is passed in, so scanned caches without
        // @CacheCustomizer keep the default expiry.
        return new ReflectionBasedCacheConfigurationGenerator(
                StringUtils.defaultIfBlank(packagesToScan, "br.com.ralronex"),
                applicationName,
                properties.getCache().getDefaultTtl()
        );
    }

    /**
     * Connects to the single node at spring.data.redis host and port, with no connection pool.
     */
    @Bean
    @ConditionalOnProperty(name = "ralronex.redis.mode", havingValue = "STANDALONE")
    public LettuceConnectionFactory redisConnectionFactory(
            RedisProperties redisProperties,
            RalronexRedisProperties ralronexRedisProperties) {

        // Spring Boot's Redis timeout takes precedence when it is set. The ralronex commandTimeout
        // is used only when that timeout is null.
        LettuceClientConfiguration.LettuceClientConfigurationBuilder config = LettuceClientConfiguration.builder()
                .commandTimeout(Optional.ofNullable(redisProperties.getTimeout())
                        .orElse(ralronexRedisProperties.getCommandTimeout()))
                .shutdownTimeout(ralronexRedisProperties.getShutdownTimeout());

        configureSsl(ralronexRedisProperties, config);

        return new LettuceConnectionFactory(
                new RedisStandaloneConfiguration(redisProperties.getHost(), redisProperties.getPort()),
                config.build()
        );
    }

    /**
     * Builds a cluster client that borrows connections from a commons-pool2 pool.
     */
    @Bean
    @ConditionalOnProperty(name = "ralronex.redis.mode", havingValue = "CLUSTER")
    public LettuceConnectionFactory redisClusterConnectionFactory(
            RedisProperties redisProperties,
            RalronexRedisProperties ralronexRedisProperties) {

        // Pool limits come only from ralronex.redis.cluster, and testOnBorrow validates a
        // connection each time it leaves the pool.
        var poolConfig = new GenericObjectPoolConfig<>();
        poolConfig.setMaxTotal(ralronexRedisProperties.getCluster().getPoolMaxTotal());
        poolConfig.setMaxIdle(ralronexRedisProperties.getCluster().getPoolMaxIdle());
        poolConfig.setMinIdle(ralronexRedisProperties.getCluster().getPoolMinIdle());
        poolConfig.setTestOnBorrow(ralronexRedisProperties.getCluster().getTestOnBorrow());

        // Timeout precedence matches the standalone factory: Spring Boot's timeout first, then
        // commandTimeout.
        var configBuilder = LettucePoolingClientConfiguration.builder()
                .commandTimeout(Optional.ofNullable(redisProperties.getTimeout())
                        .orElse(ralronexRedisProperties.getCommandTimeout()))
                .shutdownTimeout(ralronexRedisProperties.getShutdownTimeout())
                .poolConfig(poolConfig);

        // The pooling builder extends LettuceClientConfigurationBuilder, so the same SSL helper
        // applies. It must run before build(), because it changes the builder in place.
        configureSsl(ralronexRedisProperties, configBuilder);

        // With no configured nodes, the Spring host and port become a single seed. For example,
        // host "localhost" and port 6379 give ["localhost:6379"].
        List<String> hosts = ralronexRedisProperties.getCluster().getNodes().isEmpty()
                ? List.of(String.format("%s:%s", redisProperties.getHost(), redisProperties.getPort()))
                : ralronexRedisProperties.getCluster().getNodes();

        return new LettuceConnectionFactory(
                new RedisClusterConfiguration(hosts),
                configBuilder.build()
        );
    }

    /**
     * Peer verification can only be turned off inside the SSL branch, so disablePeerVerification
     * has no effect when useSsl is false.
     */
    private void configureSsl(RalronexRedisProperties ralronexRedisProperties, LettuceClientConfiguration.LettuceClientConfigurationBuilder configBuilder) {
        if (ralronexRedisProperties.getUseSsl()) {
            var sslConfig = configBuilder.useSsl();
            if (ralronexRedisProperties.getDisablePeerVerification()) {
                sslConfig.disablePeerVerification();
            }
        }
    }

    /**
     * Builds a template whose string keys carry an application-level prefix that callers never
     * see.
     */
    @Bean
    @ConditionalOnProperty(name = "ralronex.redis.template.enabled", havingValue = "true")
    public RedisTemplate<?, ?> redisTemplate(
            RedisConnectionFactory factory,
            RalronexRedisProperties ralronexRedisProperties,
            @Value("${spring.application.name}") String applicationName) {

        var template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        // A blank template prefix falls back to the application name, then a colon is appended.
        // For example, prefix "cart" turns key "abc" into "cart:abc".
        String prefix = StringUtils.defaultIfBlank(ralronexRedisProperties.getTemplate().getPrefix(),
                applicationName);
        var formattedPrefix = "%s:".formatted(prefix);
        // The serializer adds the prefix on write and strips it on read, so keys returned by the
        // template match what callers passed in.
        var keySerializer = new StringRedisSerializer() {
            @Override
            public byte[] serialize(String key) {
                return super.serialize(formattedPrefix + key);
            }

            @Override
            public String deserialize(byte[] bytes) {
                var key = super.deserialize(bytes);
                // Only keys that start with the prefix are trimmed. Null and foreign keys are
                // returned unchanged.
                if (key != null && key.startsWith(formattedPrefix)) {
                    return key.substring(formattedPrefix.length());
                }
                return key;
            }
        };

        // Default typing for non-final types writes the class name as a JSON property, so values
        // read back as their stored types rather than as plain maps.
        var objectMapper = MappingConverters.configureObjectMapper(new ObjectMapper());
        objectMapper.activateDefaultTyping(
                objectMapper.getPolymorphicTypeValidator(),
                ObjectMapper.DefaultTyping.NON_FINAL,
                JsonTypeInfo.As.PROPERTY
        );

        // Hash field names use the same serializer, so each field is also stored with the prefix.
        template.setKeySerializer(keySerializer);
        template.setHashKeySerializer(keySerializer);
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer(objectMapper));

        return template;
    }
}
