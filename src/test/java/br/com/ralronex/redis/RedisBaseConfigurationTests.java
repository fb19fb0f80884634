/*
 * Tests the library end to end through ApplicationContextRunner. Each test starts a fresh context
 * with chosen ralronex.redis.* properties, then checks the beans it built and, through separate
 * Lettuce connections, what actually reached the live servers. The standalone and cluster command
 * handles are opened once when the class loads and shared by all tests, so both servers must
 * already be up; shutdown closes the shared client afterwards. Each test uses its own
 * spring.application.name, which feeds the key prefixes and keeps one test's keys apart from
 * another's.
 */
package br.com.ralronex.redis;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.redis.annotation.CacheCustomizer;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.sync.RedisCommands;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.OverridingClassLoader;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Loads the library through its auto-configuration registration, against the Redis servers that
 * test.sh starts: localhost:6379 and the one-node cluster on localhost:7000.
 */
class RedisBaseConfigurationTests {

    /**
     * Separate from the library's connection factory, so reads through it confirm real writes
     * rather than echoing the factory's own state.
     */
    private static final RedisClient client = RedisClient.create();
    private static final RedisCommands<String, String> standalone =
            client.connect(RedisURI.create("127.0.0.1", 6379)).sync();
    /**
     * Port 7000 is the only node of its cluster and so owns every slot; a plain connection there
     * can GET any test key.
     */
    private static final RedisCommands<String, String> cluster =
            client.connect(RedisURI.create("127.0.0.1", 7000)).sync();

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Application.class);

    @AfterAll
    static void shutdown() {
        client.shutdown();
    }

    @Test
    void standaloneWritesToLocalRedisAndPrefersBootTimeout() {
        // Both timeouts are set and the assertion expects Boot's 5s over the library's 7s; the
        // second run drops Boot's value, so 7s applies.
        runner.withPropertyValues("spring.application.name=t-standalone", "ralronex.redis.mode=STANDALONE",
                        "spring.data.redis.timeout=5s", "ralronex.redis.command-timeout=7s")
                .run(context -> {
                    var factory = context.getBean(LettuceConnectionFactory.class);
                    try (var connection = factory.getConnection()) {
                        connection.stringCommands().set("t-standalone:k".getBytes(), "v".getBytes());
                    }
                    assertThat(standalone.get("t-standalone:k")).isEqualTo("v");
                    assertThat(factory.getClientConfiguration().getCommandTimeout()).hasSeconds(5);
                });
        runner.withPropertyValues("ralronex.redis.mode=STANDALONE", "ralronex.redis.command-timeout=7s")
                .run(context -> assertThat(context.getBean(LettuceConnectionFactory.class)
                        .getClientConfiguration().getCommandTimeout()).hasSeconds(7));
    }

    @Test
    void clusterWritesThroughPoolAndSeedsFromNodesOrHost() {
        // Pool sizes 5, 4 and 1 differ from the defaults 8, 8 and 0, so matching them proves the
        // properties reached the pool.
        runner.withPropertyValues("spring.application.name=t-cluster", "ralronex.redis.mode=CLUSTER",
                        "ralronex.redis.cluster.nodes=127.0.0.1:7000", "ralronex.redis.cluster.pool-max-total=5",
                        "ralronex.redis.cluster.pool-max-idle=4", "ralronex.redis.cluster.pool-min-idle=1",
                        "ralronex.redis.cluster.test-on-borrow=true")
                .run(context -> {
                    var factory = context.getBean(LettuceConnectionFactory.class);
                    try (var connection = factory.getClusterConnection()) {
                        connection.stringCommands().set("t-cluster:k".getBytes(), "v".getBytes());
                    }
                    assertThat(cluster.get("t-cluster:k")).isEqualTo("v");
                    // The cast succeeds only if cluster mode builds a pooling client
                    // configuration; any other kind would throw ClassCastException here.
                    var pool = ((LettucePoolingClientConfiguration) factory.getClientConfiguration()).getPoolConfig();
                    assertThat(List.of(pool.getMaxTotal(), pool.getMaxIdle(), pool.getMinIdle())).containsExactly(5, 4, 1);
                    assertThat(pool.getTestOnBorrow()).isTrue();
                });
        runner.withPropertyValues("ralronex.redis.mode=CLUSTER", "spring.data.redis.host=127.0.0.1",
                        "spring.data.redis.port=7000")
                .run(context -> assertThat(context.getBean(LettuceConnectionFactory.class).getClusterConfiguration()
                        .getClusterNodes()).extracting(RedisNode::asString).containsExactly("127.0.0.1:7000"));
    }

    @Test
    void sslAndPeerVerificationReachTheClientInBothModes() {
        // Runs three cases per mode: SSL with verification, SSL without verification, and
        // verification disabled with SSL off, which still reports verification as on.
        for (String mode : List.of("STANDALONE", "CLUSTER")) {
            assertSsl(mode, true, true, "use-ssl=true");
            assertSsl(mode, true, false, "use-ssl=true", "disable-peer-verification=true");
            assertSsl(mode, false, true, "disable-peer-verification=true");
        }
    }

    /**
     * Each short setting gets the ralronex.redis. prefix, so use-ssl=true becomes
     * ralronex.redis.use-ssl=true.
     */
    private void assertSsl(String mode, boolean useSsl, boolean verifyPeer, String... settings) {
        runner.withPropertyValues("ralronex.redis.mode=" + mode)
                .withPropertyValues(Stream.of(settings).map("ralronex.redis."::concat).toArray(String[]::new))
                .run(context -> {
                    var configuration = context.getBean(LettuceConnectionFactory.class).getClientConfiguration();
                    assertThat(configuration.isUseSsl()).isEqualTo(useSsl);
                    assertThat(configuration.isVerifyPeer()).isEqualTo(verifyPeer);
                });
    }

    @Test
    void noModeOrNoneRegistersNoConnectionFactory() {
        // Loads only the library's auto-configuration, without Application, and registers a
        // RedisProperties bean directly because Boot's Redis auto-configuration is not loaded
        // here.
        var library = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RedisBaseConfiguration.class))
                .withBean(RedisProperties.class);
        // Runs once with no mode at all and once with NONE; neither may register a connection
        // factory.
        library.run(context -> assertThat(context).doesNotHaveBean(RedisConnectionFactory.class));
        library.withPropertyValues("ralronex.redis.mode=NONE")
                .run(context -> assertThat(context).doesNotHaveBean(RedisConnectionFactory.class));
    }

    @Test
    void cacheRunsMethodOnceUnderPrefixedKeyWithDefaultTtl() {
        // Removes keys left by earlier runs so the later get assertions see only what this test
        // writes.
        standalone.del("t-cache:plain:1", "t-cache-string:plain:1");
        var cache = runner.withPropertyValues("ralronex.redis.mode=STANDALONE", "ralronex.redis.cache.enabled=true",
                "ralronex.redis.cache.default-ttl=3m");
        // Keys take the form application:cache:key, so t-cache, plain and 1 give t-cache:plain:1,
        // and the JSON serializer stores the string with its quotes.
        cache.withPropertyValues("spring.application.name=t-cache").run(context -> {
            var service = context.getBean(CachedService.class);
            service.plain(1);
            service.plain(1);
            assertThat(service.calls()).isEqualTo(1);
            assertThat(standalone.get("t-cache:plain:1")).isEqualTo("\"plain 1\"");
            // 3m is 180 seconds; the lower bound leaves room for time passing between the write
            // and this TTL read.
            assertThat(standalone.ttl("t-cache:plain:1")).isBetween(170L, 180L);
        });
        // A CacheSerializerGenerator bean replaces the JSON serializer, so the stored value is the
        // bare string without quotes.
        cache.withPropertyValues("spring.application.name=t-cache-string")
                .withBean(CacheSerializerGenerator.class, () -> StringRedisSerializer::new)
                .run(context -> {
                    context.getBean(CachedService.class).plain(1);
                    assertThat(standalone.get("t-cache-string:plain:1")).isEqualTo("plain 1");
                });
        // Without cache.enabled, no CacheManager bean is registered at all.
        runner.withPropertyValues("ralronex.redis.mode=STANDALONE")
                .run(context -> assertThat(context).doesNotHaveBean(CacheManager.class));
    }

    @Test
    void autoScanTakesCustomizerTtlAndDefaultForCacheNames() {
        // Auto-scan finds the @Cacheable methods, so custom gets its 30-second CacheCustomizer TTL
        // and named gets the 3-minute default.
        var scan = runner.withPropertyValues("spring.application.name=t-scan", "ralronex.redis.mode=STANDALONE",
                "ralronex.redis.cache.enabled=true", "ralronex.redis.cache.auto-scan.enabled=true",
                "ralronex.redis.cache.default-ttl=3m");
        scan.run(context -> {
            var configurations = context.getBean(RedisCacheManager.class).getCacheConfigurations();
            // The key and value arguments are arbitrary; they are passed only to evaluate the TTL
            // function.
            assertThat(configurations.get("custom").getTtlFunction().getTimeToLive(1, "v"))
                    .hasSeconds(30);
            assertThat(configurations.get("named").getTtlFunction().getTimeToLive(1, "v"))
                    .hasMinutes(3);
        });
        // Each package of a comma-separated list is scanned.
        scan.withPropertyValues("ralronex.redis.cache.auto-scan.base-packages=br.com.other, br.com.ralronex.redis")
                .run(context -> assertThat(context.getBean(RedisCacheManager.class).getCacheConfigurations())
                        .containsKeys("custom", "named"));
        // A class whose method names a type missing from the classpath is skipped, not fatal.
        scan.withClassLoader(new OverridingClassLoader(getClass().getClassLoader()) {
            // Only UsesMissing is defined by this loader, so its reference to Missing resolves
            // through the overridden loadClass below.
            @Override
            protected boolean isEligibleForOverriding(String className) {
                return className.endsWith("$UsesMissing");
            }

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Matching the nested-class suffix makes Missing, and nothing else, fail to load,
                // so the signature of UsesMissing cannot be resolved during the scan.
                if (name.endsWith("$Missing")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        }).run(context -> assertThat(context.getBean(RedisCacheManager.class).getCacheConfigurations())
                .containsKeys("custom", "named"));
    }

    @Test
    void templatePrefixesKeysAndReadsValuesAsTheirClass() {
        // Clears both possible keys so that the get and exists checks reflect only this test's
        // writes.
        standalone.del("pfx:stamp", "t-template:stamp");
        var template = runner.withPropertyValues("spring.application.name=t-template",
                "ralronex.redis.mode=STANDALONE", "ralronex.redis.template.enabled=true");
        template.withPropertyValues("ralronex.redis.template.prefix=pfx").run(context -> {
            RedisTemplate<String, Object> redisTemplate = context.getBean("redisTemplate", RedisTemplate.class);
            var stamp = new Stamp();
            stamp.day = LocalDate.of(2026, 12, 15);
            redisTemplate.opsForValue().set("stamp", stamp);
            // The date appears as ISO text, not a timestamp, showing that java.time support with
            // timestamps disabled applies to template values.
            assertThat(standalone.get("pfx:stamp")).contains("\"day\":\"2026-12-15\"");
            // keys returns stamp without pfx:, so the key serializer strips the prefix when it
            // reads keys back.
            assertThat(redisTemplate.keys("stamp*")).containsExactly("stamp");
            // The value comes back as a Stamp rather than a map, so the stored JSON must record
            // the value's class.
            assertThat(redisTemplate.opsForValue().get("stamp")).isInstanceOfSatisfying(Stamp.class,
                    value -> assertThat(value.day).isEqualTo(stamp.day));
            // A key with some other prefix comes back unchanged; only the configured prefix is
            // stripped.
            assertThat(redisTemplate.getKeySerializer().deserialize("other:stamp".getBytes()))
                    .isEqualTo("other:stamp");
        });
        // A blank prefix falls back to the application name, giving t-template:stamp.
        template.withPropertyValues("ralronex.redis.template.prefix= ").run(context -> {
            context.getBean("redisTemplate", RedisTemplate.class).opsForValue().set("stamp", "v");
            assertThat(standalone.exists("t-template:stamp")).isEqualTo(1L);
        });
    }

    /**
     * proxyBeanMethods is false, so the class is not CGLIB-proxied; its single bean method never
     * calls another.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class Application {

        @Bean
        CachedService cachedService() {
            return new CachedService();
        }
    }

    static class CachedService {

        /**
         * Counted only in plain, the one method whose cache hits the tests check.
         */
        private final AtomicInteger calls = new AtomicInteger();

        public int calls() {
            return calls.get();
        }

        @Cacheable("plain")
        public String plain(int id) {
            calls.incrementAndGet();
            return "plain " + id;
        }

        /**
         * custom and named are never called; they exist so auto-scan finds their cache names and
         * TTLs.
         */
        @Cacheable("custom")
        @CacheCustomizer(ttl = 30, timeUnit = TimeUnit.SECONDS)
        public String custom(int id) {
            return "custom " + id;
        }

        @Cacheable(cacheNames = "named")
        public String named(int id) {
            return "named " + id;
        }
    }

    /**
     * A public field with no accessors, which Jackson writes by default as the day property.
     */
    static class Stamp {
        public LocalDate day;
    }

    /**
     * The class the overriding loader refuses to load; UsesMissing names it as a return type.
     */
    static class Missing {
    }

    static class UsesMissing {
        Missing missing() {
            return null;
        }
    }
}
