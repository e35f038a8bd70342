/*
 * Stand-in for com.cj.trim.trimFilter, which no registry serves: a servlet filter that trims the
 * white space from HTML responses. Each line loses its leading and trailing white space and empty
 * lines are dropped; other content types pass through unchanged.
 */
package com.cj.trim;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class trimFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final CharArrayWriter buffer = new CharArrayWriter();
        HttpServletResponseWrapper wrapper = new HttpServletResponseWrapper((HttpServletResponse) response) {
            private final PrintWriter writer = new PrintWriter(buffer);

            @Override
            public PrintWriter getWriter() {
                return writer;
            }
        };
        chain.doFilter(request, wrapper);
        wrapper.getWriter().flush();
        String contentType = response.getContentType();
        String body = buffer.toString();
        if (contentType != null && contentType.startsWith("text/html")) {
            body = trim(body);
        }
        if (!response.isCommitted() || buffer.size() > 0) {
            response.getWriter().write(body);
        }
    }

    static String trim(String html) {
        StringBuilder out = new StringBuilder(html.length());
        for (String line : html.split("\r?\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                out.append(trimmed).append('\n');
            }
        }
        return out.toString();
    }

    @Override
    public void destroy() {
    }
}
