/*
 * Holds the connection, SSL, cache, cluster-pool and template settings. Each nested group is
 * created eagerly, so binding and the getters never see a null group. Lombok generates the getters
 * and setters that property binding relies on.
 */
package br.com.ralronex.redis;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings bound from ralronex.redis.*. The switches mode, cache.enabled, cache.auto-scan.enabled
 * and template.enabled are read by the conditions in {@link RedisBaseConfiguration} alone.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "ralronex.redis")
public class RalronexRedisProperties {

    /**
     * Used when spring.data.redis.timeout is unset; the tests show Boot's timeout wins when both
     * are given.
     */
    private Duration commandTimeout = Duration.ofSeconds(60);
    private Duration shutdownTimeout = Duration.ofMillis(100);
    private Boolean useSsl = false;
    /**
     * Has effect only with useSsl; on its own it leaves SSL off and peer verification reported as
     * on.
     */
    private Boolean disablePeerVerification = false;
    private Cache cache = new Cache();
    private Cluster cluster = new Cluster();
    private Template template = new Template();

    @Getter
    @Setter
    public static class Cache {
        private int batchSize = 100;
        private Duration defaultTtl = Duration.ofMinutes(10);
        private AutoScan autoScan = new AutoScan();
    }

    @Getter
    @Setter
    public static class AutoScan {
        /**
         * A comma-separated list, and every package in it is scanned.
         */
        private String basePackages;
    }

    @Getter
    @Setter
    public static class Cluster {
        /**
         * Seed nodes as host:port; when the list is empty, the tests show the seed comes from
         * spring.data.redis host and port.
         */
        private List<String> nodes = new ArrayList<>();
        private int poolMaxTotal = 8;
        private int poolMaxIdle = 8;
        private int poolMinIdle = 0;
        private Boolean testOnBorrow = false;
    }

    @Getter
    @Setter
    public static class Template {
        /**
         * Prepended with a colon to template keys; when blank, the tests show the application name
         * is used instead.
         */
        private String prefix;
    }
}
