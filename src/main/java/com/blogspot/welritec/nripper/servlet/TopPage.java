/*
 * Renders top.html with build details from the version data, each falling back to "-" when absent,
 * and with the JVM's free, total and maximum memory in bytes. Any failure is logged and rethrown
 * as a ServletException.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.Main;
import com.blogspot.welritec.nripper.Utils;

import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopPage extends HttpServlet {
    protected static Logger logger = LoggerFactory.getLogger(TopPage.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        String path = request.getRequestURI();
        logger.debug("path: " + path);

        try {
            HashMap root = new HashMap();
            root.put("version", Main.getVersion().getFirstOr("version", "-"));
            root.put("revno", Main.getVersion().getFirstOr("revno", "-"));
            root.put("buildDate", Main.getVersion().getFirstOr("build-date", "-"));
            // The memory figures are a snapshot taken at request time. Free memory lies within
            // total memory, which can grow up to the maximum.
            root.put("freeMemory", Runtime.getRuntime().freeMemory());
            root.put("totalMemory", Runtime.getRuntime().totalMemory());
            root.put("maxMemory", Runtime.getRuntime().maxMemory());
            // The charset is set before getWriter so the writer encodes in UTF-8, as the template
            // output expects.
            response.setContentType("text/html; charset=utf-8");
            PrintWriter out = response.getWriter();
            Template.write("top.html", request, root, out);
        } catch (Exception e) {
            logger.error(Utils.ThrowableToString(e));
            throw new ServletException(e);
        }
    }
}
