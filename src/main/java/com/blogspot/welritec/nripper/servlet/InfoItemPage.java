/*
 * Renders a details page for one item chosen by parameter "id". The item row is loaded, its full
 * URL split at the anchor and its state text parsed through State. Then the item's jobs are
 * counted and one page of them is listed newest first, shaped by the "of" offset and a configured
 * page size. All three queries share one connection, which the finally block closes, and the model
 * is rendered with info_item.html.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.DomUtils;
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

public class InfoItemPage extends AbstractHttpServlet {
	
	protected static Logger logger = LoggerFactory.getLogger(InfoItemPage.class);
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);
		
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		
		try {
			// Page size comes from config as a long, 100 by default, and is narrowed to int.
			int limit = (int)Main.getConfig().getFirstOr("info-item-limit", 100L);
			
			// A missing id falls back to 0 and is looked up like any other; only a negative id is
			// a bad request.
			Long id = getLongOr(request.getParameter("id"), 0L);
			if (id < 0){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			long offset = getLongOr(request.getParameter("of"), 0L);
			// Negative offsets are clamped to 0 instead of producing an error.
			if (offset < 0)
				offset = 0;
			
			conn = DB.getConnection();
			prep = conn.prepareStatement("SELECT * FROM item WHERE id = ? AND is_deleted = FALSE");
			prep.setLong (1, id);
			rs = prep.executeQuery();
			// An absent or deleted item yields 404; returning still runs the finally block, so rs
			// and the connection are closed.
			if ( ! rs.next()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			Map root = new HashMap();
			Map item = new HashMap();
			item.put("id", id);
			
			String fullUrl = rs.getString("full_url");
			// The returned array holds the URL without its anchor at index 0 and the anchor at
			// index 1.
			Object[] ret = DomUtils.getSplitedByAnchor(fullUrl);
			String url = (String)ret[0];
			String anchor = (String)ret[1];
			
			item.put("fullUrl",       fullUrl);
			item.put("fullUrlLenth",  fullUrl.length());
			item.put("url",           url);
			item.put("urlLength",     url.length());
			item.put("anchor",        anchor);
			item.put("title",         rs.getString("title"));
			item.put("comment",       rs.getString("comment"));
			item.put("created",       rs.getTimestamp("created"));
			item.put("state",         new State(rs.getString("state")).getAll());
			item.put("priority",      rs.getDouble("priority"));
			item.put("inQueue",       rs.getBoolean("in_queue"));
			item.put("lastProcessed", rs.getTimestamp("last_processed"));
			item.put("stateUpdated",  rs.getTimestamp("state_updated"));
			
			root.put("item", item);
			// Closed before rs is reassigned, since the finally block only sees the last result
			// set.
			try { rs.close(); } catch (Exception ignore) { }
			
			root.put("limit", limit);
			root.put("offset", offset);
			
			prep = conn.prepareStatement("SELECT COUNT(*) FROM job WHERE item_id = ? AND is_deleted = FALSE");
			prep.setLong (1, id);
			rs = prep.executeQuery();
			// COUNT(*) always yields one row, so next() is not checked; countAll is the total over
			// all pages, not the page size.
			rs.next();
			root.put("countAll", rs.getLong(1));
			try { rs.close(); } catch (Exception ignore) { }
			
			List<Map> jobs = new ArrayList<Map>();
			// LIMIT takes the offset first and the row count second, so offset 100 with limit 100
			// lists the 101st to 200th newest jobs.
			prep = conn.prepareStatement("SELECT * FROM job WHERE item_id = ? AND is_deleted = FALSE ORDER BY id DESC LIMIT ?, ?");
			prep.setLong (1, id);
			prep.setLong (2, offset);
			prep.setInt  (3, limit);
			rs = prep.executeQuery();
			while (rs.next()) {
				Map job = new HashMap();
				job.put("id",        rs.getLong("id"));
				job.put("created",   rs.getTimestamp("created"));
				job.put("completed", rs.getTimestamp("completed"));
				jobs.add(job);
			}
			root.put("jobs", jobs);
			
			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("info_item.html", request, root, out);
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
