/* Stand-in for the PBX host's XML-RPC sign-in token: the login a caller gave; RpcServlet records every one. */
package de.starface.integration.uci.ucp.connectors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountAuthToken {

    /** Every token the XML-RPC stand-in was handed, oldest first. */
    public static final List<AccountAuthToken> RECEIVED = new CopyOnWriteArrayList<>();

    private final String login;

    public AccountAuthToken(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }
}
