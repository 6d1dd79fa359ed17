/* Stand-in for the PBX host's web login: signs a known account of the in-memory HostDirectory in
   (no password check), sets the HTTP session attributes the host's pages read (accountid,
   loggedInAsAdmin, permissions) and answers with an access token from the host's
   JwtVerifierComponent; records every login. */
package de.vertico.starface.servlets;

import de.starface.core.component.security.jwt.JwtVerifierComponent;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Permission;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends HttpServlet {

    /** Mount path of this servlet in the host's web application. */
    public static final String MAPPING = "/login";

    private final JwtVerifierComponent jwtVerifier;
    private final HostDirectory directory;
    private final List<Integer> logins = new CopyOnWriteArrayList<>();

    public LoginServlet(JwtVerifierComponent jwtVerifier, HostDirectory directory) {
        this.jwtVerifier = jwtVerifier;
        this.directory = directory;
    }

    /** Parameter: account (account id). Unknown accounts get 403. */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ExtendedUserData user;
        try {
            user = directory.users().get(Integer.parseInt(req.getParameter("account")));
        } catch (NumberFormatException e) {
            user = null;
        }
        if (user == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "unknown account");
            return;
        }
        int accountId = user.getAccountId();
        HttpSession session = req.getSession(true);
        session.setAttribute("accountid", accountId);
        session.setAttribute("loggedInAsAdmin", user.isAdmin());
        session.setAttribute("permissions", user.getPermissions().stream().map(Permission::getName).toList());
        logins.add(accountId);
        resp.setContentType("application/json");
        resp.getWriter().write("{\"accountId\":" + accountId + ",\"accessToken\":\"" + jwtVerifier.issue(accountId) + "\"}");
    }

    public List<Integer> getLogins() {
        return logins;
    }
}
