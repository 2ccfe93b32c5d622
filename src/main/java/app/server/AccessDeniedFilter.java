/*
 * A filter that rejects every request it sees by throwing AccessDeniedException without invoking
 * the chain, so no later filter or handler runs; init does nothing.
 */
package app.server;

import com.ixlaren.tachograph.HttpServer.http.exception.AccessDeniedException;
import com.ixlaren.tachograph.HttpServer.http.exception.ServletException;

import java.io.IOException;

import app.servlet.Filter;
import app.servlet.FilterChain;
import app.servlet.FilterConfig;
import http.HttpResponse;
import http.HttpRequest;

public class AccessDeniedFilter implements Filter {
    @Override
    public void doFilter(HttpRequest req, HttpResponse res, FilterChain chain) throws IOException, ServletException {
        throw new AccessDeniedException();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }
}
