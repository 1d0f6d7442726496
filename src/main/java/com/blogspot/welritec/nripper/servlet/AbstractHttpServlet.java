package com.blogspot.welritec.nripper.servlet;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractHttpServlet extends HttpServlet {
	protected static boolean isLocalPath(String s) {
		return s.startsWith("/") && !s.startsWith("//") && !s.startsWith("/\\");
	}
	
	/**
	 * Redirects to redirect when it is a local path, else to _default.
	 */
	protected static void sendLocalRedirect(HttpServletResponse response, String redirect, String _default) throws IOException {
		response.sendRedirect(isLocalPath(redirect) ? redirect : _default);
	}
	
	/**
	 * A tag is marked selected when its id equals the id of one of the item's links. equals() is
	 * used, so both ids must be the same boxed type.
	 */
	protected static void markSelected(List<Map> allTags, List<Map> links) {
		for (Map tag : allTags) {
			tag.put("selected", false);
			for (Map selected : links) {
				if (tag.get("id").equals(selected.get("id"))) {
					tag.put("selected", true);
					break;
				}
			}
		}
	}
	
	/**
	 * The values that parse as longs, e.g. the tag ids of a form; null gives an empty set.
	 */
	public Set<Long> getLongs(String[] values) {
		Set<Long> longs = new HashSet<Long>();
		if (values != null) for (int i = 0; i < values.length; i++) {
			try {
				longs.add(Long.parseLong(values[i]));
			} catch (Exception e) {}
		}
		return longs;
	}
	
	public Long getLongOr(String s, Long _default) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return _default;
		}
	}
	
	public String getStringOr(String s, String _default) {
		if (s == null || s.equals("")) return _default;
		return s;
	}
}
