/*
 * Streams class-path resources under /static/ to the client. The request's path info is mapped to
 * a resource name under that prefix. A missing resource answers 404, and a resource whose
 * normalized URL does not begin with the normalized URL of the static directory answers 400.
 * Otherwise the bytes are copied through in 1 KB chunks, with no content type set here.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticPage extends HttpServlet {
    protected static Logger logger = LoggerFactory.getLogger(StaticPage.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        String path = request.getRequestURI();
        logger.debug("path: " + path);

        try {
            String prefix = "/static/";
            // Drops the leading slash of the path info and adds the prefix, so "/css/a.css"
            // becomes "/static/css/a.css". A null path info throws and gets an error status.
            String pathInfo = prefix + request.getPathInfo().substring(1);
            // The URL of the static directory itself is the base for the containment check. If
            // that directory is absent, this is null and the check throws.
            URL staticURL = this.getClass().getResource(prefix);
            URL targetURL = this.getClass().getResource(pathInfo);
            if (targetURL == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Normalized URI strings are compared, so a target named with ".." segments is judged
            // by where it resolves, not by how its path is spelled.
            if (!targetURL.toURI().normalize().toString()
                    .startsWith(staticURL.toURI().normalize().toString())) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            InputStream in = targetURL.openStream();
            OutputStream out = response.getOutputStream();
            try {
                byte[] buf = new byte[1024];
                int size;
                // The copy loop runs until read returns -1. Only the input stream is closed here,
                // and the response stream is left open.
                while ((size = in.read(buf)) != -1) {
                    out.write(buf, 0, size);
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            logger.error(Utils.ThrowableToString(e));
            throw new ServletException(e);
        }
    }
}
