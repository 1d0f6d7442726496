/*
 * setUp starts the server once, serves TestSite on a free local port and crawls its index page,
 * keeping the item, job and index snap ids that the tests put in URLs. Every test drives pages
 * through TestSupport.get and checks the database with queryLong. All tests share one database, so
 * checks filter by name or use fresh items to stay independent of test order. addAndCrawl returns
 * only after the crawl and the full-text sync are complete.
 */
package com.blogspot.welritec.nripper;

import static com.blogspot.welritec.nripper.TestSupport.get;
import static com.blogspot.welritec.nripper.TestSupport.queryLong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages, through the web server as Main.runServer wires it, after a crawl of the test site.
 */
public class PagesTest {

	/**
	 * Set once in setUp and read by every test; the ids belong to the crawl of /index.html.
	 */
	private static TestSite site;
	private static long itemId;
	private static long jobId;
	private static long snapId;

	@BeforeClass
	public static void setUp() throws Exception {
		TestSupport.initialize();
		TestSupport.runServer();
		site = new TestSite();
		itemId = addAndCrawl("/index.html");
		jobId = queryLong("SELECT id FROM job WHERE item_id = ?", itemId);
		snapId = snapOf(jobId, "/index.html");
	}

	private static long addAndCrawl(String path) throws Exception {
		Connection conn = DB.getConnection();
		// The fifth argument is the regular expression 127\.0\.0\.1, matching the test site's
		// address. The commit comes before crawl, which works through connections of its own.
		long id = DB.Item.add(conn, site.url(path), DB.Item.Frequency.ONCE, 1L, 100L, "127\\.0\\.0\\.1", null, null);
		conn.commit();
		conn.close();
		TestSupport.crawl();
		TestSupport.syncFulltext();
		return id;
	}

	private static long snapOf(long job, String path) throws Exception {
		// queryLong gives -1 when the job has no snap for that path, which then surfaces as a 404
		// or a wrong link in the assertions.
		return queryLong("SELECT id FROM snap WHERE job_id = ? AND url = ?", job, site.url(path));
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "utf-8");
	}

	/**
	 * The failure message carries the whole body, so a missing text can be seen in context.
	 */
	private static void assertPage(String path, String... texts) throws Exception {
		String[] response = get(path);
		assertEquals(path, "200", response[0]);
		for (String text : texts) assertTrue(path + " lacks " + text + ":\n" + response[2], response[2].contains(text));
	}

	/**
	 * endsWith accepts any scheme, host and port the server puts before the path.
	 */
	private static void assertRedirect(String path, String location) throws Exception {
		String[] response = get(path);
		assertEquals(path, "302", response[0]);
		assertTrue(response[1], response[1].endsWith(location));
	}

	@Test
	public void pagesShowTheirData() throws Exception {
		// The top page shows the version from version.xml, or "?" if it has none, and memory
		// figures.
		assertPage("/", Main.getVersion().getFirstOr("version", "?"), "max memory");
		assertPage("/add?url=" + encode(site.url("/index.html")), "value=\"Zoo Index\"", "/info/item?id=" + itemId);
		assertPage("/list", "Zoo Index", "The quick zebrafish jumps.", "/browse?id=" + snapId, "/quick?id=" + itemId);
		assertPage("/info/item?id=" + itemId, site.url("/index.html"), "/info/job?id=" + jobId);
		assertPage("/info/job?id=" + jobId, site.url("/style.css"), "/info/snap?id=" + snapId);
		assertPage("/info/snap?id=" + snapId, "200 OK", "content-type: text/html", "internal links found", site.url("/img.png"));
		assertPage("/search?ph=zebrafish", "Zoo Index", "<B>zebrafish</B>", "/browse?id=" + snapId);
		// Crawling the image alone makes an item whose snap is the image, which the list is
		// expected to show as an img pointing into the archive.
		long image = queryLong("SELECT id FROM snap WHERE job_id = (SELECT id FROM job WHERE item_id = ?)", addAndCrawl("/img.png"));
		assertPage("/list", "<img src=\"/browse/snap?id=" + image + "\"");
		assertPage("/static/icon.png", "PNG");
		assertEquals("404", get("/static/none.png")[0]);
	}

	@Test
	public void aPageThatFailsAnswersWithAnErrorStatus() throws Exception {
		// Both requests are expected to fail inside the page and come back as 500 rather than as
		// an empty result.
		assertEquals("500", get("/list?of=9999999999")[0]);
		assertEquals("500", get("/search?ph=" + encode("zebrafish AND"))[0]);
	}

	@Test
	public void archivedCopiesOpenInAFrameUnderTheirBar() throws Exception {
		// The browse page holds the bar (snap_info) and the archived copy in a frame; &amp;
		// appears because the link sits in HTML.
		assertPage("/browse?id=" + snapId, "/browse/snap_info?id=" + snapId, "/browse/snap?id=" + snapId + "&amp;frame=true");
		assertPage("/browse/snap_info?id=" + snapId, site.url("/index.html"), "/info/item?id=" + itemId);
		// Inside the archived index, the style sheet points at its archived snap, and page2 at its
		// browse page with #part kept.
		assertPage("/browse/snap?id=" + snapId + "&frame=true", "zebrafish",
				"href=\"/browse/snap?id=" + snapOf(jobId, "/style.css") + "&amp;frame=true\"",
				"href=\"/browse?id=" + snapOf(jobId, "/page2.html") + "#part\"");
		assertPage("/browse/snap?id=" + snapOf(jobId, "/style.css"), "url('/browse/snap?id=" + snapOf(jobId, "/img.png") + "')");
		// target.html was reached only through /redirect, yet it is expected as a snap of its own.
		assertPage("/browse/snap?id=" + snapOf(jobId, "/target.html"), "redirect target");
		assertPage("/browse/snap?id=" + snapOf(jobId, "/img.png"), "PNG");
		assertEquals("404", get("/browse/snap_info?id=99999")[0]);
		// missing.html answered 404 on the site, so there is no archived copy to serve.
		assertEquals("404", get("/browse/snap?id=" + snapOf(jobId, "/missing.html"))[0]);
	}

	@Test
	public void tagsAreAddedRenamedAndDeleted() throws Exception {
		// The redirect parameter picks where the browser goes after an API call; without it, the
		// tags page.
		assertRedirect("/api/tags/add?name=news&category=web", "/tags");
		assertRedirect("/api/tags/add?name=misc&category=web&redirect=/list", "/list");
		long news = queryLong("SELECT id FROM tag WHERE name = 'news'");
		long misc = queryLong("SELECT id FROM tag WHERE name = 'misc'");

		// A second tag named news is refused with 500, and the original row stays the only one.
		assertEquals("500", get("/api/tags/add?name=news&category=other")[0]);
		assertEquals(1L, queryLong("SELECT COUNT(*) FROM tag WHERE name = 'news' AND category = 'web'"));
		assertRedirect("/api/tags/update?id=" + news + "&name=press&category=web", "/tags");
		assertRedirect("/api/tags/delete?id=" + misc, "/tags");
		assertPage("/tags", "/list?tag=press", "/list?category=web");
		// -1 means no row: neither old name remains after the rename and the delete.
		assertEquals(-1L, queryLong("SELECT id FROM tag WHERE name IN ('news', 'misc')"));

		// A missing name or id gives 400; an unknown action under /api/tags gives 404.
		assertEquals("400", get("/api/tags/add?category=web")[0]);
		assertEquals("400", get("/api/tags/delete")[0]);
		assertEquals("404", get("/api/tags/merge?id=1")[0]);
	}

	@Test
	public void itemTitleCommentAndTagsAreEdited() throws Exception {
		assertRedirect("/api/tags/add?name=zoo&category=animals", "/tags");
		long zoo = queryLong("SELECT id FROM tag WHERE name = 'zoo'");

		// Title, comment and one tag are set in one request, and the redirect value keeps its ?id=
		// part.
		assertRedirect("/api/items/update?id=" + itemId + "&title=Fish&comment=wet&tag=" + zoo + "&redirect=/info/item?id=" + itemId, "/info/item?id=" + itemId);
		assertEquals(1L, queryLong("SELECT COUNT(*) FROM item WHERE id = ? AND title = 'Fish' AND comment = 'wet'", itemId));
		assertPage("/edit/tags?id=" + itemId, "value=\"Fish\"", "value=\"" + zoo + "\" checked");
		assertPage("/list?tag=zoo", "Fish", "/info/item?id=" + itemId);
		assertPage("/list?category=animals", "Fish", "/list?tag=zoo");

		assertEquals("400", get("/edit/tags")[0]);
		assertEquals("404", get("/edit/tags?id=99999")[0]);
		assertEquals("400", get("/api/items/update")[0]);
		// remove is not an action under /api/items, so it answers 404.
		assertEquals("404", get("/api/items/remove?id=" + itemId)[0]);
	}

	@Test
	public void addStoresTheItemWithItsTagsOrShowsTheFormAgain() throws Exception {
		assertRedirect("/api/tags/add?name=later&category=todo", "/tags");
		long later = queryLong("SELECT id FROM tag WHERE name = 'later'");
		long items = queryLong("SELECT COUNT(*) FROM item");

		// prompt=false stores the item at once and redirects, with maxd=0 and the tag. The item is
		// found still queued because no crawl runs here.
		assertRedirect("/add?prompt=false&url=" + encode(site.url("/page2.html")) + "&title=Two&maxd=0&tag=" + later, "/list");
		long added = queryLong("SELECT id FROM item WHERE title = 'Two' AND in_queue = TRUE");
		assertEquals(1L, queryLong("SELECT COUNT(*) FROM tag_to_item WHERE item_id = ? AND tag_id = ?", added, later));

		// An empty url with prompt=false shows the form again instead of storing, so the count
		// grew only by the item above.
		assertPage("/add?prompt=false&url=", "name=\"url\"");
		assertEquals(items + 1, queryLong("SELECT COUNT(*) FROM item"));
	}

	@Test
	public void crawlAgainMakesASecondJobAndOnlyItsFullTextStays() throws Exception {
		// A separate item for /index.html, so the shared itemId is left untouched.
		long id = addAndCrawl("/index.html");
		long firstJob = queryLong("SELECT id FROM job WHERE item_id = ?", id);

		// quick queues the item again, and the next crawl makes a second job with a higher id.
		assertRedirect("/quick?id=" + id, "/list");
		TestSupport.crawl();
		TestSupport.syncFulltext();
		long secondJob = queryLong("SELECT MAX(id) FROM job WHERE item_id = ?", id);
		assertTrue(firstJob < secondJob);

		// The duplicate cron is expected to clear full text of the older job, leaving three rows
		// with full text for the second.
		new FulltextDeleteDuplicateCron().Do();
		assertEquals(0L, queryLong("SELECT COUNT(*) FROM fulltext_snap WHERE job_id = ? AND has_fulltext = TRUE", firstJob));
		assertEquals(3L, queryLong("SELECT COUNT(*) FROM fulltext_snap WHERE job_id = ? AND has_fulltext = TRUE", secondJob));
		assertEquals("400", get("/quick")[0]);
	}

	@Test
	public void deletionReachesJobsSnapsContentFullTextAndTagLinks() throws Exception {
		long id = addAndCrawl("/index.html");
		long job = queryLong("SELECT id FROM job WHERE item_id = ?", id);
		Connection conn = DB.getConnection();
		DB.Tag.updateLinks(conn, id, Collections.singleton(DB.Tag.add(conn, "gone", "x")));
		conn.commit();
		conn.close();

		// Without prompt=false the delete page asks first and offers the confirming link.
		assertPage("/delete?delete=item&id=" + id + "&redirect=/list", "prompt=false");
		assertRedirect("/delete?delete=item&id=" + id + "&prompt=false&redirect=/list", "/list");
		// A redirect to another host (//example.com/) is not followed: Location ends at the
		// server's own root on port 8088.
		assertRedirect("/delete?delete=item&id=" + id + "&prompt=false&redirect=//example.com/", "8088/");
		assertEquals("404", get("/info/item?id=" + id)[0]);

		// The five crons run once each, in the order item, job, snap, full text, tag links. After
		// that the job is marked deleted and its snaps keep no content or header.
		new ItemDeletePropergateCron().Do();
		new JobDeletePropergateCron().Do();
		new SnapDeletePropergateCron().Do();
		new FulltextDeletePropergateFromSnapCron().Do();
		new TagToItemDeletePropergateFromItemCron().Do();
		assertEquals(1L, queryLong("SELECT COUNT(*) FROM job WHERE id = ? AND is_deleted = TRUE", job));
		assertEquals(0L, queryLong("SELECT COUNT(*) FROM snap WHERE job_id = ? AND (is_deleted = FALSE OR content IS NOT NULL OR header IS NOT NULL)", job));
		assertEquals(0L, queryLong("SELECT COUNT(*) FROM fulltext_snap WHERE job_id = ? AND has_fulltext = TRUE", job));
		assertEquals(0L, queryLong("SELECT COUNT(*) FROM tag_to_item WHERE item_id = ?", id));
		assertFalse(get("/list")[2].contains("/info/item?id=" + id + "\""));

		// Only items can be deleted this way: a tag target and a missing id both give 400.
		assertEquals("400", get("/delete?delete=tag&id=1")[0]);
		assertEquals("400", get("/delete?delete=item")[0]);
	}
}
