// Stand-in for io.jsync's Json (the io.jsync library is served by no registry here).
package io.jsync.json.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import io.jsync.json.JsonArray;
import io.jsync.json.JsonObject;

import java.io.IOException;

/**
 * JSON encoding and decoding with Jackson. Plain objects encode through their public fields and
 * getters, dates as epoch milliseconds, byte arrays as base64; JsonObject and JsonArray values
 * anywhere in the graph encode as their contents.
 */
public final class Json {

    private static final ObjectMapper MAPPER;
    private static final ObjectMapper PRETTY_MAPPER;

    static {
        SimpleModule module = new SimpleModule("io.jsync.json");
        module.addSerializer(JsonObject.class, new JsonObjectSerializer());
        module.addSerializer(JsonArray.class, new JsonArraySerializer());
        MAPPER = JsonMapper.builder()
                .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .addModule(module)
                .build();
        PRETTY_MAPPER = MAPPER.copy().enable(SerializationFeature.INDENT_OUTPUT);
    }

    private Json() {
    }

    public static String encode(Object obj) {
        return write(MAPPER, obj);
    }

    public static String encodePrettily(Object obj) {
        return write(PRETTY_MAPPER, obj);
    }

    /** Parses JSON text into the given type (Map for an object, List for an array, ...). */
    public static <T> T decodeValue(String str, Class<T> clazz) {
        try {
            return MAPPER.readValue(str, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to decode JSON: " + e.getOriginalMessage(), e);
        }
    }

    private static String write(ObjectMapper mapper, Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to encode as JSON: " + e.getOriginalMessage(), e);
        }
    }

    private static final class JsonObjectSerializer extends StdSerializer<JsonObject> {
        private static final long serialVersionUID = 1L;

        JsonObjectSerializer() {
            super(JsonObject.class);
        }

        @Override
        public void serialize(JsonObject value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject(value);
            for (String name : value.getFieldNames()) {
                gen.writeFieldName(name);
                provider.defaultSerializeValue(value.getValue(name), gen);
            }
            gen.writeEndObject();
        }
    }

    private static final class JsonArraySerializer extends StdSerializer<JsonArray> {
        private static final long serialVersionUID = 1L;

        JsonArraySerializer() {
            super(JsonArray.class);
        }

        @Override
        public void serialize(JsonArray value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartArray(value, value.size());
            for (Object element : value) {
                provider.defaultSerializeValue(element, gen);
            }
            gen.writeEndArray();
        }
    }
}
