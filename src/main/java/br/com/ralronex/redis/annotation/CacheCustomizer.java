package br.com.ralronex.redis.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Annotation to customize cache configuration for @Cacheable methods.
 * This annotation allows specifying custom TTL for cache entries on a per-method basis.
 *
 * <p>Example usage:
 * <pre>
 * &#64;Cacheable(value = "users", key = "#id")
 * &#64;CacheCustomizer(ttl = 5, timeUnit = TimeUnit.MINUTES)
 * public User getUserById(Long id) {
 *     // ...
 * }
 * </pre>
 *
 * <p>If this annotation is not present on a @Cacheable method,
 * the configured default TTL will be used.
 *
 * @see org.springframework.cache.annotation.Cacheable
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@Documented
public @interface CacheCustomizer {

    /**
     * The time-to-live duration for cache entries.
     * The unit of this value is specified by {@link #timeUnit()}.
     *
     * @return the TTL value (default: 10)
     */
    int ttl() default 10;

    /**
     * The time unit for the TTL value.
     *
     * @return the time unit (default: MINUTES)
     * @see TimeUnit
     */
    TimeUnit timeUnit() default TimeUnit.MINUTES;
}
