/*
 * Describes one module's HTTP route: a path prefix, the handler called for requests under it, a
 * logger and a cap on request body size. Instances are created only through RouteBuilder, and all
 * validation runs in the private constructor that build() calls, so a bad moduleId or prefix fails
 * at build time, not at builder(). RouteRequest and RouteResponse are the plain value types that
 * HttpRouteFilter passes to the handler and gets back from it.
 */
package de.zendalio;

import java.util.Map;
import java.util.Objects;

public final class HttpRoute {

	/**
	 * 1024 * 1024 = 1048576 bytes; this applies whenever the builder's maxBodyBytes is never
	 * called.
	 */
	public static final int DEFAULT_MAX_BODY_BYTES = 1024 * 1024;

	private final String moduleId;
	private final String pathPrefix;
	private final RouteHandler handler;
	private final ModuleLogger log;
	private final int maxBodyBytes;

	private HttpRoute(RouteBuilder builder) {
		this.moduleId = requireNonEmpty(builder.moduleId, "moduleId");
		this.pathPrefix = validatePathPrefix(builder.pathPrefix);
		this.handler = Objects.requireNonNull(builder.handler, "handler");
		this.log = Objects.requireNonNull(builder.log, "log");
		// No range check is needed here because the builder already rejects values of zero or
		// below.
		this.maxBodyBytes = builder.maxBodyBytes;
	}

	public static RouteBuilder builder(String moduleId, String pathPrefix) {
		return new RouteBuilder(moduleId, pathPrefix);
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	public RouteHandler getHandler() {
		return handler;
	}

	public ModuleLogger getLog() {
		return log;
	}

	public int getMaxBodyBytes() {
		return maxBodyBytes;
	}

	String pathPattern() {
		return pathPrefix + "*";
	}

	/**
	 * The key combines module id and prefix, e.g. "fp-http-route:m1:/api/foo/", so two routes get
	 * different keys whenever either part differs.
	 */
	String cacheKey() {
		return "fp-http-route:" + moduleId + ":" + pathPrefix;
	}

	@Override
	public String toString() {
		return "HttpRoute[" + moduleId + " " + pathPrefix + "*]";
	}

	private static String requireNonEmpty(String value, String field) {
		// Blank strings such as "  " fail the same way as null and empty ones.
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(field + " required");
		}
		return value;
	}

	private static String validatePathPrefix(String pathPrefix) {
		requireNonEmpty(pathPrefix, "pathPrefix");
		if (!pathPrefix.startsWith("/")) {
			throw new IllegalArgumentException("pathPrefix must start with '/': " + pathPrefix);
		}
		// The trailing slash makes the prefix test in HttpRouteFilter stop at a segment boundary:
		// "/api/foo/" matches "/api/foo/x" but not "/api/foobar". A bare "/" passes both checks.
		if (!pathPrefix.endsWith("/")) {
			throw new IllegalArgumentException("pathPrefix must end with '/': " + pathPrefix);
		}
		for (int i = 0; i < pathPrefix.length(); i++) {
			if (Character.isWhitespace(pathPrefix.charAt(i))) {
				throw new IllegalArgumentException("pathPrefix has whitespace: " + pathPrefix);
			}
		}
		return pathPrefix;
	}

	@FunctionalInterface
	public interface RouteHandler {
		RouteResponse handle(RouteRequest req);
	}

	public static final class RouteBuilder {
		private final String moduleId;
		private final String pathPrefix;
		private RouteHandler handler;
		private ModuleLogger log;
		private int maxBodyBytes = DEFAULT_MAX_BODY_BYTES;

		private RouteBuilder(String moduleId, String pathPrefix) {
			this.moduleId = moduleId;
			this.pathPrefix = pathPrefix;
		}

		public RouteBuilder handler(RouteHandler handler) {
			this.handler = handler;
			return this;
		}

		public RouteBuilder log(ModuleLogger log) {
			this.log = log;
			return this;
		}

		public RouteBuilder maxBodyBytes(int maxBodyBytes) {
			if (maxBodyBytes <= 0) {
				throw new IllegalArgumentException("maxBodyBytes must be > 0");
			}
			this.maxBodyBytes = maxBodyBytes;
			return this;
		}

		public HttpRoute build() {
			return new HttpRoute(this);
		}
	}

	public static final class RouteResponse {
		public final int status;
		public final String contentType;
		public final String body;

		public RouteResponse(int status, String contentType, String body) {
			this.status = status;
			// A null content type becomes text/plain and a null body becomes an empty string, so
			// code that writes the response never sees null here.
			this.contentType = contentType != null ? contentType : "text/plain";
			this.body = body != null ? body : "";
		}

		public static RouteResponse json(int status, String body) {
			return new RouteResponse(status, "application/json", body);
		}

		public static RouteResponse text(int status, String body) {
			return new RouteResponse(status, "text/plain", body);
		}
	}

	public static final class RouteRequest {
		public final String method;
		public final String uri;
		/**
		 * The part of the URI after the route prefix, e.g. "bar/1" for "/api/foo/bar/1" under
		 * "/api/foo/".
		 */
		public final String subPath;
		/**
		 * HttpRouteFilter fills this map with lowercased names, joins repeated values with ", "
		 * and leaves out cookies.
		 */
		public final Map<String, String> headers;
		public final Map<String, String> query;
		public final String remoteAddr;
		public final String contentType;
		public final String body;

		RouteRequest(String method, String uri, String subPath, Map<String, String> headers,
				Map<String, String> query, String remoteAddr, String contentType, String body) {
			this.method = method;
			this.uri = uri;
			this.subPath = subPath;
			this.headers = headers;
			this.query = query;
			this.remoteAddr = remoteAddr;
			this.contentType = contentType;
			this.body = body;
		}
	}
}
