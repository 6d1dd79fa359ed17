/* Stand-in for the PBX host's XML-RPC method: a method under a name, called with the request's parameters. */
package de.starface.com.rpc.server;

public interface RpcMethod {

    String getName();

    /** Whether a caller must sign in before this method runs. */
    boolean requiresAuthentication();

    Object invoke(Object[] params) throws Exception;
}
