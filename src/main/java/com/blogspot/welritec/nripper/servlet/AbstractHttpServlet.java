package com.blogspot.welritec.nripper.servlet;

import javax.servlet.http.HttpServlet;

public abstract class AbstractHttpServlet extends HttpServlet {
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
