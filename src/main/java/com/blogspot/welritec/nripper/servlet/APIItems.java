/*
 * Handles GET /api/items/update. It checks the path and the item id, then updates the item's title
 * and comment and replaces its tag links. Both changes happen in one transaction before the
 * redirect.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /api/items/update?id=&title=&comment=&tag=...: sets an item's title, comment and tags; then a
 * redirect to a local redirect parameter, else to /list.
 */
public class APIItems extends AbstractHttpServlet {
	protected static Logger logger = LoggerFactory.getLogger(APIItems.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);

		Connection conn = null;
		try {
			// Any path info other than /update, including none, gets 404 before any parameter is
			// read.
			if (!getStringOr(request.getPathInfo(), "").equals("/update")) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			long id = getLongOr(request.getParameter("id"), -1L);
			// A negative id, including the -1 default, gets 400 and opens no connection.
			if (id < 0) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// An empty title or comment is stored as null, as AddPage does.
			String title = getStringOr(request.getParameter("title"), null);
			String comment = getStringOr(request.getParameter("comment"), null);
			String redirect = getStringOr(request.getParameter("redirect"), "");

			Set<Long> tagIds = getLongs(request.getParameterValues("tag"));

			// Both updates share one transaction: the commit follows the second call, and an
			// SQLException rolls both back before it reaches the outer handler.
			try {
				conn = DB.getConnection();
				logger.info("update item: " + id);
				DB.Item.updateMetadata(conn, id, title, comment);
				DB.Tag.updateLinks(conn, id, tagIds);
				conn.commit();
			} catch (SQLException e) {
				if (conn != null) conn.rollback();
				// Rethrown so the outer catch logs it and turns it into a ServletException.
				throw e;
			}

			// Sent only after a successful commit, so the redirect never follows a failed update.
			sendLocalRedirect(response, redirect, "/list");
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		} finally {
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
	}
}
