package com.blogspot.welritec.nripper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * URL helpers, charset guessing, and link extraction and rewriting for HTML (parsed with jsoup)
 * and CSS. Links are absolute http or https URLs; internals are what a page needs to show itself,
 * externals its hyperlinks.
 */
public class DomUtils {

	private static final String INTERNALS = "img[src], script[src], link[href], frame[src], iframe[src]";
	private static final String EXTERNALS = "a[href], area[href]";
	// url(...) and @import "..." in CSS: group 1 is what stands before the link, group 2 the link.
	private static final Pattern CSS_LINK = Pattern.compile("(url\\(\\s*['\"]?|@import\\s+['\"])([^'\")\\s]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern CSS_CHARSET = Pattern.compile("^\\s*@charset\\s+['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*['\"]?([^'\";\\s]+)", Pattern.CASE_INSENSITIVE);

	private DomUtils() {
	}

	/**
	 * {scheme, user info, host, port, file}. A string that is no URL throws
	 * IllegalArgumentException.
	 */
	public static Object[] getSplited(String url) {
		try {
			URL u = new URL(url);
			return new Object[]{u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getFile()};
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * {the URL without its #anchor, the anchor or null}.
	 */
	public static Object[] getSplitedByAnchor(String fullUrl) {
		int index = fullUrl.indexOf('#');
		if (index < 0) return new Object[]{fullUrl, null};
		return new Object[]{fullUrl.substring(0, index), fullUrl.substring(index + 1)};
	}

	public static String getResolved(String base, String link) {
		try {
			return new URL(new URL(base), link.trim()).toExternalForm();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String guessCharset(State header, InputStream in) {
		String charset = supported(header.getFirstOr("content-type", ""));
		return charset == null ? "utf-8" : charset;
	}

	/**
	 * The header's charset, else the document's meta charset or http-equiv, else utf-8.
	 */
	public static String guessHtmlCharset(State header, InputStream in) throws IOException {
		String charset = supported(header.getFirstOr("content-type", ""));
		if (charset == null) {
			Document doc = Jsoup.parse(in, "ISO-8859-1", "");
			for (Element meta : doc.select("meta[charset], meta[http-equiv=content-type]")) {
				charset = supported(meta.hasAttr("charset") ? "charset=" + meta.attr("charset") : meta.attr("content"));
				if (charset != null) break;
			}
		}
		return charset == null ? "utf-8" : charset;
	}

	/**
	 * The header's charset, else the style sheet's @charset, else utf-8.
	 */
	public static String guessCssCharset(State header, InputStream in) throws IOException {
		String charset = supported(header.getFirstOr("content-type", ""));
		if (charset == null) {
			Matcher m = CSS_CHARSET.matcher(Utils.InputStreamToString(in, "ISO-8859-1", 1024));
			if (m.find()) charset = supported("charset=" + m.group(1));
		}
		return charset == null ? "utf-8" : charset;
	}

	private static String supported(String contentType) {
		Matcher m = CHARSET.matcher(contentType);
		try {
			if (m.find() && Charset.isSupported(m.group(1))) return m.group(1);
		} catch (Exception e) {
			// an illegal name counts as none
		}
		return null;
	}

	/**
	 * {internals, externals}
	 */
	public static Object[] extractHtmlLinks(String url, InputStream in, String charset) throws IOException, SQLException {
		Object[] ret = rewrite(null, Jsoup.parse(in, charset, url));
		return new Object[]{ret[1], ret[3]};
	}

	/**
	 * {internals}
	 */
	public static Object[] extractCssLinks(String url, InputStream in, String charset) throws IOException, SQLException {
		Set<String> internals = new LinkedHashSet<String>();
		rewriteCss(null, url, Utils.InputStreamToString(in, charset), new LinkedHashSet<String>(), internals);
		return new Object[]{internals};
	}

	/**
	 * Returns the title, or null when the page has none; writes the visible text to out when out is
	 * not null.
	 */
	public static String extractText(InputStream in, String charset, Writer out) throws IOException {
		Document doc = Jsoup.parse(in, charset, "");
		if (out != null) out.write(doc.body().text());
		Element title = doc.selectFirst("title");
		return title == null ? null : title.text();
	}

	/**
	 * {internalFound, internalNotFound, externalFound, externalNotFound}. When out is not null the
	 * page is written to it in UTF-8 with found links pointed at the archive and the others made
	 * absolute.
	 */
	public static Object[] rewriteHtmlLinks(SnapFinder sf, String url, InputStream in, String charset, OutputStream out) throws IOException, SQLException {
		Document doc = Jsoup.parse(in, charset, url);
		Object[] ret = rewrite(sf, doc);
		if (out != null) {
			// links are absolute or archive paths now, so a base would only mislead them
			doc.select("base, meta[http-equiv=content-type]").remove();
			doc.outputSettings().prettyPrint(false);
			doc.charset(Charset.forName("utf-8"));
			out.write(doc.outerHtml().getBytes("utf-8"));
			out.flush();
		}
		return ret;
	}

	/**
	 * {internalFound, internalNotFound, the rewritten css}
	 */
	public static Object[] rewriteCssLinks(SnapFinder sf, String url, String css) throws SQLException {
		Set<String> found = new LinkedHashSet<String>();
		Set<String> notFound = new LinkedHashSet<String>();
		css = rewriteCss(sf, url, css, found, notFound);
		return new Object[]{found, notFound, css};
	}

	private static Object[] rewrite(SnapFinder sf, Document doc) throws SQLException {
		Set<String> internalFound = new LinkedHashSet<String>();
		Set<String> internalNotFound = new LinkedHashSet<String>();
		Set<String> externalFound = new LinkedHashSet<String>();
		Set<String> externalNotFound = new LinkedHashSet<String>();
		for (Element e : doc.select(INTERNALS)) {
			String rel = e.attr("rel").toLowerCase();
			if (e.tagName().equals("link") && !rel.contains("stylesheet") && !rel.contains("icon")) continue;
			String attr = e.hasAttr("src") ? "src" : "href";
			String link = relink(sf, true, e.baseUri(), e.attr(attr), internalFound, internalNotFound);
			if (link != null) e.attr(attr, link);
		}
		for (Element e : doc.select(EXTERNALS)) {
			String link = relink(sf, false, e.baseUri(), e.attr("href"), externalFound, externalNotFound);
			if (link != null) e.attr("href", link);
		}
		for (Element e : doc.select("[style]")) {
			e.attr("style", rewriteCss(sf, e.baseUri(), e.attr("style"), internalFound, internalNotFound));
		}
		for (Element e : doc.select("style")) {
			for (DataNode node : e.dataNodes()) {
				node.setWholeData(rewriteCss(sf, e.baseUri(), node.getWholeData(), internalFound, internalNotFound));
			}
		}
		return new Object[]{internalFound, internalNotFound, externalFound, externalNotFound};
	}

	private static String rewriteCss(SnapFinder sf, String base, String css, Set<String> found, Set<String> notFound) throws SQLException {
		Matcher m = CSS_LINK.matcher(css);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String link = relink(sf, true, base, m.group(2), found, notFound);
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + (link == null ? m.group(2) : link)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Returns the link's archive path when sf finds it, else the absolute link; null for a link that
	 * is no http or https URL. The set gets the absolute URL without its anchor.
	 */
	private static String relink(SnapFinder sf, boolean internal, String base, String link, Set<String> found, Set<String> notFound) throws SQLException {
		String absolute;
		try {
			absolute = getResolved(base, link);
		} catch (Exception e) {
			return null;
		}
		if (!absolute.startsWith("http://") && !absolute.startsWith("https://")) return null;
		String url = (String)getSplitedByAnchor(absolute)[0];
		String archived = sf == null ? null : sf.find(absolute, internal);
		if (archived != null) {
			found.add(url);
			return archived;
		}
		notFound.add(url);
		return absolute;
	}
}
