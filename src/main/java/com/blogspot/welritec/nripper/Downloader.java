/*
 * Fetches one URL with an HTTP GET, meant to run on its own thread, and records the status header,
 * the body size and the elapsed time. run writes every field, and the caller polls isCompleted
 * before reading them. A body is copied to a temporary file only when the status is below 400. The
 * caller then opens that file through getContentStream as often as it needs. A 3xx response is
 * stored like any other success, with its redirect target left in the header map.
 */
package com.blogspot.welritec.nripper;

import com.devx.io.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One HTTP GET. Redirects are not followed here: the caller reads the Location header. The body
 * is kept in a temporary file, so it can be read any number of times.
 */
public class Downloader implements Runnable {

	protected static Logger logger = LoggerFactory.getLogger(Downloader.class);

	private final String url;
	/**
	 * Volatile, and written last in the finally block, so a thread that reads true here also sees
	 * the header, size and elapsed time written before it.
	 */
	private volatile boolean completed = false;
	private volatile boolean failed = false;
	private Map<String, List<String>> header = null;
	private File content = null;
	private long size = 0;
	/**
	 * Counts from the start of run, so it covers connecting and waiting for the response as well
	 * as reading the body.
	 */
	private long erapsedTime = 0;

	public Downloader(String url) {
		this.url = url;
	}

	public void run() {
		long start = System.currentTimeMillis();
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			// Without this, HttpURLConnection would follow a same-protocol redirect on its own and
			// report only the final response.
			conn.setInstanceFollowRedirects(false);
			int status = conn.getResponseCode();
			header = conn.getHeaderFields();
			// On 400 or above no temporary file is created, so content stays null while header
			// still holds the response fields.
			if (status >= 400) {
				failed = true;
				return;
			}
			content = TempFileManager.createTempFile("download", null);
			in = conn.getInputStream();
			out = new FileOutputStream(content);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				// Counts bytes actually written to the file; getTrafficRate divides this value.
				size += len;
			}
		} catch (Exception e) {
			logger.debug("download error: " + url + " " + e);
			failed = true;
		} finally {
			if (in != null) try { in.close(); } catch (Exception e) {}
			if (out != null) try { out.close(); } catch (Exception e) {}
			if (conn != null) conn.disconnect();
			// The finally block also runs on the early return for a 4xx or 5xx status and after an
			// exception, so completed ends up true on each path out of run.
			erapsedTime = System.currentTimeMillis() - start;
			completed = true;
		}
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isFailed() {
		return failed;
	}

	public long getErapsedTime() {
		return erapsedTime;
	}

	/**
	 * kb/s
	 */
	public double getTrafficRate() {
		// Example: 2048 bytes in 500 ms gives 2.0 / 0.5 = 4.0 kb/s; an elapsed time of 0 ms is
		// treated as 1 ms so the division never uses zero.
		return (size / 1024.0) / (Math.max(erapsedTime, 1) / 1000.0);
	}

	public long getSize() {
		return size;
	}

	public Map<String, List<String>> getHeader() {
		return header;
	}

	/**
	 * A new stream over the whole body on every call.
	 */
	public InputStream getContentStream() throws IOException {
		return new FileInputStream(content);
	}
}
