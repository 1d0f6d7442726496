/*
 * Boots the application in a fixed order. It loads a bundled version.xml and a config.xml from the
 * program's directory, initializes the database and templates, adds a tray icon, optionally
 * launches a Windows thumbnail helper, starts the cron jobs on their own thread, and last runs an
 * embedded Jetty server that blocks the main thread. The parsed config lives in a static State
 * that later steps read through getConfig, so loadConfig must run before runThumbServer and
 * runServer. Any startup exception is logged and ends the process with status 1.
 */
package com.blogspot.welritec.nripper;

import com.blogspot.welritec.nripper.servlet.APIItems;
import com.blogspot.welritec.nripper.servlet.APITags;
import com.blogspot.welritec.nripper.servlet.AddPage;
import com.blogspot.welritec.nripper.servlet.BrowsePage;
import com.blogspot.welritec.nripper.servlet.BrowseSnapInfoPage;
import com.blogspot.welritec.nripper.servlet.BrowseSnapPage;
import com.blogspot.welritec.nripper.servlet.DeletePage;
import com.blogspot.welritec.nripper.servlet.EditTagPage;
import com.blogspot.welritec.nripper.servlet.FulltextSearchPage;
import com.blogspot.welritec.nripper.servlet.InfoItemPage;
import com.blogspot.welritec.nripper.servlet.InfoJobPage;
import com.blogspot.welritec.nripper.servlet.InfoSnapPage;
import com.blogspot.welritec.nripper.servlet.ListPage;
import com.blogspot.welritec.nripper.servlet.QuickPage;
import com.blogspot.welritec.nripper.servlet.StaticPage;
import com.blogspot.welritec.nripper.servlet.TagPage;
import com.blogspot.welritec.nripper.servlet.Template;
import com.blogspot.welritec.nripper.servlet.TopPage;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

import org.apache.commons.lang.SystemUtils;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.ServletHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	protected static Logger logger = LoggerFactory.getLogger(Main.class);

	/**
	 * Stays null until loadVersion runs.
	 */
	private static State _version = null;
	public static State getVersion() {
		return _version;
	}

	/**
	 * Stays null until loadConfig runs, so getConfig must not be used before startup reaches that
	 * step.
	 */
	private static State _config = null;
	public static State getConfig() {
		return _config;
	}

	/**
	 * Returns the directory that holds the running jar, with forward slashes, or "." when the
	 * class is not loaded from a jar. Example: the resource file
	 * "file:/C:/app/x.jar!/com/blogspot/welritec/nripper/Main.class" becomes "/C:/app/x.jar", then
	 * "C:/app/x.jar", then "C:/app".
	 */
	public static String getCurrent(){
		String ret = Main.class.getResource("/com/blogspot/welritec/nripper/Main.class").getFile();
		try{
			// Turns escapes such as %20 back into characters; if decoding fails, the encoded text
			// is kept.
			ret = URLDecoder.decode(ret, "utf-8");
		}
		catch(Exception e){
			// nop
		}

		// URL.getFile keeps the "file:" prefix only for a path inside a jar URL, so classes loaded
		// from a plain directory take the "." branch.
		if(ret.startsWith("file:/")){
			ret =  ret.substring("file:".length(), ret.toLowerCase().indexOf(".jar!/") + ".jar".length());
			// A Windows drive path arrives as "/C:/...", and the leading slash is dropped.
			if(ret.matches("^/[A-Z]:/.*")){
				ret =  ret.substring(1);
			}

			ret = ret.substring(0,ret.lastIndexOf("/"));

			// For a jar at a drive root, "C:/x.jar" is cut to "C:", and the slash is put back so
			// the result is "C:/".
			if(ret.matches("^[A-Z]:")){
				ret += "/";
			}

			ret = ret.replace("\\", "/");
		}
		else{
			ret = ".";
		}

		return ret;
	}

	/**
	 * runServer goes last because it joins the server thread and does not return while the server
	 * runs.
	 */
	public static void main(String[] args) {
		try {
			// load version
			loadVersion();
			// load config
			loadConfig();
			// db init
			DB.initialize();
			// template init
			Template.initialize("/templates");
			// build traytip
			registerTrayIcon();
			// thumbserver
			runThumbServer();
			// cron
			runCron();
			// server
			runServer();
		} catch (Exception e) {
			// Any failure in any step stops the whole program instead of running with part of it
			// initialized.
			logger.error(Utils.ThrowableToString(e));
			System.exit(1);
		}
	}

	/**
	 * Reads config.xml from the jar's directory, or from the working directory when not run from a
	 * jar; a missing file throws and aborts startup. Errors on close are ignored.
	 */
	private static void loadConfig() throws Exception{
		InputStream in = null;
		try{
			in = new FileInputStream(getCurrent() + "/config.xml");
			_config = new State(in);
		}
		finally{
			if(null != in){
				try{
					in.close();
				}
				catch(Exception e){
					// nop
				}
			}
		}
	}

	private static void loadVersion() throws Exception{
		InputStream in = null;
		try{
			in = Main.class.getResource("/version.xml").openStream();
			_version = new State(in);
		}
		finally{
			if(null != in){
				try{
					in.close();
				}
				catch(Exception e){
					// nop
				}
			}
		}
	}

	/**
	 * Puts an icon with a single "exit" menu item in the system tray; where no tray is available,
	 * the exception reaches main and startup ends.
	 */
	private static void registerTrayIcon() throws Exception{
		InputStream in = null;
		try{
			in = Main.class.getResource("/static/icon.png").openStream();
			Image image = ImageIO.read(in);

			TrayIcon icon = new TrayIcon(image,"nripper");
			PopupMenu menu = new PopupMenu();
			MenuItem item = new MenuItem("exit");
			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Exiting runs the registered shutdown hooks, including the one that stops the
					// thumbserver.
					System.exit(0);

				}
			});
			menu.add(item);
			icon.setPopupMenu(menu);
			SystemTray.getSystemTray().add(icon);
		}
		finally{
			if(null != in){
				try{
					in.close();
				}
				catch(Exception e){
					// nop
				}
			}
		}
	}


	/**
	 * Only acts on Windows and when config "thumb-on" is 1; it starts thumbserver.exe from the
	 * jar's directory and arranges for it to be stopped at shutdown.
	 */
	private static void runThumbServer(){
		// windowsの時だけ動く
		if(SystemUtils.IS_OS_WINDOWS){
			if(getConfig().getFirstOr("thumb-on", 0L) == 1L){
				final Process thumbserver;
				boolean _runas = false;
				Runtime rt = Runtime.getRuntime();
				{
					Process proc = null;
	
					try{
						proc = rt.exec("\"" + getCurrent() + "/thumbserver.exe\"");
					}
					catch(Exception e){
						// nop
					}
	
					// exec returned no process because it threw, so it tries once more through
					// runas and records that path in _runas.
					if(null == proc){
						try{
							_runas = true;
							proc = rt.exec("runas \"" + getCurrent() + "/thumbserver.exe\"");
						}
						catch(Exception e){
							// nop
						}
					}
					thumbserver = proc;
				}
	
				// Copied into a final local so the anonymous shutdown hook can read it.
				final boolean runas = _runas;
				if(null != thumbserver){
					logger.info("thumbserver started.");
	
					Thread hook = new Thread(){
	
						@Override
						public void run() {
							// Only a process started directly is destroyed; one started through
							// runas is left running.
							if(!runas){
								try{
									thumbserver.destroy();
								}
								catch(Exception e){
									// nop
								}
								logger.info("thumbserver closed.");
							}
							else{
								logger.debug("thumbserver running, but be ignored because started with runas.");
							}
						}
	
					};
					
					Runtime.getRuntime().addShutdownHook(hook);
	
				}
				else{
					// A thumbserver that fails to start is only logged; startup continues without
					// it.
					logger.info("thumbserver start failed.");
				}
			}
		}

	}

	/**
	 * Registers each cron job with CronManager, paired with the number it is given, and runs the
	 * manager on its own thread so main can go on to start the server.
	 */
	private static void runCron(){
		CronManager cronManager = new CronManager();
		cronManager.register(new ItemProcessCron(),5000);
		cronManager.register(new SnapProcessCron(),500);
		cronManager.register(new JobCompleteBackPropergateCron(),60000);
		cronManager.register(new ItemDeletePropergateCron(),60000);
		cronManager.register(new JobDeletePropergateCron(),60000);
		cronManager.register(new SnapDeletePropergateCron(),60000);
		cronManager.register(new FulltextSyncCron(),1000);
		cronManager.register(new FulltextDeletePropergateFromSnapCron(),60000);
		cronManager.register(new FulltextDeleteDuplicateCron(),60000);
		cronManager.register(new TagToItemDeletePropergateFromItemCron(),60000);

		Thread thread = new Thread(cronManager);
		thread.start();
	}

	private static void runServer() throws Exception{
		// The config value is a long, with 8088 when "port" is absent, and is narrowed to int for
		// the connector.
		int port = (int) Main.getConfig().getFirstOr("port", 8088L);

		Server server = new Server();

		Connector connector = new SelectChannelConnector();
		connector.setPort(port);
		server.addConnector(connector);

		ServletHandler handler = new ServletHandler();
		// "/" is the servlet default mapping, so TopPage also receives any request that no other
		// pattern here matches.
		handler.addServletWithMapping(TopPage.class, "/");
		handler.addServletWithMapping(StaticPage.class, "/static/*");
		handler.addServletWithMapping(AddPage.class, "/add");
		handler.addServletWithMapping(DeletePage.class, "/delete");
		handler.addServletWithMapping(TagPage.class, "/tags");
		handler.addServletWithMapping(InfoSnapPage.class, "/info/snap");
		handler.addServletWithMapping(InfoJobPage.class, "/info/job");
		handler.addServletWithMapping(InfoItemPage.class, "/info/item");
		handler.addServletWithMapping(EditTagPage.class, "/edit/tags");
		handler.addServletWithMapping(APITags.class, "/api/tags/*");
		handler.addServletWithMapping(APIItems.class, "/api/items/*");
		handler.addServletWithMapping(ListPage.class, "/list");
		handler.addServletWithMapping(BrowseSnapInfoPage.class, "/browse/snap_info");
		handler.addServletWithMapping(BrowseSnapPage.class, "/browse/snap");
		handler.addServletWithMapping(BrowsePage.class, "/browse");
		handler.addServletWithMapping(FulltextSearchPage.class, "/search");
		handler.addServletWithMapping(QuickPage.class, "/quick");

		server.addHandler(handler);

		server.start();
		// Blocks the main thread until the server stops.
		server.join();
	}

}
