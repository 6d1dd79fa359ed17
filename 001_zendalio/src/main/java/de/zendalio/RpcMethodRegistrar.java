/*
 * Base for classes that publish XML-RPC methods in the default RpcObjectRegistry under a URL. Both
 * register variants first remove any method already bound to that URL, then add the new one only
 * while the module instance is not disabled, so a repeat call replaces the binding and a call
 * while disabled just removes it.
 */
package de.zendalio;

import de.starface.com.rpc.server.DynamicRpcMethod;
import de.starface.com.rpc.server.RpcObjectRegistry;
import de.starface.integration.uci.ucp.connectors.AccountAuthToken;

public abstract class RpcMethodRegistrar {
	protected final ModuleLogger logger;

	protected final ModuleDescriptor config;

	public RpcMethodRegistrar(ModuleLogger logger,
			ModuleDescriptor config) {
		this.logger = logger;
		this.config = config;
	}

	protected final void unregister(String url) {
		logger.trace("Unregister XMLRPC " + url);
		RpcObjectRegistry.DEFAULT_REGISTRY.unregisterRpcMethod(url);
	}

	protected final void register(String url, DynamicRpcMethod.InvocationHandler xmlRpcFn) {
		this.unregister(url);

		if (!config.getModuleInstance().getDisabled()) {
			logger.trace("Register XMLRPC " + url);

			DynamicRpcMethod rpcMethod = new DynamicRpcMethod(url, xmlRpcFn);
			RpcObjectRegistry.DEFAULT_REGISTRY.registerRpcMethod(rpcMethod);
		}
	}

	protected final void registerAuthenticated(String url, DynamicRpcMethod.InvocationHandler xmlRpcFn) {
		this.unregister(url);

		if (!config.getModuleInstance().getDisabled()) {
			logger.trace("Register authenticated XMLRPC " + url);

			// Same as register, but also hands AccountAuthToken.class to the method.
			DynamicRpcMethod rpcMethod = new DynamicRpcMethod(
					url,
					xmlRpcFn,
					AccountAuthToken.class);
			RpcObjectRegistry.DEFAULT_REGISTRY.registerRpcMethod(rpcMethod);
		}
	}
}
