package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

import org.jooq.JSONB;

/**
 * Utility class for JSONB serialization/deserialization with Jackson
 */
public class JsonbUtils {

    /**
     * Convert an object to JSONB
     */
    public static JSONB toJsonb(Object object) {
        // Jackson writes a null object as the JSON text null, so the result is a JSONB value, not
        // SQL NULL. Checked errors are rethrown unchecked.
        try {
            return JSONB.valueOf(JsonUtils
                .getMapper()
                .writeValueAsString(object));
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize to JSONB", e);
        }
    }

    /**
     * Convert JSONB to an object of specified class
     */
    public static <T> T fromJsonb(JSONB jsonb, Class<T> clazz) {
        // A SQL NULL column maps to null. JSON text null also reads back as null.
        if (jsonb == null) {
            return null;
        }
        try {
            return JsonUtils.getMapper().readValue(jsonb.toString(), clazz);
        } catch (Exception e) {
            throw new RuntimeException("Failed to deserialize from JSONB", e);
        }
    }

    /**
     * Convert JSONB to an object using TypeReference (for generic types)
     */
    public static <T> T fromJsonb(JSONB jsonb, TypeReference<T> typeRef) throws IOException {
        // Unlike the Class overload, parse errors surface as IOException instead of being wrapped.
        if (jsonb == null) {
            return null;
        }
        return JsonUtils.getMapper().readValue(jsonb.data(), typeRef);
    }
}
