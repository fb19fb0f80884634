/*
 * Declares one hook that receives the cache manager's default configuration and returns settings
 * keyed by cache name.
 */
package br.com.ralronex.redis;

import java.util.Map;

import org.springframework.data.redis.cache.RedisCacheConfiguration;

/**
 * Builds the per-cache settings that the cache manager starts with, derived from its defaults.
 */
public interface CacheConfigurationGenerator {

    Map<String, RedisCacheConfiguration> generate(RedisCacheConfiguration defaultConfig);
}
