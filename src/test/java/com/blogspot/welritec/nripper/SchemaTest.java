package com.blogspot.welritec.nripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

/**
 * Apart from DBTest, because H2 takes its home from the first database opened in the JVM.
 */
public class SchemaTest {

	@Test
	public void aFailedMigrationStepIsRetriedAfterTheStepsDoneBeforeIt() throws Exception {
		// a file where the Lucene index folder goes fails schema version 2
		File home = new File("target/home/" + System.nanoTime());
		File index = new File(home, ".nripper/main");
		index.getParentFile().mkdirs();
		index.createNewFile();
		System.setProperty("user.home", home.getAbsolutePath());
		try {
			DB.initialize();
			fail("the index was made in a file");
		} catch (SQLException e) {
		}
		index.delete();
		DB.initialize();
		Connection conn = DB.getConnection();
		try {
			assertEquals(9L, DB.Global.getState(conn, "schema").getFirstOr("version", 0L));
		} finally {
			conn.close();
		}
	}
}
