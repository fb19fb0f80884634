/*
 * Starts a Spring Boot application whose default properties turn on standalone Redis, caching,
 * cache auto-scan and the template. It then calls two cached methods twice each and prints how
 * many method bodies really ran. With Redis reachable, the second round is served from the cache,
 * so the counter reads 2. Last, it stores and reads back one string through the redisTemplate
 * bean, and try-with-resources closes the context on exit.
 */
package br.com.ralronex.example;

import br.com.ralronex.redis.annotation.CacheCustomizer;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Example host application: caches two methods and writes one value through the template.
 * Command-line arguments such as --ralronex.redis.mode=CLUSTER override its settings.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        var application = new SpringApplication(ExampleApplication.class);
        // Default properties rank lowest, so a command-line argument or property-file value for
        // the same key replaces them.
        application.setDefaultProperties(Map.of(
                "spring.application.name", "example",
                "ralronex.redis.mode", "STANDALONE",
                "ralronex.redis.cache.enabled", "true",
                "ralronex.redis.cache.auto-scan.enabled", "true",
                "ralronex.redis.template.enabled", "true"));
        try (var context = application.run(args)) {
            var service = context.getBean(GreetingService.class);
            for (int i = 0; i < 2; i++) {
                System.out.println(service.greet("ana") + " / " + service.farewell("ana"));
            }
            System.out.println("method bodies ran: " + service.calls());

            // The bean is fetched by name and raw class because a Class literal cannot carry type
            // arguments, hence the unchecked assignment.
            @SuppressWarnings("unchecked")
            RedisTemplate<String, Object> template = context.getBean("redisTemplate", RedisTemplate.class);
            template.opsForValue().set("greeting", "hello from the template");
            System.out.println("template read: " + template.opsForValue().get("greeting"));
        }
    }

    @Service
    public static class GreetingService {

        /**
         * Counts real executions of the method bodies; a cache hit skips the body and leaves the
         * count unchanged.
         */
        private final AtomicInteger calls = new AtomicInteger();

        public int calls() {
            return calls.get();
        }

        /**
         * CacheCustomizer gives greetings a five-minute TTL, while farewells, which has no
         * customizer, falls back to the configured default TTL.
         */
        @Cacheable(value = "greetings", key = "#name")
        @CacheCustomizer(ttl = 5, timeUnit = TimeUnit.MINUTES)
        public String greet(String name) {
            calls.incrementAndGet();
            return "hello " + name;
        }

        @Cacheable(cacheNames = "farewells", key = "#name")
        public String farewell(String name) {
            calls.incrementAndGet();
            return "bye " + name;
        }
    }
}
