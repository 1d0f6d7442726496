/*
 * Checks that State survives its XML form, and how getFirstOr chooses between a stored value and
 * the default.
 */
package com.blogspot.welritec.nripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class StateTest {

	@Test
	public void xmlRoundTripKeepsRepeatedKeysAndTheNullKey() throws Exception {
		State state = new State();
		state.add(null, "HTTP/1.1 200 OK");
		state.add("log", "first <line> & more");
		state.add("log", "second");
		state.set("depth", 2L);

		// The null key carries a status line: after the round trip getFirstOr(null, ...) still
		// gives it, yet getAll() lists no null key, only log and depth.
		State copy = new State(state.toXML());

		assertEquals(Arrays.asList("first <line> & more", "second"), copy.getAll("log"));
		assertEquals("HTTP/1.1 200 OK", copy.getFirstOr(null, "-"));
		assertEquals(2L, copy.getFirstOr("depth", -1L));
		assertFalse(copy.getAll().containsKey(null));
		assertEquals(2, copy.getAll().size());
	}

	@Test
	public void getFirstOrGivesTheDefaultForMissingAndUnparsableValues() throws Exception {
		State state = new State("<state><value key=\"port\">eighty</value></state>");
		// A value that cannot be read as a long gives the long default, though it still comes back
		// as a String.
		assertEquals(8088L, state.getFirstOr("port", 8088L));
		assertEquals(5L, state.getFirstOr("missing", 5L));
		assertEquals("none", state.getFirstOr("missing", "none"));
		assertEquals("eighty", state.getFirstOr("port", "none"));
	}
}
