package com.blogspot.welritec.nripper;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

public class DBTest {

	@Test
	public void initializeCreatesTheSchemaAndRunsAgainOnTheSameFiles() throws Exception {
		TestSupport.initialize();
		Connection conn = DB.getConnection();
		try {
			assertEquals(9L, DB.Global.getState(conn, "schema").getFirstOr("version", 0L));
		} finally {
			conn.close();
		}
		assertEquals(0L, TestSupport.queryLong("SELECT COUNT(*) FROM tag_to_item"));

		DB.initialize();
		assertEquals(0L, TestSupport.queryLong("SELECT COUNT(*) FROM fulltext_snap"));
		conn = DB.getConnection();
		try {
			assertEquals(9L, DB.Global.getState(conn, "schema").getFirstOr("version", 0L));
		} finally {
			conn.close();
		}
	}
}
