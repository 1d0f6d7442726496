/*
 * Keeps string values under string keys in insertion order, with several values allowed per key,
 * and converts them to and from a small XML form. The XML constructors and parse fill the map
 * through add. The header constructor does the same for response fields, with names lower-cased.
 * toXML writes the entries back in the same order, so the key-less status entry also survives a
 * round trip. Readers use getFirstOr for single values and getAll for whole lists.
 */
package com.blogspot.welritec.nripper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An ordered multi-map from a key to a list of values, stored as XML:
 * &lt;state&gt;&lt;value key="k"&gt;v&lt;/value&gt;...&lt;/state&gt;. The null key (a value
 * element without a key attribute) holds the HTTP status line of a response header.
 */
public class State {

	/**
	 * LinkedHashMap keeps keys in first-insertion order, which toXML reproduces, and it accepts
	 * the null key used for the status line.
	 */
	private Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

	public State() {
	}

	/**
	 * A null xml gives an empty State.
	 */
	public State(String xml) throws UnsupportedEncodingException {
		if (xml != null) {
			// The string is turned into UTF-8 bytes because the XML parser reads a byte stream and
			// detects the encoding itself.
			parse(new ByteArrayInputStream(xml.getBytes("utf-8")));
		}
	}

	public State(InputStream xml) {
		parse(xml);
	}

	/**
	 * Takes response header fields as HttpURLConnection gives them; names are lower-cased.
	 */
	public State(Map<String, List<String>> header) {
		for (Map.Entry<String, List<String>> entry : header.entrySet()) {
			// HttpURLConnection puts the status line under the null key, so null is passed through
			// unchanged; lower-casing lets lookups such as "content-type" match whatever case the
			// server sent.
			String key = entry.getKey() == null ? null : entry.getKey().toLowerCase();
			for (String value : entry.getValue()) {
				add(key, value);
			}
		}
	}

	private void parse(InputStream in) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			// Finds value elements at any depth, in document order, so repeated keys keep their
			// sequence.
			NodeList nodes = doc.getElementsByTagName("value");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element)nodes.item(i);
				// getAttribute returns an empty string for a missing attribute, so hasAttribute is
				// what tells a status entry (null key) apart from a key of "".
				add(e.hasAttribute("key") ? e.getAttribute("key") : null, e.getTextContent());
			}
		} catch (Exception e) {
			// Any parser or configuration failure, including malformed XML, comes out as
			// IllegalArgumentException.
			throw new IllegalArgumentException("invalid state xml", e);
		}
	}

	public String getFirstOr(String key, String _default) {
		List<String> list = values.get(key);
		if (list == null || list.isEmpty()) return _default;
		return list.get(0);
	}

	public long getFirstOr(String key, long _default) {
		try {
			// A missing key gives null here, and parseLong(null) throws, so both a missing and a
			// non-numeric value such as "12x" return _default.
			return Long.parseLong(getFirstOr(key, null));
		} catch (Exception e) {
			return _default;
		}
	}

	public void set(String key, String value) {
		// Removes all earlier values first, so the key ends up holding exactly one value.
		remove(key);
		add(key, value);
	}

	public void set(String key, long value) {
		set(key, String.valueOf(value));
	}

	public void add(String key, String value) {
		List<String> list = values.get(key);
		if (list == null) {
			list = new ArrayList<String>();
			values.put(key, list);
		}
		// Duplicates are kept; adding "a" twice under one key gives a list of two.
		list.add(value);
	}

	public void remove(String key) {
		values.remove(key);
	}

	/**
	 * The entries with a non-null key, for templates.
	 */
	public Map<String, List<String>> getAll() {
		// A copy, so removing the null key does not drop the status line from this State.
		Map<String, List<String>> all = new LinkedHashMap<String, List<String>>(values);
		all.remove(null);
		return all;
	}

	public List<String> getAll(String key) {
		// Returns the live internal list, or null when the key is absent.
		return values.get(key);
	}

	public String toXML() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("state");
			doc.appendChild(root);
			for (Map.Entry<String, List<String>> entry : values.entrySet()) {
				for (String value : entry.getValue()) {
					Element e = doc.createElement("value");
					if (entry.getKey() != null) e.setAttribute("key", entry.getKey());
					e.setTextContent(value);
					root.appendChild(e);
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only the root element and its children are written, without an XML declaration.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
