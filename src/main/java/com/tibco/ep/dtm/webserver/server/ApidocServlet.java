package com.tibco.ep.dtm.webserver.server;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.webserver.delegate.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for URL address "/apidoc" This servlet is used to return documentation URL address list.
 *
 */
public class ApidocServlet extends HttpServlet {

    private static final long serialVersionUID = -4601279325185111677L;

    /**
     * Return the API documentation Address list to client. The format is "xxx,yyy,zzz"
     * 
     * @param request Servlet Request
     * @param response Servlet Response
     * @throws IOException The exception is thrown by I/O
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The body is the comma-joined list, or an empty string when no deployed service has a
        // documentation address.
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().print(getAPIDocAddressList());
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Get the API documentation address list. The format is "xxx,yyy,zzz"
     * 
     * @return The API documentation address list
     */
    private String getAPIDocAddressList() {
        // Filled inside the transaction below, so it must be final for the anonymous class to
        // reach it.
        final List<String> apiDocAddressList = new ArrayList<String>();
        // Step 1: For each deployed WebService with a documentation address, put the part of the
        // address starting at "/apidoc" into the list.
        new Transaction("Getting documentation URL list") {

            @Override
            public void run() {
                // Only deployed services that have a documentation address contribute an entry.
                for (WebService webService : ManagedObject.extent(WebService.class)) {
                    if (webService.isDeployed()
                            && webService.getDocumentationAddress().isPresent()) {
                        apiDocAddressList.add(webService.getDocumentationAddress().get().substring(
                                webService.getDocumentationAddress().get().indexOf("/apidoc")));
                    }
                }
            }
        }.execute();
        // Step 2: Return the APIDoc address list with ',' as separator
        return String.join(",", apiDocAddressList);
    }
}
