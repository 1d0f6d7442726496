/*
 * Renders tags.html with every tag grouped by category. It relies on DB.Tag.getAll returning tags
 * sorted by category, and builds each group in a single pass. The page's forms submit to
 * /api/tags.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.Utils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists every tag under its category, with forms that add, rename and delete tags through
 * /api/tags.
 */
public class TagPage extends AbstractHttpServlet {
	protected static Logger logger = LoggerFactory.getLogger(TagPage.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);

		Connection conn = null;
		try {
			conn = DB.getConnection();
			// getAll is ordered by category, so each category's tags come together.
			List<Map> categories = new ArrayList<Map>();
			// The group being filled; a new one starts each time the category changes from the
			// previous tag's.
			Map category = null;
			for (Map tag : DB.Tag.getAll(conn)) {
				// Tags in categories a, a, b give two groups; if equal categories were not
				// adjacent, one category would show up as several groups.
				if (category == null || !category.get("name").equals(tag.get("category"))) {
					category = new HashMap();
					category.put("name", tag.get("category"));
					category.put("tags", new ArrayList<Map>());
					categories.add(category);
				}
				((List<Map>)category.get("tags")).add(tag);
			}
			// Only reads happened; the commit ends the connection's transaction before the page is
			// rendered.
			conn.commit();

			Map root = new HashMap();
			root.put("categories", categories);

			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("tags.html", request, root, out);
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		} finally {
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
	}
}
