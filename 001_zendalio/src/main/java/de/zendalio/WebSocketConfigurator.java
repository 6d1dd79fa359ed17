/*
 * Adds websocket endpoints to a running Tomcat web context. register wraps an upgrade servlet in a
 * named child wrapper and maps the path to it; unregister removes the mapping and then the
 * wrapper. The servlet answers 400 to any request that is not a websocket upgrade. Otherwise it
 * hands the request to the context's WsServerContainer with a configuration the factory builds
 * from that request, so each connection can carry its own user properties.
 */
package de.zendalio;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.tomcat.websocket.server.WsServerContainer;

/**
 * Serves websocket endpoints in the host's running web context: a servlet at the endpoint's path
 * upgrades each handshake with the configuration its {@link EndpointConfigFactory} builds from the
 * HTTP request, so every connection gets its own user properties.
 */
final class WebSocketConfigurator {

	/**
	 * The wrapper name is this prefix plus the path, which lets unregister find the servlet again
	 * from the path alone.
	 */
	private static final String SERVLET_PREFIX = "websocket:";

	/** Builds the endpoint configuration for one handshake. */
	interface EndpointConfigFactory {
		ServerEndpointConfig createConfig(HttpServletRequest request);
	}

	private WebSocketConfigurator() {
	}

	static void register(Context webContext, String path, EndpointConfigFactory factory) {
		Wrapper wrapper = webContext.createWrapper();
		wrapper.setName(SERVLET_PREFIX + path);
		wrapper.setServlet(new UpgradeServlet(factory));
		webContext.addChild(wrapper);
		// The mapping is added only after the wrapper is a child, because Tomcat resolves the
		// mapping's servlet name against the context's children.
		webContext.addServletMappingDecoded(path, wrapper.getName());
	}

	static void unregister(Context webContext, String path) {
		// The mapping is removed first, so no request is routed to the wrapper while it is
		// removed. A path with no wrapper is skipped without error.
		webContext.removeServletMapping(path);
		Container wrapper = webContext.findChild(SERVLET_PREFIX + path);
		if (wrapper != null) {
			webContext.removeChild(wrapper);
		}
	}

	private static final class UpgradeServlet extends HttpServlet {

		/**
		 * transient because HttpServlet is Serializable and the factory interface is not.
		 */
		private final transient EndpointConfigFactory factory;

		UpgradeServlet(EndpointConfigFactory factory) {
			this.factory = factory;
		}

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// The Upgrade header must name websocket, in any letter case.
			if (!"websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "websocket upgrade expected");
				return;
			}
			// Tomcat stores its websocket container as a servlet-context attribute under the
			// ServerContainer class name, and the cast relies on Tomcat's implementation.
			WsServerContainer container = (WsServerContainer) req.getServletContext()
					.getAttribute(ServerContainer.class.getName());
			try {
				// No path parameters are passed. A DeploymentException from the upgrade is
				// rethrown as a ServletException.
				container.upgradeHttpToWebSocket(req, resp, factory.createConfig(req), Collections.emptyMap());
			} catch (DeploymentException e) {
				throw new ServletException(e);
			}
		}
	}
}
