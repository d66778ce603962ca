package com.tibco.ep.dtm.webserver.server;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The handler is a callback for the server response for redirection
 * <p>
 * The requests initiated by the clients may require redirects if, for example, certain resources
 * have been moved. When a redirect occurs, the server will need to send an appropriate redirect
 * response (status code 3xx) to redirect the client to reissue the requests to a different URL.
 */
class RedirectionHandler extends AbstractHandler {

    /**
     * Stores whether relative redirect is allowed (true if a relative redirect is allowed false if
     * the URL needs to be absolute).
     */
    private final boolean relativeRedirectAllowed;

    /**
     * @param relativeRedirectAllowed Determine whether redirection is relative or absolute.
     */
    RedirectionHandler(boolean relativeRedirectAllowed) {
        this.relativeRedirectAllowed = relativeRedirectAllowed;
    }

    @Override
    public void handle(String target, Request request, HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) {
        // handle relative redirect
        if (!relativeRedirectAllowed && httpServletResponse.getHeader("Location") != null) {
            String location = httpServletResponse.getHeader("Location");
            if (location.startsWith("/")) {
                try {// convert relative redirects into absolute URLs
                    URI uri = new URI(getServer().getURI().getScheme(), null,
                            getServer().getURI().getHost(),
                            getServer().getURI().getPort(),
                            null, null, null);
                    // Update header "location" to URI finally; the location, query and escapes
                    // included, follows the server's address as it is.
                    httpServletResponse.setHeader("Location", uri + location);

                } catch (URISyntaxException e) {
                    //This will never reach as the URL should always valid
                    throw new IllegalStateException("should not reach here:" + e.getMessage(), e);
                }
            }
        }
    }
}
