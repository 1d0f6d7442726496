package com.blogspot.welritec.nripper;

import static org.junit.Assert.fail;

import com.blogspot.welritec.nripper.servlet.Template;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the program up as Main.main does, in a fresh home under target/, and runs its crons and
 * its web server.
 */
public class TestSupport {

	private static Logger logger = LoggerFactory.getLogger(TestSupport.class);

	private static SnapProcessCron snapProcessCron;

	/**
	 * version.xml, config.xml, the database and the templates, as Main.main loads them.
	 */
	public static void initialize() throws Exception {
		File home = new File("target/home/" + System.nanoTime());
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		callMain("loadVersion");
		callMain("loadConfig");
		DB.initialize();
		Template.initialize("/templates");
	}

	/**
	 * Main.runServer on a thread of its own; returns once the port answers.
	 */
	public static void runServer() throws Exception {
		Thread thread = new Thread() {
			public void run() {
				try {
					callMain("runServer");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", 8088).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("server did not start");
	}

	private static void callMain(String name) throws Exception {
		Method method = Main.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(null);
	}

	/**
	 * Runs ItemProcessCron, SnapProcessCron and JobCompleteBackPropergateCron until no item is
	 * queued and every job is completed. As in CronManager.run, an exception is logged and ends
	 * only the current pass.
	 */
	public static void crawl() throws Exception {
		if (snapProcessCron == null) snapProcessCron = new SnapProcessCron();
		ItemProcessCron itemProcessCron = new ItemProcessCron();
		JobCompleteBackPropergateCron jobCompleteCron = new JobCompleteBackPropergateCron();
		long end = System.currentTimeMillis() + 60000;
		do {
			if (end < System.currentTimeMillis()) fail("crawl did not complete");
			try {
				itemProcessCron.Do();
				snapProcessCron.Do();
				jobCompleteCron.Do();
			} catch (Exception e) {
				logger.error(Utils.ThrowableToString(e));
			}
			Thread.sleep(20);
		} while (0 < queryLong("SELECT (SELECT COUNT(*) FROM item WHERE in_queue = TRUE) + (SELECT COUNT(*) FROM job WHERE is_completed = FALSE AND is_deleted = FALSE)"));
	}

	/**
	 * Runs FulltextSyncCron until every succeeded snap has its fulltext_snap row.
	 */
	public static void syncFulltext() throws Exception {
		FulltextSyncCron cron = new FulltextSyncCron();
		while (0 < queryLong("SELECT COUNT(*) FROM snap WHERE is_succeed = TRUE AND is_deleted = FALSE AND NOT EXISTS(SELECT * FROM fulltext_snap WHERE snap_id = snap.id)")) {
			cron.Do();
		}
	}

	/**
	 * The first column of the first row, or -1 for no row.
	 */
	public static long queryLong(String sql, Object... params) throws Exception {
		Connection conn = DB.getConnection();
		try {
			PreparedStatement prep = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) prep.setObject(i + 1, params[i]);
			ResultSet rs = prep.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		} finally {
			conn.rollback();
			conn.close();
		}
	}

	/**
	 * GET on the program's server: {status, Location header, body}.
	 */
	public static String[] get(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:8088" + path).openConnection();
		conn.setInstanceFollowRedirects(false);
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		String body = in == null ? "" : Utils.InputStreamToString(in, "utf-8");
		return new String[]{String.valueOf(status), conn.getHeaderField("Location"), body};
	}
}
