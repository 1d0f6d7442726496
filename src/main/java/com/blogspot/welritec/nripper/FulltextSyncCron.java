/*
 * Copies the text of snapshots into fulltext records, resuming from a timestamp kept in global
 * state under "FulltextSyncCron". Each pass asks DB.Fulltext.getUnsyncSnap for rows using the
 * stored last_completed. HTML content is reduced to whitespace-filtered text through a temp file,
 * and plain text is streamed directly. One fulltext record is added per row, with null fields when
 * no text is obtained. The advanced timestamp is saved in the same transaction as the records, so
 * both commit or roll back together.
 */
package com.blogspot.welritec.nripper;

import com.devx.io.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FulltextSyncCron implements ICron {
	/**
	 * Syncronize Fulltext from Snap periodically
	 */

	protected static Logger logger = LoggerFactory.getLogger(FulltextSyncCron.class);

	private int UNIT = 1;

	public void Do() throws SQLException {
		Connection conn = null;
		ResultSet rs = null;

		try {
			conn = DB.getConnection();

			// base point of time of next sync round
			State cronState = DB.Global.getState(conn, "FulltextSyncCron");
			// With no stored value the marker is 0, so the first query uses the epoch.
			Timestamp lastCompleted = new Timestamp(cronState.getFirstOr("last_completed", 0L));
			logger.debug("last completed: " + lastCompleted);

			long lastCompletedTime = lastCompleted.getTime();
			rs = DB.Fulltext.getUnsyncSnap(conn, lastCompleted, UNIT);

			int count = 0;
			while (rs.next()) {
				count++;

				// Math.max keeps the marker from moving backwards: with a marker of 1500 and a row
				// completed at 1200, 1500 is kept.
				lastCompletedTime = Math.max(lastCompletedTime, rs.getTimestamp("completed").getTime());
				lastCompleted = new Timestamp(lastCompletedTime);
				logger.debug("update last completed to: " + lastCompleted);

				String url = rs.getString("url");
				long snapId = rs.getLong("id");
				long jobId = rs.getLong("job_id");
				logger.debug("snap id: " + snapId + " url: " + url);
				State header = new State(rs.getString("header"));

				String contentType = header.getFirstOr("content-type", "");
				logger.debug("Content-Type: " + contentType);
				InputStream fulltextIn = null;
				String title = null;
				try {
					// Any content type containing "htm", such as text/html or
					// application/xhtml+xml, takes the extraction path.
					if (contentType.indexOf("htm") != -1) {
						logger.debug("MIME type is supported");
						File file = TempFileManager.createTempFile("fulltext", null);

						String headerLocation = header.getFirstOr("location", null);
						// A response with a Location header yields no text, so fulltextIn stays
						// null and an empty record is added below.
						if (headerLocation != null) {
							logger.debug("header has Location");
						} else {
							InputStream in = null;
							try {
								in = rs.getBinaryStream("content");
								// guessHtmlCharset reads from the stream, so the content column is
								// fetched a second time for extraction.
								String charset = DomUtils.guessHtmlCharset(header, in);
								try { if (in != null) in.close(); } catch (Exception e) {/* ignore */}

								in = rs.getBinaryStream("content");
								WhitespaceFilterWriter wsfw = null;
								try {
									wsfw = new WhitespaceFilterWriter(
											new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
									title = DomUtils.extractText(in, charset, wsfw);
								} finally {
									// This finally runs before the FileInputStream is opened, so
									// the temp file holds all of the filtered text when it is
									// read.
									if (wsfw != null) try {wsfw.flush();wsfw.close();} catch (Exception e) { /* ignore */ }
								}
								fulltextIn = new FileInputStream(file);
							} finally {
								if (in != null) try {in.close();} catch (Exception e) { /* ignore */ }
							}
						}
					} else if (contentType.indexOf("text/plain") != -1) {
						logger.debug("MIME type is supported");
						// Plain text is decoded as UTF-8 below, whatever charset the header
						// declares.
						fulltextIn = rs.getBinaryStream("content");
					} else {
						logger.debug("MIME type is not supported");
					}
				} catch (Exception e) {
					// Extraction failures are only logged; fulltextIn may then be null, and the
					// row still gets an empty record.
					logger.error(Utils.ThrowableToString(e));
					// Ignore
				}
				if (fulltextIn != null) {
					InputStreamReader isr = null;
					try {
						isr = new InputStreamReader(fulltextIn, "utf-8");
						DB.Fulltext.add(conn, snapId, jobId, isr, title, url);
					} finally {
						if (isr != null) try {isr.close();} catch (Exception e) { /* ignore */ }
					}
				} else {
					// be sure to put Fulltext object
					DB.Fulltext.add(conn, snapId, jobId, null, null, null);
				}
			}
			if (count == 0) {
				logger.debug("noop.");
			} else {
				logger.info(count + " items processed.");
			}

			cronState.set("last_completed", lastCompleted.getTime());
			DB.Global.setState(conn, "FulltextSyncCron", cronState);

			conn.commit();
		} catch (SQLException e) {
			if (conn != null) conn.rollback();
			throw e;
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
		} finally {
			if (rs != null) try {rs.close();} catch (Exception e) { /* ignore */ }
			if (conn != null) try {conn.close();} catch (Exception e) { /* ignore */ }
		}
	}
}
