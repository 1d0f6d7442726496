/*
 * Static helpers that turn a throwable's stack trace, or a stream decoded with a named charset,
 * into a String.
 */
package com.blogspot.welritec.nripper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

public class Utils {

	private Utils() {
	}

	public static String ThrowableToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String InputStreamToString(InputStream in, String charset) throws IOException {
		return InputStreamToString(in, charset, Integer.MAX_VALUE);
	}

	/**
	 * Reads at most max characters.
	 */
	public static String InputStreamToString(InputStream in, String charset, int max) throws IOException {
		Reader reader = new InputStreamReader(in, charset);
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int size;
		// Each read asks for at most the room left below max, so the result never exceeds max;
		// with max 1024, a single read asks for min(4096, 1024) = 1024 chars. The stream is left
		// open.
		while (sb.length() < max && (size = reader.read(buf, 0, Math.min(buf.length, max - sb.length()))) != -1) {
			sb.append(buf, 0, size);
		}
		return sb.toString();
	}
}
