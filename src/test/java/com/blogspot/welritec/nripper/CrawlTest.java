/*
 * Integration tests that crawl a local test site and then check the snap rows left in the
 * database. Each test adds one item through crawl, runs the crawler and gets back the job id. The
 * assertions count snap rows by URL and state. The first test also checks the full-text index of
 * the stored index page. All tests share one site and one test environment, both set up once.
 */
package com.blogspot.welritec.nripper;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class CrawlTest {

	/**
	 * Created once for every test in the class, so all crawls hit the same running site.
	 */
	private static TestSite site;

	@BeforeClass
	public static void setUp() throws Exception {
		TestSupport.initialize();
		site = new TestSite();
	}

	/**
	 * Adds the site's page as the program does and crawls it; returns the job id.
	 */
	private static long crawl(long maxDepth, long maxSnap) throws Exception {
		Connection conn = DB.getConnection();
		long itemId = DB.Item.add(conn, site.url("/index.html"), DB.Item.Frequency.ONCE, maxDepth, maxSnap, "127\\.0\\.0\\.1", null, null);
		conn.commit();
		conn.close();
		// Runs the crawl after the item is committed, so the crawler can see it.
		TestSupport.crawl();
		// Assumes the item produced exactly one job, whose id is returned.
		return TestSupport.queryLong("SELECT id FROM job WHERE item_id = ?", itemId);
	}

	private static long succeeded(long jobId, String path) throws Exception {
		// Counts only snaps of the URL that are both completed and succeeded, so a failed fetch
		// counts 0.
		return TestSupport.queryLong("SELECT COUNT(*) FROM snap WHERE job_id = ? AND url = ? AND is_completed = TRUE AND is_succeed = TRUE", jobId, site.url(path));
	}

	@Test
	public void crawlsPagesResourcesLinksAndRedirects() throws Exception {
		long jobId = crawl(1, 100);

		assertEquals(1L, TestSupport.queryLong("SELECT COUNT(*) FROM job WHERE id = ? AND is_completed = TRUE", jobId));
		// With depth 1 the crawl covers the index page, its stylesheet and image, the linked page,
		// and the redirect with its target.
		for (String path : new String[]{"/index.html", "/style.css", "/img.png", "/page2.html", "/redirect", "/target.html"}) {
			assertEquals(path, 1L, succeeded(jobId, path));
		}
		// The missing page still gets a snap that is completed but not succeeded.
		assertEquals(1L, TestSupport.queryLong("SELECT COUNT(*) FROM snap WHERE job_id = ? AND url = ? AND is_completed = TRUE AND is_succeed = FALSE", jobId, site.url("/missing.html")));
		// Seven snaps: the six succeeded URLs above plus the failed one.
		assertEquals(7L, TestSupport.queryLong("SELECT COUNT(*) FROM snap WHERE job_id = ?", jobId));

		// full-text indexing of the stored page
		TestSupport.syncFulltext();
		Connection conn = DB.getConnection();
		try {
			PreparedStatement prep = conn.prepareStatement("SELECT title, fulltext FROM fulltext_snap WHERE snap_id = (SELECT id FROM snap WHERE job_id = ? AND url = ?)");
			prep.setLong(1, jobId);
			prep.setString(2, site.url("/index.html"));
			ResultSet rs = prep.executeQuery();
			rs.next();
			assertEquals("Zoo Index", rs.getString(1));
			// The stored full text is the page's visible text, title not included.
			assertEquals("Welcome The quick zebrafish jumps. second moved missing", rs.getString(2));
		} finally {
			conn.close();
		}
		// The full-text search for "zebrafish" must return the index page's snap, matched by the
		// search result's key.
		assertEquals(1L, TestSupport.queryLong("SELECT COUNT(*) FROM FTL_SEARCH_DATA(?, 0, 0) FTL INNER JOIN snap WHERE FTL.TABLE = 'FULLTEXT_SNAP' AND snap.id = FTL.KEYS[0] AND snap.job_id = ? AND snap.url = ?", "zebrafish", jobId, site.url("/index.html")));
	}

	@Test
	public void depthZeroFetchesResourcesButNoLinks() throws Exception {
		long jobId = crawl(0, 100);

		assertEquals(1L, succeeded(jobId, "/style.css"));
		assertEquals(1L, succeeded(jobId, "/img.png"));
		// At depth 0, linked pages get no snap at all, while the page's own resources are still
		// fetched.
		assertEquals(0L, TestSupport.queryLong("SELECT COUNT(*) FROM snap WHERE job_id = ? AND url = ?", jobId, site.url("/page2.html")));
	}

	@Test
	public void snapLimitStopsAddingSnaps() throws Exception {
		long jobId = crawl(1, 1);

		// A snap limit of 1 leaves just the start page, so none of its resources or links are
		// added.
		assertEquals(1L, TestSupport.queryLong("SELECT COUNT(*) FROM snap WHERE job_id = ?", jobId));
		assertEquals(1L, succeeded(jobId, "/index.html"));
	}
}
