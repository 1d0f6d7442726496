/*
 * Serves the form for adding an item and performs the add. With a url and prompt=false, the item
 * is stored with ONCE frequency and the chosen tags in one transaction, and the browser is sent to
 * /list. Otherwise add.html is rendered. If no title was given, one is taken from the downloaded
 * HTML. Non-deleted items with the same full_url are listed as similars, and all tags are listed
 * unselected.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.DomUtils;
import com.blogspot.welritec.nripper.Downloader;
import com.blogspot.welritec.nripper.State;
import com.blogspot.welritec.nripper.Utils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPage extends AbstractHttpServlet {
	protected static Logger logger = LoggerFactory.getLogger(AddPage.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);
		
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			// Missing or empty parameters become "", so the later equals("") and length() calls
			// never see null.
			String comment = getStringOr(request.getParameter("comment"), "");
			String title   = getStringOr(request.getParameter("title"), "");
			String url     = getStringOr(request.getParameter("url"), "");
			String regex   = getStringOr(request.getParameter("re"), "");
			Long MAX_DEPTH = getLongOr(request.getParameter("maxd"), null);
			// A maxd that is missing, not a number or negative falls back to the default: "abc"
			// gives null and then the default, "-1" gives the default, and "0" is kept. maxs is
			// handled the same way below.
			if (MAX_DEPTH == null || MAX_DEPTH < 0L) MAX_DEPTH = DB.Item.DEFAULT_MAX_DEPTH;
			Long MAX_SNAP = getLongOr(request.getParameter("maxs"), null);
			if (MAX_SNAP == null || MAX_SNAP < 0L) MAX_SNAP = DB.Item.DEFAULT_MAX_SNAP;
			String prompt = getStringOr(request.getParameter("prompt"), "true");
			
			// Tag values that don't parse are dropped, and duplicates collapse: tag=3&tag=x&tag=3
			// gives {3}.
			Set<Long> tagIds = getLongs(request.getParameterValues("tag"));
			
			// Only an explicit prompt=false stores the item. The default "true" renders the form
			// instead.
			if (!url.equals("") && prompt.equals("false")) {
				// Empty comment and title are stored as null rather than "".
				if (comment.equals("")) comment = null;
				if (title.equals("")) title = null;
				try {
					conn = DB.getConnection();
					logger.info("add: " + url);
					long itemId = DB.Item.add(conn, url, DB.Item.Frequency.ONCE, MAX_DEPTH, MAX_SNAP, regex, title, comment);
					DB.Tag.updateLinks(conn, itemId, tagIds);
					// The commit comes after both the item and its tag links are written, so a
					// failure in either rolls back both.
					conn.commit();
					logger.debug("added: " + itemId);
				} catch (Exception e) {
					if (conn != null) conn.rollback();
					// After the rollback, the outer catch wraps the exception in a
					// ServletException, so no redirect is sent.
					throw e;
				}
				response.sendRedirect("/list");
				return;
			}
			
			// The page is fetched only to suggest a title when the user gave none.
			if (!url.equals("") && title.equals("")) {
				InputStream in = null;
				try {
					Downloader dl = new Downloader(url);
					dl.run();
					if (dl.isCompleted() && !dl.isFailed()) {
						State header = new State(dl.getHeader());
						String contentType = header.getFirstOr("content-type", "");
						// A substring match, so both text/html and application/xhtml+xml count as
						// HTML.
						if (contentType.indexOf("htm") != -1) { 
							in = dl.getContentStream();
							// Guessing the charset reads from the stream, so it is closed and
							// getContentStream is called again before the text is extracted.
							String charset = DomUtils.guessHtmlCharset(header, in);
							try { in.close(); } catch (Exception e) {}
							in = dl.getContentStream();
							title = DomUtils.extractText(in, charset, null);
							// A null result becomes "" so title.length() below still works.
							if (title == null) title = "";
						}
					}
				} catch (Exception e) {
					// Download errors are only logged, and the form still renders with the title
					// left as it was.
					logger.error(Utils.ThrowableToString(e));
				} finally {
					if (in != null) try { in.close(); } catch (Exception e) {}
				}
			}
			Map root = new HashMap();
			root.put("comment", comment);
			root.put("title", title);
			root.put("titleLength", title.length());
			root.put("url", url);
			root.put("urlLength", url.length());
			root.put("re", regex);
			root.put("reLength", regex.length());
			root.put("maxd", MAX_DEPTH);
			root.put("maxs", MAX_SNAP);
			
			List similars = new ArrayList();
			conn = DB.getConnection();
			// Matches full_url exactly, so an empty url looks up items whose full_url is "".
			prep = conn.prepareStatement("SELECT * FROM item WHERE full_url = ? AND is_deleted = FALSE");
			prep.setString(1, url);
			rs = prep.executeQuery();
			while (rs.next()) {
				Map item = new HashMap();
				// Each item's settings are read from its state column, and a missing key gives
				// null.
				State state = new State(rs.getString("state"));
				item.put("id", rs.getLong("id"));
				item.put("comment", rs.getString("comment"));
				item.put("title", rs.getString("title"));
				item.put("lastProcessed", rs.getTimestamp("last_processed"));
				item.put("frequency", state.getFirstOr("frequency", null));
				item.put("maxDepth",  state.getFirstOr("max_depth", null));
				item.put("maxSnap",   state.getFirstOr("max_snap", null));
				item.put("regex",     state.getFirstOr("regex", null));
				similars.add(item);
			}
			root.put("similars", similars);

			List<Map> allTags = DB.Tag.getAll(conn);
			// Every tag starts unselected because a new item has no links yet.
			for (Map tag : allTags) tag.put("selected", false); // TODO more dryly.
			root.put("allTags", allTags);
			
			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("add.html", request, root, out);
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {}
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
	}
}
