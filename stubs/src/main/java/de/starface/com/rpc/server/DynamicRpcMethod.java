/* Stand-in for the PBX host's XML-RPC method that hands each call to an InvocationHandler. */
package de.starface.com.rpc.server;

public class DynamicRpcMethod implements RpcMethod {

    /** Answers one call of the method. */
    @FunctionalInterface
    public interface InvocationHandler {
        Object invoke(DynamicRpcMethod method, Object[] params) throws Exception;
    }

    private final String name;
    private final InvocationHandler handler;
    private final Class<?> authTokenType;

    public DynamicRpcMethod(String name, InvocationHandler handler) {
        this(name, handler, null);
    }

    /** With an auth token type, only signed-in callers reach the handler. */
    public DynamicRpcMethod(String name, InvocationHandler handler, Class<?> authTokenType) {
        this.name = name;
        this.handler = handler;
        this.authTokenType = authTokenType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean requiresAuthentication() {
        return authTokenType != null;
    }

    @Override
    public Object invoke(Object[] params) throws Exception {
        return handler.invoke(this, params);
    }
}
