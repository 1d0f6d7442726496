/*
 * Serves a full-text search page. The phrase from parameter "ph" goes to the database's
 * FTL_SEARCH_DATA table function with a configured row limit and the "of" offset, and each hit is
 * joined to its snap row to collect id, url and timestamps. When there are hits, the phrase is
 * parsed once into a Lucene query and reused for every hit to build a highlighted summary from its
 * stored full text. One connection serves all queries, is closed in the finally block, and the
 * model is rendered with fulltext_search.html.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.Main;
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.Scorer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FulltextSearchPage extends AbstractHttpServlet {
	
	protected static Logger logger = LoggerFactory.getLogger(FulltextSearchPage.class);
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);
		
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		
		try {
			// Config values come back as long and are narrowed to int; the defaults are 400 for
			// the fallback summary length and 100 hits per page.
			int summaryLength = (int)Main.getConfig().getFirstOr("summary-length", 400L);
			int limit   = (int)Main.getConfig().getFirstOr("search-limit",   100L);
			
			String phrase = getStringOr(request.getParameter("ph"), "");
			long   offset = getLongOr(request.getParameter("of"), 0L);
			// A negative offset is clamped to 0 rather than rejected, so of=-5 shows the first
			// page.
			if (offset < 0)
				offset = 0;
			
			conn = DB.getConnection();
			// Only hits from the FULLTEXT_SNAP index are kept, and the first entry of each hit's
			// KEYS is matched to snap.id; the three parameters are phrase, maximum rows and rows
			// to skip, bound in that order.
			prep = conn.prepareStatement("SELECT snap.* FROM FTL_SEARCH_DATA( ?, ?, ?) FTL INNER JOIN snap WHERE FTL.TABLE='FULLTEXT_SNAP' AND snap.id = FTL.KEYS[0]");
			prep.setString(1, phrase);
			prep.setInt   (2, limit);
			prep.setLong  (3, offset);
			rs = prep.executeQuery();
			
			Map root = new HashMap();
			root.put("phrase", phrase);
			root.put("phraseLength", phrase.length());
			root.put("limit", limit);
			root.put("offset", offset);
			
			List<Map> snaps = new ArrayList<Map>();
			while (rs.next()) {
				Map snap = new HashMap();
				snap.put("id", rs.getLong("id"));
				String url;
				snap.put("url", url = rs.getString("url"));
				snap.put("urlLength", url.length());
				snap.put("created", rs.getTimestamp("created"));
				snap.put("completed", rs.getTimestamp("completed"));
				snaps.add(snap);
			}
			root.put("snaps", snaps);
			root.put("snapsCount", snaps.size());
			
			// Closed here because rs is reassigned inside the loop below and the finally block
			// only closes the last result set rs holds.
			try { rs.close(); } catch (Exception ignore) { }
			
			// The phrase is parsed only when there are hits. A phrase the parser rejects throws
			// into the outer catch, and the client gets an error status.
			if (0 < snaps.size()) {
				Analyzer analyzer = new StandardAnalyzer();
				// The query targets the _DATA field, and the same analyzer is passed to the
				// highlighter later so its tokens line up with the query terms.
				QueryParser parser = new QueryParser("_DATA", analyzer);
				Query query = parser.parse(phrase);
				
				for (Map snap : snaps) {
					// Only a fulltext row flagged has_fulltext adds a title and summary; without
					// one the snap map keeps just its search columns and has no title or summary
					// keys.
					prep = conn.prepareStatement("SELECT * FROM fulltext_snap WHERE snap_id = ? AND has_fulltext = TRUE");
					prep.setLong(1, (Long)snap.get("id"));
					rs = prep.executeQuery();
					if (rs.next()) {
						
						String title;
						snap.put("title", title = rs.getString("title"));
						// titleLength is added only for a non-null title, so the template must
						// allow it to be absent.
						if (title != null)
							snap.put("titleLength", title.length());
						
						String summary = null;
						
						InputStream in = null;
						try {
							in = rs.getBinaryStream("fulltext");
							if (in != null) {
								Scorer scorer = new QueryScorer(query, "_DATA");
								Highlighter h = new Highlighter(scorer);
								// The whole text is decoded as UTF-8 into one string, and the
								// best-scoring fragment around query terms comes back, or null
								// when nothing matches.
								summary = h.getBestFragment(
									analyzer,
									"_DATA",
									Utils.InputStreamToString(in, "utf-8")
								);
								
								// no highlighted fragment: use the beginning of the text instead
								if (summary == null || summary.equals("")) {
									// The highlighter consumed the first stream, so it is closed
									// and the column read again to take the beginning of the text,
									// bounded by summaryLength (400 by default).
									try { in.close(); } catch (Exception ignore) { }
									in = rs.getBinaryStream("fulltext");
									summary = Utils.InputStreamToString(in, "utf-8", summaryLength);
								}
							}
						} finally {
							if (in != null)
								try { in.close(); } catch (Exception ignore) { }
						}
						// summary stays null when the fulltext column itself is null.
						snap.put("summary", summary);
					}
					try { rs.close(); } catch (Exception ignore) { }
				}
			}
			
			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("fulltext_search.html", request, root, out);
		} catch (Exception e) {
			// Errors are logged and handed to the server, which sends an error status.
			logger.error(Utils.ThrowableToString(e));
			throw new ServletException(e);
		} finally {
			// Only the most recent result set is still referenced here; the earlier ones were
			// closed inside the try.
			if (rs != null)
				try { rs.close(); } catch (Exception ignore) { }
			if (conn != null)
				try { conn.close(); } catch (Exception ignore) { }
		}
	}

}
