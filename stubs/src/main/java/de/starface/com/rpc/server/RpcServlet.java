/* Stand-in for the PBX host's XML-RPC endpoint: serves the methods of RpcObjectRegistry.DEFAULT_REGISTRY (Apache XML-RPC). */
package de.starface.com.rpc.server;

import de.starface.integration.uci.ucp.connectors.AccountAuthToken;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

public class RpcServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final transient XmlRpcServletServer server = new XmlRpcServletServer();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        server.setHandlerMapping(name -> {
            RpcMethod method = RpcObjectRegistry.DEFAULT_REGISTRY.lookupRpcMethod(name);
            if (method == null) {
                throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
            }
            return handlerFor(method);
        });
    }

    private static XmlRpcHandler handlerFor(RpcMethod method) {
        return request -> {
            if (method.requiresAuthentication()) {
                String login = request.getConfig() instanceof XmlRpcHttpRequestConfig http ? http.getBasicUserName() : null;
                if (login == null || login.isBlank()) {
                    throw new XmlRpcException(401, "Authentication required: " + method.getName());
                }
                AccountAuthToken.RECEIVED.add(new AccountAuthToken(login));
            }
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getParameter(i);
            }
            try {
                return method.invoke(params);
            } catch (XmlRpcException e) {
                throw e;
            } catch (Exception e) {
                throw new XmlRpcException(e.getMessage(), e);
            }
        };
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        server.execute(req, resp);
    }
}
