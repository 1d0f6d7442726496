/*
 * Checks DB directly, each test in a fresh home set up by TestSupport.initialize. It covers four
 * things: schema creation reaches version 9 and can run again, the active-snap query skips busy
 * ids and hosts, delete propagation reaches the newest item, and a cron passes on the SQLException
 * when the pool has no connection to give. Each test closes its connection in a finally block.
 */
package com.blogspot.welritec.nripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class DBTest {

	/**
	 * Falls back to 0 when the schema state has no "version" value, so a missing schema fails the
	 * assertion with 0 rather than a null.
	 */
	private static long schemaVersion() throws Exception {
		Connection conn = DB.getConnection();
		try {
			return DB.Global.getState(conn, "schema").getFirstOr("version", 0L);
		} finally {
			conn.close();
		}
	}

	private static long addItem(Connection conn) throws Exception {
		return DB.Item.add(conn, "http://a.test/", null, null, null, "", null, null);
	}

	@Test
	public void initializeCreatesTheSchemaAndRunsAgainOnTheSameFiles() throws Exception {
		TestSupport.initialize();
		assertEquals(9L, schemaVersion());
		assertEquals(0L, TestSupport.queryLong("SELECT COUNT(*) FROM tag_to_item"));

		DB.initialize();
		assertEquals(0L, TestSupport.queryLong("SELECT COUNT(*) FROM fulltext_snap"));
		assertEquals(9L, schemaVersion());
	}

	@Test
	public void noSnapOfABusyHostOrIdIsStarted() throws Exception {
		TestSupport.initialize();
		Connection conn = DB.getConnection();
		try {
			long job = DB.Job.add(conn, addItem(conn), new State());
			DB.Snap.add(conn, job, "http://a.test/", new State());
			DB.Snap.add(conn, job, "http://b.test/", new State());
			long busy = DB.Snap.add(conn, job, "http://c.test/", new State());
			// Snap c is named as a busy id and hosts a.test and b.test as busy, so all three snaps
			// of the job are excluded and the result set must be empty.
			assertFalse(DB.Snap.getActiveOne(conn, Collections.singleton(busy), new HashSet<String>(Arrays.asList("a.test", "b.test"))).next());
		} finally {
			conn.close();
		}
	}

	@Test
	public void deletionReachesTheItemWithTheHighestId() throws Exception {
		TestSupport.initialize();
		Connection conn = DB.getConnection();
		try {
			long last = 0;
			// last is assigned inside the call, so after the loop it holds the third item, which
			// has the highest id.
			for (int i = 0; i < 3; i++) DB.Job.add(conn, last = addItem(conn), new State());
			DB.Item.delete(conn, last);
			int count = 0;
			// deletePropergate is called with 2 until it reports a nonzero count, at most 100
			// times; exactly one row must be reached.
			for (int i = 0; i < 100 && count == 0; i++) count = DB.Item.deletePropergate(conn, 2);
			assertEquals(1, count);
		} finally {
			conn.close();
		}
	}

	@Test
	public void aCronThatGetsNoConnectionThrowsTheSQLError() throws Exception {
		TestSupport.initialize();
		// One pooled connection and a login timeout of 1: once held takes the only connection, the
		// cron's own request cannot be met.
		DB.connectionPool.setMaxConnections(1);
		DB.connectionPool.setLoginTimeout(1);
		Connection held = DB.getConnection();
		try {
			// The expected SQLException falls into the empty catch; reaching fail means the cron
			// got a connection anyway.
			new SnapDeletePropergateCron().Do();
			fail("a connection was got");
		} catch (SQLException e) {
		} finally {
			held.close();
		}
	}
}
