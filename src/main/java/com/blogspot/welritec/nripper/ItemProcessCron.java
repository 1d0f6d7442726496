/*
 * Turns active items into snapshot jobs. For each row from DB.Item.getActives, it reads the item's
 * frequency from its state. For ONCE it adds a Job and a Snap for the anchor-free URL, then stores
 * the item with frequency NEVER, priority 0 and in_queue false. Each item is committed inside the
 * loop, so items processed before a failure stay committed.
 */
package com.blogspot.welritec.nripper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemProcessCron implements ICron {

	protected static Logger logger = LoggerFactory.getLogger(ItemProcessCron.class);
	private int UNIT = 1;

	public void Do() throws SQLException {
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = DB.getConnection();
			rs = DB.Item.getActives(conn, UNIT);
			int count = 0;
			while (rs.next()) {
				count++;
				long itemId = rs.getLong("id");
				String fullUrl = rs.getString("full_url");
				State state = new State(rs.getString("state"));

				// Only element 0 of the split, the URL without its anchor, goes to the Snap; the
				// full URL is only logged.
				Object [] ret = DomUtils.getSplitedByAnchor(fullUrl);
				String url = (String)ret[0];

				DB.Item.Frequency freq;
				try {
					// A missing frequency gives an empty string, which valueOf rejects, so both
					// missing and unknown values fall back to ONCE.
					freq = DB.Item.Frequency.valueOf(state.getFirstOr("frequency", ""));
				} catch (Exception e) {
					logger.error("state.frequency not found. Use default value: ONCE");
					freq = DB.Item.Frequency.ONCE;
				}

				logger.info("item(" + itemId + ") url: " + fullUrl);

				long jobId, snapId;
				switch (freq) {
				case ONCE:
					// snapshot
					jobId = DB.Job.add(conn, itemId, state);
					logger.debug("Job was added. id: " + jobId);
					snapId = DB.Snap.add(conn, jobId, url, state);
					logger.debug("Snap was added. id: " + snapId);

					state.set("frequency", DB.Item.Frequency.NEVER.name());
					state.remove("log");
					logger.debug("item updated: state{frequency=NERVER} priority=0.0f, in_queue=false");
					DB.Item.update(conn, itemId, state, 0.0f, false);
					break;
				case NEVER:
					// An active item already marked NEVER, or any other frequency, throws; the
					// outer handler logs it and ends the run without committing that item.
					throw new Exception("NEVER but in_queue");
				default:
					throw new Exception("Unmounted");
				}
				conn.commit();
			}
			if (count == 0) {
				logger.debug("noop.");
			} else {
				logger.info(count + " items processed.");
			}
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
