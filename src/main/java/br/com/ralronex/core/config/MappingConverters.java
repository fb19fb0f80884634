/*
 * Configures a caller-supplied ObjectMapper so it reads and writes java.time values, with dates
 * written as ISO-8601 text rather than numeric timestamps.
 */
package br.com.ralronex.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Shared Jackson settings: java.time support, with dates written as ISO-8601 text.
 */
public final class MappingConverters {

    private MappingConverters() {
    }

    /**
     * Changes and returns the same mapper instance, so callers can chain further settings onto the
     * result.
     */
    public static ObjectMapper configureObjectMapper(ObjectMapper objectMapper) {
        return objectMapper
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
