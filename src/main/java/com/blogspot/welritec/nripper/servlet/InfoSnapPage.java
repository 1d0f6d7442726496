/*
 * Renders a details page for one snap chosen by parameter "id". For a successful snap with stored
 * content, the content-type header picks the handling: HTML or CSS has its links rewritten through
 * SnapFinder, which sorts them into internal and external, found and not-found sets, and other
 * types are only logged. The snap's columns, parsed state and header, and the link sets go to the
 * info_snap.html template. The first result set stays open throughout because columns are read
 * from it after the rewrite.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.DomUtils;
import com.blogspot.welritec.nripper.SnapFinder;
import com.blogspot.welritec.nripper.State;
import com.blogspot.welritec.nripper.Utils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoSnapPage extends AbstractHttpServlet {
	
	protected static Logger logger = LoggerFactory.getLogger(InfoSnapPage.class);
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getRequestURI();
		logger.debug("path: " + path);
		
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		
		try {
			// Here a missing id stays null and is rejected with 400, unlike the item and job
			// pages, which fall back to 0.
			Long id = getLongOr(request.getParameter("id"), null);
			if (id == null || id < 0){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			conn = DB.getConnection();
			prep = conn.prepareStatement("SELECT * FROM snap WHERE id = ? AND is_deleted = FALSE");
			prep.setLong (1, id);
			rs = prep.executeQuery();
			if ( ! rs.next()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			String url = rs.getString("url");
			long jobId = rs.getLong("job_id");
			
			/*	internalFound    : 内部リンクで有効なもの
			 * 	internalNotFound : 内部リンクで無効なもの
			 *  externalFound    : 外部リンクで有効なもの
			 *  externalNotFound : 外部リンクで無効なもの
			 */
			Set<String> internalFound    = null;
			Set<String> internalNotFound = null;
			Set<String> externalFound    = null;
			Set<String> externalNotFound = null;
			
			
			/*  HTMLまたはCSSの場合は、リンクを書き換え
			 */
			if (rs.getBoolean("is_succeed") && rs.getBlob("content") != null){
				// SnapFinder reuses this open connection, so it has to be used before the finally
				// block closes it.
				SnapFinder sf = new SnapFinder(conn, jobId, "/browse/snap?id=", "", "/browse?id=", "");
				State header = new State(rs.getString("header"));
				// A header without content-type gives "", which matches neither branch; matching
				// is by substring, so text/html and application/xhtml+xml both take the HTML
				// branch.
				String contentType = header.getFirstOr("content-type", "");
				if (contentType.indexOf("htm") != -1) {
					logger.debug("Content-Type: html");
					InputStream in = null;
					try {
						in = rs.getBinaryStream("content");
						// Guessing the charset consumes the stream, so it is closed and the blob
						// column read again from the start for the rewrite.
						String charset = DomUtils.guessHtmlCharset(header, in);
						try { in.close(); } catch (Exception ignore) {}
						
						in = rs.getBinaryStream("content");
						// Only the four link sets at indices 0 to 3 of the result are used on this
						// page.
						Object[] ret = DomUtils.rewriteHtmlLinks(sf, url, in, charset, null);
						
						internalFound    = (Set<String>)ret[0];
						internalNotFound = (Set<String>)ret[1];
						externalFound    = (Set<String>)ret[2];
						externalNotFound = (Set<String>)ret[3];
						
						logger.debug("internal found: " + internalFound);
						logger.debug("internal not found: " + internalNotFound);
						logger.debug("external found: " + externalFound);
						logger.debug("external not found: " + externalNotFound);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception ignore) {
							}
						}
					}
				} else if (contentType.indexOf("css") != -1) {
					logger.info("Content-Type: css");
					InputStream in = null;
					try {
						in = rs.getBinaryStream("content");
						// Same two-pass read as for HTML: guess the charset, reopen, then decode
						// the whole stylesheet to a string before rewriting.
						String charset = DomUtils.guessCssCharset(header, in);
						try { in.close(); } catch (Exception ignore) {}
						
						in = rs.getBinaryStream("content");
						String css = Utils.InputStreamToString(in, charset);
						// Only the internal found and not-found sets are taken from the CSS
						// result.
						Object[] ret = DomUtils.rewriteCssLinks(sf, url, css);
						
						internalFound    = (Set<String>)ret[0];
						internalNotFound = (Set<String>)ret[1];
						
						logger.debug("internal found: " + internalFound);
						logger.debug("internal not found: " + internalNotFound);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception ignore) {
							}
						}
					}
				} else {
					// Other types produce no link sets; the snap is still shown with its columns
					// and header.
					logger.debug("Content-Type: " + contentType);
				}
			}
			
			Map root = new HashMap();
			Map snap = new HashMap();
			snap.put("id",          id);
			snap.put("jobId",       jobId);
			snap.put("url",         url);
			snap.put("urlLength",   url.length());
			snap.put("size",        rs.getLong("content_size"));
			snap.put("created",     rs.getTimestamp("created"));
			snap.put("completed",   rs.getTimestamp("completed"));
			snap.put("state",       new State(rs.getString("state")).getAll());
			
			// Header data is shown only for successful snaps; it is parsed twice, once for
			// getAll() and once for getAll(null) under header_null.
			if (rs.getBoolean("is_succeed")) {
				snap.put("header",      new State(rs.getString("header")).getAll());
				snap.put("header_null", new State(rs.getString("header")).getAll(null));
			}
			
			// For CSS only the two internal sets are filled; for any other type, a failed snap or
			// a null blob all four stay null in the model.
			snap.put("internalFound",    internalFound    );
			snap.put("internalNotFound", internalNotFound );
			snap.put("externalFound",    externalFound    );
			snap.put("externalNotFound", externalNotFound );
			
			root.put("snap", snap);
			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			Template.write("info_snap.html", request, root, out);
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
