package br.com.ralronex.redis;

/**
 * Accepted values of ralronex.redis.mode. NONE matches no connection factory bean in
 * RedisBaseConfiguration.
 */
public enum RedisMode {
    NONE,
    CLUSTER,
    STANDALONE
}
