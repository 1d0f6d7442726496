/*
 * Looks up a single snap by id, together with its job's item id, and renders browse_snap_info.html
 * from it. The lookup only matches snaps that succeeded and are not deleted. Any other id gets
 * 404, and a negative id gets 400.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.Utils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bar above an archived copy: the snap's URL and times, with links to its details and the
 * list.
 */
public class BrowseSnapInfoPage extends AbstractHttpServlet {
	protected static Logger logger = LoggerFactory.getLogger(BrowseSnapInfoPage.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);

		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			// The default 0 passes the negative check below and simply looks up snap 0.
			Long id = getLongOr(request.getParameter("id"), 0L);
			if (id < 0) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			conn = DB.getConnection();
			// The join to job supplies item_id for the link to the item's details; a failed or
			// deleted snap matches no row and gets 404.
			prep = conn.prepareStatement("SELECT snap.*, job.item_id FROM snap INNER JOIN job ON snap.job_id = job.id WHERE snap.id = ? AND snap.is_succeed = TRUE AND snap.is_deleted = FALSE");
			prep.setLong(1, id);
			rs = prep.executeQuery();
			if (!rs.next()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// These keys are the names the template reads under snap.
			Map snap = new HashMap();
			snap.put("id", id);
			snap.put("jobId", rs.getLong("job_id"));
			snap.put("itemId", rs.getLong("item_id"));
			snap.put("url", rs.getString("url"));
			// The snap's creation and completion times come from the row as timestamps.
			snap.put("created", rs.getTimestamp("created"));
			snap.put("completed", rs.getTimestamp("completed"));

			Map root = new HashMap();
			root.put("snap", snap);

			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("browse_snap_info.html", request, root, out);
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		} finally {
			// Closing the connection in finally also runs after the sendError returns above.
			if (rs != null) try { rs.close(); } catch (Exception e) {}
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
	}
}
