/*
 * Renders the browse.html template for the snap id in the request, with the id as the only model
 * value. The frameset pages then fetch the snap itself.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.Utils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A frameset: the snap's bar /browse/snap_info above the archived copy /browse/snap.
 */
public class BrowsePage extends AbstractHttpServlet {
	protected static Logger logger = LoggerFactory.getLogger(BrowsePage.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);

		try {
			Map root = new HashMap();
			// The id is neither checked nor looked up here; 0 is the default handed to getLongOr,
			// and the framed pages handle a bad id.
			root.put("id", getLongOr(request.getParameter("id"), 0L));

			// Set before getWriter, since the servlet API applies the charset only to a writer
			// obtained afterwards.
			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("browse.html", request, root, out);
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		}
	}
}
