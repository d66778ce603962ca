package com.tibco.ep.dtm.webserver.server;

import com.tibco.ep.dtm.webserver.delegate.WebServerMessageBundle;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * URLValidationFilter to verify if the path contains restricted path traversals (..)
 */
public class URLValidationFilter implements Filter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final FilterConfig filterConfig)
    {
        // nothing to initialize
    }


    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException
    {
        Request request = (Request) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        // The servlet path and the path info are checked separately, and a traversal in either one
        // rejects the request with 400.
        if (containsTraversal(request.getServletPath()) || containsTraversal(request.getPathInfo()))
        {
           // reject the request so that it never reaches the servlet
            httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format(WebServerMessageBundle.INVALID_PATH, request.getOriginalURI()));
            return;
        }

        // Only requests with no "/.." or "\.." in either path part reach the next filter or
        // servlet.
        filterChain.doFilter(servletRequest, servletResponse);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // Nothing to destroy
    }


    /**
     * Check the path for back directory traversals i.e (..)
     * 
     * @param path
     * @return true if the path contains a back directory traversal
     */
    private boolean containsTraversal(final String path)
    {
        // A null part, such as absent path info, counts as having no traversal.
        if (path == null)
        {
            return false;
        }

        // True means a traversal was found, so "/a/../b" and "\..\x" both return true. Any such
        // substring matches, whatever follows it.
        return path.contains("\\..") || path.contains("/..");
    }
}
