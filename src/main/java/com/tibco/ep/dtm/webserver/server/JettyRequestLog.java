/*
 * Writes one audit line for each handled request, built from the client address, the request line,
 * the response status and, when a "username" request attribute is set, the user name.
 */
package com.tibco.ep.dtm.webserver.server;

import com.tibco.ep.dtm.logging.LoggingHelpers;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;

class JettyRequestLog implements RequestLog {

    @Override
    public void log(Request request, Response response) {
        StringBuilder sb = new StringBuilder();
        sb.append(request.getRemoteAddr()).append(" \"")
                .append(request.getMethod()).append(" ").append(request.getPathInfo()).append(" ")
                .append(request.getQueryString() == null ? "" : request.getQueryString() + " ")
                .append(request.getAttribute("parameter") == null ? ""
                        : request.getAttribute("parameter"))
                .append(request.getHttpVersion()).append("\" ")
                .append(response.getStatus())
                .append(request.getAttribute("username") == null ? ""
                        : " by " + request.getAttribute("username"));

        LoggingHelpers.audit(sb.toString());
    }
}
