/*
 * Deletes an item, job or snap by id after a confirmation step. An unknown target or a missing,
 * unparsable or negative id gets 400. With prompt=false, the matching DB delete runs and is
 * committed, and the browser is sent to the redirect parameter when it is a local path, otherwise
 * to /. Without it, delete.html is rendered with target, id and redirect.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.Utils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletePage extends AbstractHttpServlet {
	protected static Logger logger = LoggerFactory.getLogger(DeletePage.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);
		
		Connection conn = null;
		try {
			String target = getStringOr(request.getParameter("delete"), "");
			// Only these three target names are accepted.
			if (!target.equals("item") && !target.equals("job") && !target.equals("snap")) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// The default of -1 makes a missing or unparsable id, for example id=abc, fail the
			// check below with 400.
			long id = getLongOr(request.getParameter("id"), -1L);
			if (id < 0) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String redirect = getStringOr(request.getParameter("redirect"), "");
			
			String prompt = getStringOr(request.getParameter("prompt"), "true");
			if (prompt.equals("false")) {
				// delete
				try {
					conn = DB.getConnection();
					if (target.equals("item")) {
						logger.info("delete item: " + id);
						DB.Item.delete(conn, id);
					} else if (target.equals("job")) {
						logger.info("delete job: " + id);
						DB.Job.delete(conn, id);
					} else if (target.equals("snap")) {
						logger.info("delete snap:" + id);
						DB.Snap.delete(conn, id);
					}
					// One commit follows the delete. An SQLException rolls back and is rethrown,
					// and the outer catch wraps it.
					conn.commit();
				} catch (SQLException e) {
					if (conn != null) conn.rollback();
					throw e;
				}
				
				if (!redirect.equals("") && isLocalPath(redirect)) {
					response.sendRedirect(redirect);
				} else {
					response.sendRedirect("/");
				}
				return;
			}
			
			Map root = new HashMap();
			root.put("target", target);
			root.put("id", id);
			root.put("redirect", redirect);
			
			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("delete.html", request, root, out);
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		} finally {
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
	}
}
