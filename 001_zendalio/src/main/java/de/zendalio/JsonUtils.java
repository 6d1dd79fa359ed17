/*
 * Wraps one statically configured Jackson ObjectMapper that every helper here shares for JSON
 * strings, files and URLs. The static initializer builds it with a raised string-length limit,
 * then adds lenient reading rules and field-only property access. Most helpers rethrow Jackson
 * processing errors as JsonOperationException while other I/O errors pass through as IOException,
 * and authenticated URL reads add headers only for configured hosts.
 */
package de.zendalio;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JsonUtils {

	private static final ObjectMapper mapper;
	/**
	 * Largest single JSON string value the mapper accepts while reading, in characters.
	 */
	private static final int MAX_STRING_LENGTH = 200000000;

	static {
		mapper = createMapper();
		mapper.registerModule(new JavaTimeModule());
		// On output, null fields are omitted; on input, unknown JSON properties are ignored,
		// objects without properties serialize instead of failing, and enum names that match no
		// constant read as null.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
		// Treat empty strings as null for enums. Best-effort only: skipped
		// where the Jackson version on the classpath lacks this API.
		try {
			mapper.coercionConfigFor(LogicalType.Enum)
				.setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull);
		} catch (NoSuchMethodError | NoClassDefFoundError legacyJackson) {
			// enum coercion not configurable — proceed without.
		}
		// De/serialize fields directly if needed
		mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
		// Only fields, of any visibility, are auto-detected; getters, setters and creators are
		// not. ALL is set to NONE first because setting it afterwards would override the FIELD
		// rule.
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	}

	// Raises Jackson's maximum string length to MAX_STRING_LENGTH. Where
	// StreamReadConstraints is not available, falls back to a plain mapper.
	private static ObjectMapper createMapper() {
		ObjectMapper m;
		try {
			JsonFactory factory = JsonFactory.builder()
				.streamReadConstraints(StreamReadConstraints.builder()
					.maxStringLength(MAX_STRING_LENGTH)
					.build())
				.build();
			m = new ObjectMapper(factory);
		} catch (NoClassDefFoundError | NoSuchMethodError jackson2) {
			// No StreamReadConstraints — plain mapper.
			m = new ObjectMapper();
		}
		// The mapper gets its own TypeFactory instance, which getTypeFactory hands to
		// TypeReferences.
		m.setTypeFactory(TypeFactory.createDefaultInstance());
		return m;
	}

	public static ObjectMapper getMapper() {
		return mapper;
	}

	public static TypeFactory getTypeFactory() {
		return mapper.getTypeFactory();
	}

	public static String toJson(Object obj) throws JsonOperationException {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException ex) {
			throw new JsonOperationException(ex);
		}
	}

	/**
	 * Null, empty or whitespace-only input returns null without parsing; malformed JSON becomes a
	 * JsonOperationException.
	 */
	public static <T> T fromJson(final String jsonString, Class<T> cls) throws JsonOperationException {
		if (StringUtils.isBlank(jsonString))
			return null;

		try {
			return mapper.readValue(jsonString, cls);
		} catch (JsonProcessingException ex) {
			throw new JsonOperationException(ex);
		}
	}

	public static <T> T fromJsonType(final String jsonString, Type type) throws JsonOperationException {
		// Converts a reflective Type into Jackson's JavaType so generic types survive; the blank
		// check happens in fromJsonJavaType.
		JavaType javaType = mapper.getTypeFactory().constructType(type);
		return fromJsonJavaType(jsonString, javaType);
	}

	public static <T> T fromJsonJavaType(final String jsonString, JavaType javaType) throws JsonOperationException {
		if (StringUtils.isBlank(jsonString))
			return null ;

		try {
			return mapper.readValue(jsonString, javaType);
		} catch (JsonProcessingException ex) {
			throw new JsonOperationException(ex);
		}
	}

	public static <T> T fromJsonReference(final String jsonString,
			TypeReference<T> typeRef) throws JsonOperationException {
		if (StringUtils.isBlank(jsonString))
			return null;

		try {
			return mapper.readValue(jsonString, typeRef);
		} catch (JsonProcessingException ex) {
			throw new JsonOperationException(ex);
		}
	}

	/**
	 * A null file returns null. JsonProcessingException is a subclass of IOException, so the catch
	 * wraps only parse errors while file-access errors propagate as IOException.
	 */
	public static <T> T fromFile(final File file, TypeReference<T> typeRef) throws JsonOperationException, IOException {
		if (file == null)
			return null;

		try {
			return mapper.readValue(file, typeRef);
		} catch (JsonProcessingException ex) {
			throw new JsonOperationException(ex);
		}
	}

	public static void toFile(final File file, Object object) throws JsonOperationException, IOException {
		try {
			// Serializes with the same rules, so null fields are left out of the file.
			mapper.writeValue(file, object);
		} catch (JsonProcessingException ex) {
			throw new JsonOperationException(ex);
		}
	}

	public static <T> T fromUrl(URL url, TypeReference<T> typeRef, RequestHeaderBuilder requestHeaderBuilder) throws JsonOperationException, IOException {
		// Passes no access token; the header builder still runs for configured hosts.
		return fromUrlWithAuth(url, typeRef, requestHeaderBuilder, null);
	}

	public static <T> T fromUrlWithAuth(URL url, TypeReference<T> typeRef, RequestHeaderBuilder requestHeaderBuilder, String accessToken) throws JsonOperationException, IOException {
		if (url == null)
			return null;

		try {
			// Headers are added only when a builder is given and the host matches a configured
			// auth host; a failing builder is ignored and the request goes without them.
			Map<String, String> headers = new HashMap<>();

			// Extra headers are only sent to the configured hosts.
			if (requestHeaderBuilder != null && isConfiguredHost(url.getHost(), ConfigValues.authHost, ConfigValues.secondaryAuthHost)) {
				try {
					headers.putAll(requestHeaderBuilder.buildHeaders(accessToken));
				} catch (Throwable e) {
					// optional
				}
			}

			return JsonUtils.fetch(url, typeRef, headers);
		} catch (JsonProcessingException ex) {
			throw new JsonOperationException(ex);
		}
	}

	/**
	 * True when the host equals one of the names or is a subdomain of it. A blank name matches
	 * nothing.
	 */
	static boolean isConfiguredHost(String host, String... names) {
		for (String name : names) {
			// For a name n, host n and any host ending in '.n' match, while a host that merely
			// ends in n without the dot, or any blank or null name, does not.
			if (StringUtils.isNotBlank(name) && (host.equals(name) || host.endsWith("." + name))) {
				return true;
			}
		}
		return false;
	}

	// Reads a whole remote JSON document with the raised string limit.
	public static String fetchJsonString(String url) throws IOException {
		// Reads straight from the URL with the mapper and re-serializes the tree as compact JSON;
		// unlike fromUrl it sends no extra headers.
		JsonNode jsonNode = mapper.readValue(
			URI.create(url).toURL(),
			JsonNode.class
		);

		return jsonNode.toString();
	}

	/**
	 * Same read as fetchJsonString but returns the parsed tree itself.
	 */
	public static JsonNode fetchJsonNode(String url) throws IOException {
		JsonNode jsonNode = mapper.readValue(
			URI.create(url).toURL(),
			JsonNode.class
		);

		return jsonNode;
	}

	private static <T> T fetch(URL url, TypeReference<T> typeRef, Map<String, String> headers) throws IOException {
		// Headers must be set before getInputStream, which opens the connection; an error HTTP
		// status makes getInputStream throw IOException.
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		try {
			if (headers != null) {
				headers.forEach((key, value) -> {
					con.setRequestProperty(key, value);
				});
			}

			con.setRequestMethod("GET");
			con.setDoInput(true);

			try (InputStream in = con.getInputStream()) {
				return mapper.readValue(in, typeRef);
			}
		}
		finally {
			if (con != null)
				con.disconnect();
		}
	}
}
