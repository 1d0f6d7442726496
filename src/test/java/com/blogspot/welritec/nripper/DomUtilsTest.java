/*
 * Exercises DomUtils' link extraction, charset guessing, text extraction and link rewriting on
 * fixed input, fed through in() as ISO-8859-1 bytes. PAGE carries every kind of reference the code
 * is expected to handle. The rewrite test first stores snaps in a fresh database, so that
 * SnapFinder maps some URLs into the archive while others stay absolute.
 */
package com.blogspot.welritec.nripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DomUtilsTest {

	private static final String PAGE = "<html><head><base href='http://example.com/dir/'>"
			+ "<link rel='stylesheet' href='a.css'><link rel='icon' href='/fav.ico'><link rel='alternate' href='feed.xml'>"
			+ "<script src='s.js'></script><style>@import 'imp.css'; p { background: url(bg.png) }</style></head>"
			+ "<body style=\"background:url('body.png')\"><img src='i.png#x'><iframe src='f.html'></iframe>"
			+ "<a href='next.html#sec'>n</a><area href='https://other.org/'><a href='mailto:a@b.c'>m</a>"
			+ "<a href='javascript:void(0)'>j</a></body></html>";

	private static InputStream in(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
	}

	private static Set<String> set(String... urls) {
		return new HashSet<String>(Arrays.asList(urls));
	}

	private static State header(String contentType) {
		State header = new State();
		header.set("content-type", contentType);
		return header;
	}

	@Test
	public void linksAreSplitIntoInternalsAndExternalsAgainstTheBase() throws Exception {
		Object[] ret = DomUtils.extractHtmlLinks("http://example.com/page.html", in(PAGE), "utf-8");
		String d = "http://example.com/dir/";
		// Index 0 holds what the page loads: style sheets, icon, script, @import and url() in
		// style, images and frames. Index 1 holds the a and area links, and the alternate feed
		// link is in neither.
		assertEquals(set(d + "a.css", "http://example.com/fav.ico", d + "s.js", d + "imp.css", d + "bg.png",
				d + "body.png", d + "i.png", d + "f.html"), ret[0]);
		assertEquals(set(d + "next.html", "https://other.org/"), ret[1]);

		// url() in a sheet resolves against the sheet's own URL, so ../img/d.png climbs out of
		// css/, and the data: URL is left out.
		ret = DomUtils.extractCssLinks("http://example.com/css/a.css",
				in("@import url(\"b.css\"); @import 'c.css'; x{background:url(../img/d.png)} y{background:url(data:image/png;base64,AAAA)}"), "utf-8");
		assertEquals(set("http://example.com/css/b.css", "http://example.com/css/c.css", "http://example.com/img/d.png"), ret[0]);
	}

	@Test
	public void charsetComesFromTheHeaderThenTheDocumentThenUtf8() throws Exception {
		// Precedence: a charset in the content-type header beats the document's meta. Without one,
		// meta charset or the http-equiv content is used, and an unknown charset name falls back
		// to utf-8.
		assertEquals("Shift_JIS", DomUtils.guessHtmlCharset(header("text/html; charset=Shift_JIS"), in("<meta charset='EUC-JP'>")));
		assertEquals("EUC-JP", DomUtils.guessHtmlCharset(header("text/html"), in("<meta charset='EUC-JP'>")));
		assertEquals("windows-1252", DomUtils.guessHtmlCharset(header("text/html"),
				in("<meta http-equiv='Content-Type' content='text/html; charset=windows-1252'>")));
		assertEquals("utf-8", DomUtils.guessHtmlCharset(header("text/html"), in("<meta charset='no-such-charset'>")));
		// For CSS the @charset rule counts unless the header names a charset; with an empty State
		// and empty input, guessCharset gives utf-8.
		assertEquals("ISO-8859-1", DomUtils.guessCssCharset(header("text/css"), in("@charset \"ISO-8859-1\"; a{}")));
		assertEquals("UTF-16", DomUtils.guessCssCharset(header("text/css; charset=UTF-16"), in("@charset \"ISO-8859-1\";")));
		assertEquals("utf-8", DomUtils.guessCharset(new State(), in("")));
	}

	@Test
	public void textAndTitleAreExtracted() throws Exception {
		StringWriter text = new StringWriter();
		// extractText returns the title and writes the body text, without script contents, to the
		// writer; with no title it returns null, and a null writer is accepted.
		assertEquals("T", DomUtils.extractText(in("<html><head><title>T</title></head><body><p>Hello <b>world</b></p><script>var x;</script></body></html>"), "utf-8", text));
		assertEquals("Hello world", text.toString());
		assertNull(DomUtils.extractText(in("<p>no title</p>"), "utf-8", null));
	}

	@Test
	public void foundLinksPointAtTheArchiveAndOthersAreMadeAbsolute() throws Exception {
		TestSupport.initialize();
		Connection conn = DB.getConnection();
		long itemId = DB.Item.add(conn, "http://example.com/page.html", null, null, null, "", null, null);
		long jobId = DB.Job.add(conn, itemId, new State());
		long cssId = archive(conn, jobId, "http://example.com/dir/a.css", true);
		long nextId = archive(conn, jobId, "http://example.com/dir/next.html", true);
		archive(conn, jobId, "http://example.com/dir/i.png", false);
		conn.commit();
		try {
			// The first two strings wrap archived resources (snap view in a frame), the next two
			// wrap archived pages (browse view).
			SnapFinder sf = new SnapFinder(conn, jobId, "/browse/snap?id=", "&frame=true", "/browse?id=", "");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Object[] ret = DomUtils.rewriteHtmlLinks(sf, "http://example.com/page.html", in(PAGE), "utf-8", out);
			String html = out.toString("utf-8");

			// ret[0] holds resources found in the archive and ret[1] resources not found, which
			// includes the failed image. ret[2] holds pages found and ret[3] pages not found.
			// Found links point into the archive with the page fragment kept, other links become
			// absolute, the output declares UTF-8, and the base element is removed.
			assertEquals(set("http://example.com/dir/a.css"), ret[0]);
			assertTrue(((Set)ret[1]).contains("http://example.com/dir/i.png"));
			assertEquals(set("http://example.com/dir/next.html"), ret[2]);
			assertEquals(set("https://other.org/"), ret[3]);
			assertTrue(html, html.contains("href=\"/browse/snap?id=" + cssId + "&amp;frame=true\""));
			assertTrue(html, html.contains("href=\"/browse?id=" + nextId + "#sec\""));
			assertTrue(html, html.contains("src=\"http://example.com/dir/i.png#x\""));
			assertTrue(html, html.contains("url(http://example.com/dir/bg.png)"));
			assertTrue(html, html.contains("charset=\"UTF-8\""));
			assertFalse(html, html.contains("<base"));

			// rewriteCssLinks takes a string and returns the rewritten text in ret[2]; quotes in
			// url() are kept and & stays unescaped, unlike in the HTML attributes above.
			ret = DomUtils.rewriteCssLinks(sf, "http://example.com/dir/x.css", "a{background:url(a.css)} b{background:url('i.png')}");
			assertEquals(set("http://example.com/dir/a.css"), ret[0]);
			assertEquals(set("http://example.com/dir/i.png"), ret[1]);
			assertEquals("a{background:url(/browse/snap?id=" + cssId + "&frame=true)} b{background:url('http://example.com/dir/i.png')}", ret[2]);
		} finally {
			conn.close();
		}
	}

	private static long archive(Connection conn, long jobId, String url, boolean succeeded) throws Exception {
		long snapId = DB.Snap.add(conn, jobId, url, new State());
		// With a null header the snap is not counted as found, as the i.png assertions expect; the
		// content is empty with length 0.
		DB.Snap.setResponseData(conn, snapId, new State(), succeeded ? header("text/css") : null, new ByteArrayInputStream(new byte[0]), 0);
		return snapId;
	}
}
