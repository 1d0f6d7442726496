package com.blogspot.welritec.nripper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a URL to its archived copy within one job: prefix + snap id + postfix, the internal pair for
 * resources and the external pair for hyperlinks.
 */
public class SnapFinder {

	private final Connection conn;
	private final long jobId;
	private final String internalPrefix;
	private final String internalPostfix;
	private final String externalPrefix;
	private final String externalPostfix;

	public SnapFinder(Connection conn, long jobId, String internalPrefix, String internalPostfix, String externalPrefix, String externalPostfix) {
		this.conn = conn;
		this.jobId = jobId;
		this.internalPrefix = internalPrefix;
		this.internalPostfix = internalPostfix;
		this.externalPrefix = externalPrefix;
		this.externalPostfix = externalPostfix;
	}

	/**
	 * Returns the archive path of a succeeded, undeleted snap of the URL, with the URL's anchor kept
	 * after it, or null when the job has no such snap.
	 */
	public String find(String url, boolean internal) throws SQLException {
		Object[] split = DomUtils.getSplitedByAnchor(url);
		ResultSet rs = null;
		try {
			PreparedStatement prep = conn.prepareStatement("SELECT id FROM snap WHERE job_id = ? AND url = ? AND is_succeed = TRUE AND is_deleted = FALSE");
			prep.setLong(1, jobId);
			prep.setString(2, (String)split[0]);
			rs = prep.executeQuery();
			if (!rs.next()) return null;
			String path = internal ? internalPrefix + rs.getLong(1) + internalPostfix : externalPrefix + rs.getLong(1) + externalPostfix;
			return split[1] == null ? path : path + "#" + split[1];
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {}
		}
	}
}
