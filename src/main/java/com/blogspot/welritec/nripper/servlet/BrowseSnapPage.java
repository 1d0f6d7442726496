/*
 * Serves a stored snapshot by id and rewrites its links to point back into this application. Only
 * a snap that succeeded and is not deleted is loaded, and any other id gets 404. The stored
 * content-type picks the path. HTML and CSS are decoded with a guessed charset, have their links
 * rewritten through a SnapFinder for the snap's job, and are sent as utf-8. JavaScript and plain
 * text are re-decoded to utf-8 but left unchanged. Any other type is copied as raw bytes under its
 * stored content-type.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.DomUtils;
import com.blogspot.welritec.nripper.SnapFinder;
import com.blogspot.welritec.nripper.State;
import com.blogspot.welritec.nripper.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowseSnapPage extends AbstractHttpServlet {
	protected static Logger logger = LoggerFactory.getLogger(BrowseSnapPage.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);
		
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			String frame = getStringOr(request.getParameter("frame"), "");
			String postfix = "";
			// With frame=true, "&frame=true" is passed to the SnapFinder as the postfix for
			// rewritten links.
			if (frame.equals("true")) postfix = "&frame=true";
			// A missing or unparsable id becomes 0 and is looked up like any other id. Only a
			// negative id gets 400.
			Long id = getLongOr(request.getParameter("id"), 0L);
			if (id < 0) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			conn = DB.getConnection();
			prep = conn.prepareStatement("SELECT * FROM snap WHERE id = ? AND is_succeed = TRUE AND is_deleted = FALSE");
			prep.setLong(1, id);
			rs = prep.executeQuery();
			if (!rs.next()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			String url     = rs.getString("url");
			long   jobId   = rs.getLong("job_id");
			SnapFinder sf;
			// The two modes differ only in the third argument: /browse/snap?id= without frame and
			// /browse?id= with frame.
			if (postfix.equals("")) {
				sf = new SnapFinder(conn, jobId, "/browse/snap?id=", postfix, "/browse/snap?id=", "");
			} else {
				sf = new SnapFinder(conn, jobId, "/browse/snap?id=", postfix, "/browse?id=", "");
			}
			
			State header = new State(rs.getString("header"));
			// A header without content-type gives "", which matches none of the checks below and
			// falls through to the raw-byte copy.
			String contentType = header.getFirstOr("content-type", "");
			// Checks run in this order on substrings: "text/html" takes this branch, "text/css"
			// the next, and "application/javascript" the one after.
			if (contentType.indexOf("htm") != -1) {
				logger.debug("Content-Type: text/html; charset=utf-8");
				response.setContentType("text/html; charset=utf-8");
				InputStream in = null;
				try {
					in = rs.getBinaryStream("content");
					// Guessing the charset consumes the stream, so the content column is read
					// again before rewriting.
					String charset = DomUtils.guessHtmlCharset(header, in);
					try { in.close(); } catch (Exception e) {}
					in = rs.getBinaryStream("content");
					
					OutputStream out = response.getOutputStream();
					// The rewritten HTML is written straight to out. The four returned sets are,
					// in order, internal found, internal not found, external found and external
					// not found, and they are only logged.
					Object[] ret = DomUtils.rewriteHtmlLinks(sf, url, in, charset, out);
					
					Set<String> internalFound = (Set<String>)ret[0];
					Set<String> internalNotFound = (Set<String>)ret[1];
					Set<String> externalFound = (Set<String>)ret[2];
					Set<String> externalNotFound = (Set<String>)ret[3];
					
					logger.debug("internal found: " + internalFound);
					logger.debug("internal not found: " + internalNotFound);
					logger.debug("external found: " + externalFound);
					logger.debug("external not found: " + externalNotFound);
				} finally {
					if (in != null) try { in.close(); } catch (Exception e) {}
				}
			} else if (contentType.indexOf("css") != -1) {
				logger.debug("Content-Type: text/css; charset=utf-8");
				response.setContentType("text/css; charset=utf-8");
				InputStream in = null;
				try {
					in = rs.getBinaryStream("content");
					String charset = DomUtils.guessCssCharset(header, in);
					try { in.close(); } catch (Exception e) {}
					in = rs.getBinaryStream("content");
					String css = Utils.InputStreamToString(in, charset);
					
					// Returns two sets of internal links, plus the rewritten CSS text at index 2.
					Object[] ret = DomUtils.rewriteCssLinks(sf, url, css);
					Set<String> internalFound = (Set<String>)ret[0];
					Set<String> internalNotFound = (Set<String>)ret[1];
					css = (String)ret[2];
					logger.debug("internal found: " + internalFound);
					logger.debug("internal not found: " + internalNotFound);

					// The writer encodes with the utf-8 charset set in the content type above.
					response.getWriter().write(css);
				} finally {
					if (in != null) try { in.close(); } catch (Exception e) {}
				}
			} else if (contentType.indexOf("javascript") != -1) {
				logger.debug("Content-Type: application/x-javascript; charset=utf-8");
				response.setContentType("application/x-javascript; charset=utf-8");
				InputStream in = null;
				try {
					in = rs.getBinaryStream("content");
					// JavaScript and plain text use the generic charset guess and are re-encoded
					// to utf-8 without link rewriting.
					String charset = DomUtils.guessCharset(header, in);
					try { in.close(); } catch (Exception e) {}
					in = rs.getBinaryStream("content");
					String js = Utils.InputStreamToString(in, charset);
					response.getWriter().write(js);
				} finally {
					if (in != null) try { in.close(); } catch (Exception e) {}
				}
			} else if (contentType.indexOf("text/plain") != -1) {
				logger.debug("Content-Type: text/plain; charset=utf-8");
				response.setContentType("text/plain; charset=utf-8");
				InputStream in = null;
				try {
					in= rs.getBinaryStream("content");
					String charset = DomUtils.guessCharset(header, in);
					try { in.close(); } catch (Exception e) {}
					in = rs.getBinaryStream("content");
					String text = Utils.InputStreamToString(in, charset);
					response.getWriter().write(text);
				} finally {
					if (in != null) try { in.close(); } catch (Exception e) {}
				}
			} else {
				logger.debug("Content-Type: " + contentType);
				// The stored content-type is sent unchanged, including an empty one.
				response.setContentType(contentType);
				InputStream in = null;
				try {
					in = rs.getBinaryStream("content");
					OutputStream out = response.getOutputStream();
					int size;
					byte[] buf = new byte[1024];
					// Bytes are copied in chunks of up to 1024 until read returns -1, with no
					// decoding.
					while ((size = in.read(buf)) != -1) {
						out.write(buf, 0, size);
					}
				} finally {
					if (in != null) try { in.close(); } catch (Exception e) {}
				}
			}
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
			// Any failure, including one during the database lookup, is logged and wrapped in a
			// ServletException.
			throw new ServletException(e);
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {}
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
	}
}
