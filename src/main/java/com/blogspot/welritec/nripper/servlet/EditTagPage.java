/*
 * Shows the edit form for one item that is not deleted. It loads the item's URL, title and
 * comment, then its linked tags and the full tag list. markSelected compares the two lists before
 * edit_tags.html is rendered. An id below 0 gets 400, and an unknown or deleted item gets 404.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.Utils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A form for an item's title, comment and tags, with the item's own tags checked. It submits to
 * /api/items/update.
 */
public class EditTagPage extends AbstractHttpServlet {
	protected static Logger logger = LoggerFactory.getLogger(EditTagPage.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);

		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			long id = getLongOr(request.getParameter("id"), -1L);
			// The -1 default makes a missing or unparseable id fail this check before any
			// connection is opened.
			if (id < 0) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			conn = DB.getConnection();
			// Deleted items are filtered out here, so editing one gives 404 just like an unknown
			// id.
			prep = conn.prepareStatement("SELECT * FROM item WHERE id = ? AND is_deleted = FALSE");
			prep.setLong(1, id);
			rs = prep.executeQuery();
			if (!rs.next()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			Map item = new HashMap();
			item.put("id", id);
			item.put("fullUrl", rs.getString("full_url"));
			item.put("title", rs.getString("title"));
			item.put("comment", rs.getString("comment"));

			// The item's own tag links; they are used only to mark entries in allTags and are not
			// passed to the template themselves.
			List<Map> tags = DB.Tag.getLinks(conn, id);
			List<Map> allTags = DB.Tag.getAll(conn);
			// Runs before allTags goes into the model, so the template sees the marked entries.
			markSelected(allTags, tags);

			Map root = new HashMap();
			root.put("item", item);
			// The template gets the item and the marked list of every tag.
			root.put("allTags", allTags);

			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("edit_tags.html", request, root, out);
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {}
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
	}
}
