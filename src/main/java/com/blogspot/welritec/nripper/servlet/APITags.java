/*
 * Handles GET /api/tags/add, /api/tags/update and /api/tags/delete. The path info picks the
 * action, and the parameters are checked for what that action needs. Only then is one DB.Tag call
 * made in its own transaction. It ends with a redirect.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.Utils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /api/tags/add?name=&category=, /api/tags/update?id=&name=&category=, /api/tags/delete?id=; then
 * a redirect to a local redirect parameter, else to /tags.
 */
public class APITags extends AbstractHttpServlet {
	protected static Logger logger = LoggerFactory.getLogger(APITags.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);

		Connection conn = null;
		try {
			// The path info is the action, such as /add; an absent one becomes "" and gets 404
			// below.
			String action = getStringOr(request.getPathInfo(), "");
			String name = getStringOr(request.getParameter("name"), null);
			// Defaults to an empty string rather than null, so add and update always pass a
			// category.
			String category = getStringOr(request.getParameter("category"), "");
			long id = getLongOr(request.getParameter("id"), -1L);
			String redirect = getStringOr(request.getParameter("redirect"), "");

			if (!action.equals("/add") && !action.equals("/update") && !action.equals("/delete")) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// add and update need a name, and update and delete need an id of 0 or more. For
			// example, /delete?id=3 with no name passes, while /update?name=x without an id gets
			// 400.
			if ((!action.equals("/delete") && name == null) || (!action.equals("/add") && id < 0)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			try {
				conn = DB.getConnection();
				// Exactly one of the three calls runs, chosen by the action already checked above.
				if (action.equals("/add")) {
					logger.info("add tag: " + name);
					DB.Tag.add(conn, name, category);
				} else if (action.equals("/update")) {
					logger.info("update tag: " + id);
					DB.Tag.update(conn, id, name, category);
				} else {
					logger.info("delete tag: " + id);
					DB.Tag.delete(conn, id);
				}
				// The commit covers only that single call; an SQLException is rolled back and
				// rethrown to the outer handler, so no redirect is sent.
				conn.commit();
			} catch (SQLException e) {
				if (conn != null) conn.rollback();
				throw e;
			}

			sendLocalRedirect(response, redirect, "/tags");
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		} finally {
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
	}
}
