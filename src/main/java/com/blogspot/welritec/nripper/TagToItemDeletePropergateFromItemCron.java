/*
 * Runs one pass of DB.Tag.deletePropergateFromItem with UNIT on a new connection, logs the count
 * it returns, and commits. An SQLException rolls back and is rethrown.
 */
package com.blogspot.welritec.nripper;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagToItemDeletePropergateFromItemCron implements ICron {
	protected static Logger logger = LoggerFactory.getLogger(TagToItemDeletePropergateFromItemCron.class);
	
	/**
	 * Passed unchanged to each deletePropergateFromItem call.
	 */
	private long UNIT = 100L;
	
	/**
	 * Deletes tag_to_item records of deleted item.
	 */
	public void Do() throws SQLException {
		Connection conn = null;
		try {
			conn = DB.getConnection();
			int count = DB.Tag.deletePropergateFromItem(conn, UNIT);
			if (count == 0) {
				logger.debug("noop.");
			} else {
				logger.info(count + " items processed.");
			}
			conn.commit();
		} catch (SQLException e) {
			if (conn != null) conn.rollback();
			throw e;
		} catch (Exception e) {
			// Exceptions other than SQLException are only logged and are not rethrown, so the
			// caller sees the run as finished.
			logger.error(Utils.ThrowableToString(e));
		} finally {
			if (conn != null) try { conn.close(); } catch (Exception e) {}
		}
	}
}
