/*
 * Serves an HttpRoute as a servlet filter. doFilter passes each request whose URI does not start
 * with the route prefix on down the chain and handles the rest itself without calling the chain.
 * handleRoute reads the capped body, builds a RouteRequest and calls the route handler, and
 * writeResponse turns the RouteResponse into the servlet reply. Handler failures and null results
 * both become a 500 JSON reply.
 */
package de.zendalio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class HttpRouteFilter implements Filter {

	private final HttpRoute route;

	HttpRouteFilter(HttpRoute route) {
		this.route = route;
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResp = (HttpServletResponse) response;
		String uri = httpReq.getRequestURI();
		// Matching uses the raw, undecoded request URI and a plain prefix test.
		if (uri == null || !uri.startsWith(route.getPathPrefix())) {
			chain.doFilter(request, response);
			return;
		}
		// Any throwable from reading, parsing or the handler is logged with its stack and answered
		// with a generic 500 body.
		try {
			handleRoute(httpReq, httpResp, uri);
		} catch (Throwable t) {
			route.getLog().warnWithStack("HTTP route[" + route.getPathPrefix() + "]: handler failed", t);
			writeResponse(httpResp, HttpRoute.RouteResponse.json(500, "{\"ok\":false}"));
		}
	}

	private void handleRoute(HttpServletRequest req, HttpServletResponse resp, String uri) throws IOException {
		final String body;
		try {
			// The body is read before the handler runs, so an oversized upload gets a 413 reply
			// and the handler is never called.
			body = readBody(req, route.getMaxBodyBytes());
		} catch (BodyTooLargeException e) {
			writeResponse(resp, HttpRoute.RouteResponse.json(413, "{\"ok\":false,\"error\":\"body-too-large\"}"));
			return;
		}
		// A null method is treated as GET, and other methods are uppercased before the handler
		// sees them.
		String method = req.getMethod() != null ? req.getMethod().toUpperCase() : "GET";
		String subPath = uri.substring(route.getPathPrefix().length());
		HttpRoute.RouteRequest routeReq = new HttpRoute.RouteRequest(method, uri, subPath, collectHeaders(req),
				parseQuery(req.getQueryString()), req.getRemoteAddr(), req.getContentType(), body);

		HttpRoute.RouteResponse routeResp = route.getHandler().handle(routeReq);
		if (routeResp == null) {
			routeResp = HttpRoute.RouteResponse.json(500, "{\"ok\":false}");
		}
		writeResponse(resp, routeResp);
	}

	private static String readBody(HttpServletRequest req, int maxBytes)
			throws IOException, BodyTooLargeException {
		InputStream in = req.getInputStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(8192, maxBytes));
		byte[] chunk = new byte[8192];
		long total = 0;
		int read;
		while ((read = in.read(chunk)) != -1) {
			total += read;
			// The check runs before the chunk is written, so the buffer never holds more than
			// maxBytes. With a 1048576 cap, a 1048577-byte body fails on the chunk that crosses
			// the limit.
			if (total > maxBytes) {
				throw new BodyTooLargeException();
			}
			buffer.write(chunk, 0, read);
		}
		if (buffer.size() == 0) {
			return "";
		}
		// Bytes are decoded with the request's declared charset, or with UTF-8 when none is
		// declared or the name is unknown.
		return new String(buffer.toByteArray(), charsetOf(req).name());
	}

	private static Charset charsetOf(HttpServletRequest req) {
		String name = req.getCharacterEncoding();
		if (name != null) {
			try {
				return Charset.forName(name);
			} catch (Exception ignored) {
			}
		}
		return StandardCharsets.UTF_8;
	}

	private static Map<String, String> collectHeaders(HttpServletRequest req) {
		Map<String, String> headers = new LinkedHashMap<>();
		Enumeration<String> names = req.getHeaderNames();
		if (names == null) {
			return headers;
		}
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (name == null) {
				continue;
			}
			// Names are lowercased, so two spellings of one header end up under one key, with the
			// later one replacing the earlier. Cookie headers never reach the handler.
			String lower = name.toLowerCase();
			if ("cookie".equals(lower)) {
				continue;
			}
			Enumeration<String> values = req.getHeaders(name);
			if (values == null) {
				continue;
			}
			StringBuilder joined = new StringBuilder();
			while (values.hasMoreElements()) {
				if (joined.length() > 0) {
					joined.append(", ");
				}
				joined.append(values.nextElement());
			}
			headers.put(lower, joined.toString());
		}
		return headers;
	}

	private static Map<String, String> parseQuery(String queryString) {
		Map<String, String> out = new LinkedHashMap<>();
		if (queryString == null || queryString.isEmpty()) {
			return out;
		}
		// Each pair is split at its first '=', so "a=b=c" gives key a and value "b=c". A pair
		// without '=' gets an empty value, and a pair whose decoded key is empty is dropped.
		for (String pair : queryString.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			key = urlDecode(key);
			value = urlDecode(value);
			if (key.isEmpty()) {
				continue;
			}
			String existing = out.get(key);
			// Repeated keys are joined the same way as headers: "a=1&a=2" gives a -> "1, 2".
			out.put(key, existing == null ? value : existing + ", " + value);
		}
		return out;
	}

	private static String urlDecode(String s) {
		try {
			// URLDecoder turns '+' into a space; a malformed escape such as "%zz" throws
			// IllegalArgumentException, and the raw text is kept in that case.
			return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private void writeResponse(HttpServletResponse resp, HttpRoute.RouteResponse routeResponse) {
		try {
			// Once the response is committed, its status and headers can no longer be set, so the
			// reply is skipped rather than appended.
			if (resp.isCommitted()) {
				return;
			}
			resp.setStatus(routeResponse.status);
			resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
			resp.setContentType(routeResponse.contentType);
			resp.setHeader("Cache-Control", "no-store");
			resp.getWriter().write(routeResponse.body);
			resp.flushBuffer();
		} catch (Throwable t) {
			route.getLog().warnWithStack("HTTP route[" + route.getPathPrefix() + "]: writing response failed", t);
		}
	}

	/**
	 * A checked signal passed only from readBody to handleRoute, which answers it with the 413
	 * reply.
	 */
	private static final class BodyTooLargeException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
