/*
 * Keeps the MSAL token cache in the session store under the access-token key. Before each cache
 * access the stored serialized cache is loaded into MSAL's cache, and afterwards the whole cache
 * is serialized back. Failures on either side are logged, not thrown, so a token request goes on
 * with whatever cache it has.
 */
package de.zendalio;

import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.ITokenCacheAccessContext;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenCacheAspect implements ITokenCacheAccessAspect {
    private final ModuleLogger logger;
    private final AzureSessionStore sessionStore;

    @Autowired
    public TokenCacheAspect(ModuleLogger logger, AzureSessionStore sessionStore) {
        this.logger = logger;
        this.sessionStore = sessionStore;
    }

    public TokenCacheAspect(AzureModuleContext context) {
        this.logger = context.getLogger();
        this.sessionStore = new AzureSessionStore(context);
    }

    @Override
    public void beforeCacheAccess(ITokenCacheAccessContext iTokenCacheAccessContext) {
        try {
            var cache = sessionStore.getAccessToken();
            // A null or empty stored value leaves MSAL's cache as it is, as on first use.
            if (cache != null && !cache.isEmpty()) {
                iTokenCacheAccessContext.tokenCache().deserialize(cache);
            }
        } catch (Exception e) {
            logger.errorException(e);
        }
    }

    @Override
    public void afterCacheAccess(ITokenCacheAccessContext iTokenCacheAccessContext) {
        try {
            // The full cache is written back after every access, including reads.
            var cache = iTokenCacheAccessContext.tokenCache().serialize();
            sessionStore.setAccessToken(cache);
        } catch (Exception e) {
            // Write failures are logged only at debug level, while read failures above are logged
            // as errors.
            logger.debug("Could not write Azure access token:\n" + ExceptionUtils.getStackTrace(e));
        }
    }
}
