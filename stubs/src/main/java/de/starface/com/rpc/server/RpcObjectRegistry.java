/* Stand-in for the PBX host's XML-RPC registry: the methods by name, in memory; RpcServlet serves them over HTTP. */
package de.starface.com.rpc.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RpcObjectRegistry {

    public static final RpcObjectRegistry DEFAULT_REGISTRY = new RpcObjectRegistry();

    private final Map<String, RpcMethod> methods = new ConcurrentHashMap<>();

    public void registerRpcMethod(RpcMethod method) {
        methods.put(method.getName(), method);
    }

    public void unregisterRpcMethod(String name) {
        methods.remove(name);
    }

    public RpcMethod lookupRpcMethod(String name) {
        return methods.get(name);
    }
}
