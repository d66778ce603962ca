package com.tibco.ep.dtm.webserver.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the root URL "/". It redirects the user to the Help UI if enabled, otherwise to
 * "/json".
 *
 */
public class RootURLServlet extends HttpServlet {
    private static final long serialVersionUID = -1988132003415848019L;

    private final boolean isHelpUIEnabled;

    RootURLServlet(boolean isHelpUIEnabled) {
        this.isHelpUIEnabled = isHelpUIEnabled;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Only the exact root gets a redirect; any other URI reaching this servlet answers 404
        // with no body.
        if (!request.getRequestURI().equals("/")) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (isHelpUIEnabled) {
            response.sendRedirect("/helpui");
        } else {
            response.sendRedirect("/json");
        }
    }
}
