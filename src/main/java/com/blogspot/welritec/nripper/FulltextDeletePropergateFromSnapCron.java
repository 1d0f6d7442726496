/*
 * Runs one DB.Fulltext.deletePropergateFromSnap pass on its own connection, passing UNIT (100),
 * then logs the returned count and commits.
 */
package com.blogspot.welritec.nripper;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FulltextDeletePropergateFromSnapCron implements ICron {

	protected static Logger logger = LoggerFactory.getLogger(FulltextDeletePropergateFromSnapCron.class);

	private long UNIT = 100;

	public void Do() throws SQLException {
		Connection conn = null;
		try {
			conn = DB.getConnection();

			int count;
			count = DB.Fulltext.deletePropergateFromSnap(conn, UNIT);
			if (count == 0) {
				logger.debug("noop.");
			} else {
				logger.info(count + " items processed.");
			}
			conn.commit();
		} catch (SQLException e) {
			// An SQLException is rolled back and rethrown to CronManager; any other exception is
			// only logged here, and no commit is made.
			if (conn != null) conn.rollback();
			throw e;
		} catch (Exception e) {
			logger.error(Utils.ThrowableToString(e));
		} finally {
			if (conn != null) try {conn.close();} catch (Exception e) { /* ignore */ }
		}

	}

}
