/*
 * A character writer that drops every whitespace character that directly follows another, so "a
 * \n\tb" reaches the wrapped writer as "a b".
 */
package com.blogspot.welritec.nripper;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Passes text on with each run of whitespace collapsed to its first character.
 */
public class WhitespaceFilterWriter extends FilterWriter {

	/**
	 * Kept across write calls, so a run of whitespace split over two calls still collapses to one
	 * character.
	 */
	private boolean inWhitespace = false;

	public WhitespaceFilterWriter(Writer out) {
		super(out);
	}

	@Override
	public void write(int c) throws IOException {
		boolean whitespace = Character.isWhitespace(c);
		if (!(whitespace && inWhitespace)) out.write(c);
		inWhitespace = whitespace;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) write(cbuf[i]);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) write(str.charAt(i));
	}
}
