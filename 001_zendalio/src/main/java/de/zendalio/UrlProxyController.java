/*
 * Fetches a URL described by an HttpTarget through HttpFetcher and returns the response data; an
 * IOException is logged and rethrown as ApiException, so callers never see the checked exception.
 */
package de.zendalio;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UrlProxyController {

    private final ModuleLogger logger;
    private final HttpFetcher urlProxyService;

    @Autowired
    public UrlProxyController(ModuleLogger logger, HttpFetcher urlProxyService) {
        this.logger = logger;
        this.urlProxyService = urlProxyService;
    }

    @CoreCommand(command = "URL_PROXY", async = false)
    public HttpResponseData urlProxy(HttpTarget target) {
        try {
            return urlProxyService.fetchUrl(target);
        } catch (IOException e) {
            logger.errorException(e);
            throw new ApiException();
        }
    }
}
