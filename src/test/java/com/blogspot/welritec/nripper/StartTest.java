package com.blogspot.welritec.nripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/**
 * Starts the program as the README does, on the desktop that DISPLAY names (.ci/run gives one with
 * Xvfb, trayer and xdotool): its web server and crons work, and the tray icon's "exit" ends it.
 */
public class StartTest {

	@Test
	public void startsServesCrawlsAndEndsFromTheTrayIcon() throws Exception {
		Assume.assumeTrue("needs a desktop with a system tray", System.getenv("DISPLAY") != null);
		TestSite site = new TestSite();
		File home = new File("target/home/start-" + System.nanoTime());
		Process program = new ProcessBuilder("java", "-Duser.home=" + home.getAbsolutePath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				Main.class.getName()).redirectErrorStream(true).redirectOutput(new File("target/start.log")).start();
		try {
			String[] top = null;
			for (int i = 0; i < 300 && top == null; i++) {
				try {
					top = TestSupport.get("/");
				} catch (Exception e) {
					assertTrue("the program ended, see target/start.log", program.isAlive());
					Thread.sleep(100);
				}
			}
			assertEquals("200", top[0]);
			assertTrue(top[2].contains("max memory"));

			TestSupport.get("/add?prompt=false&url=" + URLEncoder.encode(site.url("/index.html"), "utf-8"));
			long end = System.currentTimeMillis() + 60000;
			while (!TestSupport.get("/list")[2].contains("zebrafish")) {
				if (end < System.currentTimeMillis()) fail("the crons did not crawl and index the page");
				Thread.sleep(500);
			}

			// A click can miss a menu that is not drawn yet, so both clicks repeat until the program ends.
			end = System.currentTimeMillis() + 60000;
			do {
				if (end < System.currentTimeMillis()) fail("exit did not end the program");
				click("JavaEmbeddedFrame", "3");
				click("sun-awt-X11-XPopupMenuPeer", "1");
			} while (!program.waitFor(5, TimeUnit.SECONDS));
			assertEquals(0, program.exitValue());
		} finally {
			program.destroyForcibly();
		}
	}

	/**
	 * Clicks the middle of the first visible window with that name, if one shows within 20 seconds.
	 */
	private static void click(String name, String button) throws Exception {
		String window = xdotool("search", "--sync", "--onlyvisible", "--name", name).split("\n")[0];
		if (!window.matches("\\d+")) return;
		String[] geometry = xdotool("getwindowgeometry", window)
				.replaceAll("(?s).*Position: (\\d+),(\\d+).*Geometry: (\\d+)x(\\d+).*", "$1 $2 $3 $4").split(" ");
		xdotool("mousemove", String.valueOf(Integer.parseInt(geometry[0]) + Integer.parseInt(geometry[2]) / 2),
				String.valueOf(Integer.parseInt(geometry[1]) + Integer.parseInt(geometry[3]) / 2), "click", button);
	}

	private static String xdotool(String... args) throws Exception {
		String[] command = new String[args.length + 3];
		command[0] = "timeout";
		command[1] = "20";
		command[2] = "xdotool";
		System.arraycopy(args, 0, command, 3, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = Utils.InputStreamToString(process.getInputStream(), "utf-8");
		process.waitFor();
		return out;
	}
}
