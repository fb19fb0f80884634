/*
 * Declares a no-argument factory for the value serializer, so a lambda or a constructor reference
 * such as StringRedisSerializer::new can implement it.
 */
package br.com.ralronex.redis;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Supplies the serializer for cache values. An application declares it as a bean to replace
 * the JSON serializer that the cache manager uses otherwise.
 */
public interface CacheSerializerGenerator {

    RedisSerializer<?> generate();
}
