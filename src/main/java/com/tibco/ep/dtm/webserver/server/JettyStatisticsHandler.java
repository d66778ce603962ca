package com.tibco.ep.dtm.webserver.server;

import com.tibco.ep.dtm.webserver.delegate.WebServer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.StatisticsHandler;

/**
 * This class provides Request and Response(status code 1xx, 2xx, 3xx, 4xx and 5xx) statistics of
 * each WebService.
 */
class JettyStatisticsHandler extends StatisticsHandler {

    // one map per status code class; key of map is the WebService name, value is the request
    // count of that WebService
    private final ConcurrentMap<String, Long> webService1XXRequestMap =
            new ConcurrentHashMap<String, Long>();
    private final ConcurrentMap<String, Long> webService2XXRequestMap =
            new ConcurrentHashMap<String, Long>();
    private final ConcurrentMap<String, Long> webService3XXRequestMap =
            new ConcurrentHashMap<String, Long>();
    private final ConcurrentMap<String, Long> webService4XXRequestMap =
            new ConcurrentHashMap<String, Long>();
    private final ConcurrentMap<String, Long> webService5XXRequestMap =
            new ConcurrentHashMap<String, Long>();

    /**
     * Collect the request statistics for each WebService. The response status is counted after
     * the request has been handled.
     */
    @Override
    public void handle(String path, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // The request is handled first so the final status is known when counting.
        super.handle(path, baseRequest, request, response);
        // Splitting "/json/v1" gives ["", "json", "v1"], so index 1 is the first path segment,
        // taken as the web service name. A path of "/" yields no tokens and is not counted.
        String[] pathToken = request.getPathInfo().split("/");
        if (pathToken.length > 1) {
            // Step 1: get the webServiceName from the HTTP request
            String webServiceName = pathToken[1];
            // Step 2: update access count of the WebService according to the status code
            switch (baseRequest.getResponse().getStatus() / 100) {
                // The status is divided by 100 to pick its class, e.g. 404 becomes 4 and is
                // counted in the 4xx map.
                case 1:
                    // Status code beginning with 1 belongs to informational
                    webService1XXRequestMap.merge(webServiceName, 1L, Long::sum);
                    break;
                case 2:
                    // Status code beginning with 2 belongs to successful
                    webService2XXRequestMap.merge(webServiceName, 1L, Long::sum);
                    break;
                case 3:
                    // Status code beginning with 3 belongs to redirects
                    webService3XXRequestMap.merge(webServiceName, 1L, Long::sum);
                    break;
                case 4:
                    // Status code beginning with 4 belongs to client errors
                    webService4XXRequestMap.merge(webServiceName, 1L, Long::sum);
                    break;
                case 5:
                    // Status code beginning with 5 belongs to server errors
                    webService5XXRequestMap.merge(webServiceName, 1L, Long::sum);
                    break;
                // Codes outside 100 to 599 are not counted; with assertions enabled they fail
                // here.
                default:
                    assert (false) : "Unexpected response code: "
                            + baseRequest.getResponse().getStatus() / 100;
            }
        }
    }

    /**
     * Reset the accessing count to 0 for given WebService
     *
     * @param webServiceName Name of the WebService to be reset
     */
    void resetWebServiceRequestMap(final String webServiceName) {
        // Entries are set to zero rather than removed, so the service still appears in the
        // statistics with zero counts.
        webService1XXRequestMap.put(webServiceName, 0L);
        webService2XXRequestMap.put(webServiceName, 0L);
        webService3XXRequestMap.put(webServiceName, 0L);
        webService4XXRequestMap.put(webServiceName, 0L);
        webService5XXRequestMap.put(webServiceName, 0L);
    }

    /**
     * Get the WebService request/response statistics
     *
     * @return The WebService request/response statistics
     */
    Map<WebServer.ResponseStatus, Map<String, Long>> getWebServicesRequestMap() {
        Map<WebServer.ResponseStatus, Map<String, Long>> responseStatusMap =
                new HashMap<WebServer.ResponseStatus, Map<String, Long>>();
        responseStatusMap.put(WebServer.ResponseStatus.INFORMATIONAL, webService1XXRequestMap);
        responseStatusMap.put(WebServer.ResponseStatus.SUCCESSFUL, webService2XXRequestMap);
        responseStatusMap.put(WebServer.ResponseStatus.REDIRECTS, webService3XXRequestMap);
        responseStatusMap.put(WebServer.ResponseStatus.CLIENT_ERRORS, webService4XXRequestMap);
        responseStatusMap.put(WebServer.ResponseStatus.SERVER_ERRORS, webService5XXRequestMap);

        // Only the outer map is read-only; the inner maps are the live counters, so callers see
        // later updates.
        return Collections.unmodifiableMap(responseStatusMap);
    }
}
