/* Stand-in for the PBX host's sign-in token verifier: issues HMAC-SHA256 signed access tokens with a
   secret of its own (made at construction) and verifies them; records every issue and verification. */
package de.starface.core.component.security.jwt;

import com.starface.pbx.security.jwt.JwtDetails;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class JwtVerifierComponent {

    private static final String HEADER = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
    private static final Pattern ACCOUNT_CLAIM = Pattern.compile("\"accountId\":(\\d+)");

    private final byte[] secret = new byte[32];
    /** What the host was asked, e.g. "issue 17", "verify 17", "verify refused". */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public JwtVerifierComponent() {
        new SecureRandom().nextBytes(secret);
    }

    /** Issues the access token the host's login hands to a signed-in account. */
    public String issue(int accountId) {
        requests.add("issue " + accountId);
        String body = HEADER + "." + encode("{\"accountId\":" + accountId + ",\"iat\":"
                + System.currentTimeMillis() / 1000 + "}");
        return body + "." + sign(body);
    }

    /** The account of a token this host issued; empty for any other token. */
    public Optional<JwtDetails> verifyAndGetJwtDetails(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length == 3 && MessageDigest.isEqual(
                sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII),
                parts[2].getBytes(StandardCharsets.US_ASCII))) {
            Matcher m = ACCOUNT_CLAIM.matcher(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8));
            if (m.find()) {
                requests.add("verify " + m.group(1));
                return Optional.of(new JwtDetails(Integer.valueOf(m.group(1))));
            }
        }
        requests.add("verify refused");
        return Optional.empty();
    }

    public List<String> getRequests() {
        return requests;
    }

    private String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
