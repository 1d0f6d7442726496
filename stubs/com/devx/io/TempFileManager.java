/*
 * Stand-in for the outside class com.devx.io.TempFileManager, which no package registry serves.
 * It holds only the member this project calls.
 */
package com.devx.io;

import java.io.File;
import java.io.IOException;

public class TempFileManager {

	private TempFileManager() {
	}

	/**
	 * Returns a new, empty temporary file that is deleted when the JVM exits.
	 */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		File file = File.createTempFile(prefix, suffix);
		file.deleteOnExit();
		return file;
	}
}
