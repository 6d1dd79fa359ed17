/* Stand-in for the PBX host's verified-token details: the account the access token was issued to. */
package com.starface.pbx.security.jwt;

public record JwtDetails(Integer accountId) {
}
