/*
 * Renders a details page for one job chosen by parameter "id". The job row and its parsed state
 * are loaded, the job's non-deleted snaps are counted, and one page of them is listed with size
 * and timestamps. Paging uses the "of" offset and the same info-item-limit setting as the item
 * page. The three queries run in turn on one connection, closed in the finally block, and the
 * model is rendered with info_job.html.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.Main;
import com.blogspot.welritec.nripper.State;
import com.blogspot.welritec.nripper.Utils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoJobPage extends AbstractHttpServlet {
	
	protected static Logger logger = LoggerFactory.getLogger(InfoJobPage.class);
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);
		
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		
		try {
			// The page size shares the info-item-limit key with the item page, 100 by default.
			int limit = (int)Main.getConfig().getFirstOr("info-item-limit", 100L);
			
			// A missing id becomes 0; only negative ids are rejected with 400.
			Long id = getLongOr(request.getParameter("id"), 0L);
			if (id < 0){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			long offset = getLongOr(request.getParameter("of"), 0L);
			if (offset < 0)
				offset = 0;
			
			conn = DB.getConnection();
			prep = conn.prepareStatement("SELECT * FROM job WHERE id = ? AND is_deleted = FALSE");
			prep.setLong (1, id);
			rs = prep.executeQuery();
			// No live job with that id gives 404.
			if ( ! rs.next()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			Map root = new HashMap();
			Map job = new HashMap();
			job.put("id",        id);
			job.put("itemId",    rs.getLong("item_id"));
			job.put("created",   rs.getTimestamp("created"));
			job.put("completed", rs.getTimestamp("completed"));
			job.put("state",     new State(rs.getString("state")).getAll());
			root.put("job", job);
			// Closed before rs is reassigned, since the finally block only closes the last result
			// set.
			try { rs.close(); } catch (Exception ignore) { }
			
			root.put("limit", limit);
			root.put("offset", offset);
			
			prep = conn.prepareStatement("SELECT COUNT(*) FROM snap WHERE job_id = ? AND is_deleted = FALSE");
			prep.setLong (1, id);
			rs = prep.executeQuery();
			// COUNT(*) yields exactly one row even when the job has no snaps.
			rs.next();
			root.put("countAll", rs.getLong(1));
			try { rs.close(); } catch (Exception ignore) { }
			
			List<Map> snaps = new ArrayList<Map>();
			// No ORDER BY is given, so page contents follow whatever order the database returns;
			// LIMIT takes offset then count.
			prep = conn.prepareStatement("SELECT * FROM snap WHERE job_id = ? AND is_deleted = FALSE LIMIT ?, ?");
			prep.setLong(1, id);
			prep.setLong(2, offset);
			prep.setInt (3, limit);
			rs = prep.executeQuery();
			while (rs.next()) {
				Map snap = new HashMap();
				snap.put("id", rs.getLong("id"));
				String url;
				snap.put("url", url = rs.getString("url"));
				// A null url throws here, and the catch turns that into a ServletException.
				snap.put("urlLength", url.length());
				snap.put("size", rs.getLong("content_size"));
				snap.put("created", rs.getTimestamp("created"));
				snap.put("completed", rs.getTimestamp("completed"));
				snaps.add(snap);
			}
			root.put("snaps", snaps);
			
			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("info_job.html", request, root, out);
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception ignore) { }
			if (conn != null)
				try { conn.close(); } catch (Exception ignore) { }
		}
	}
}
