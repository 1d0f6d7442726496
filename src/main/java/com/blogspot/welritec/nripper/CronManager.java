/*
 * Runs registered ICron jobs on fixed intervals from one thread. register appends a job, its
 * interval in milliseconds and a start time to three parallel lists at matching indexes. run polls
 * those lists every 100 ms and calls Do on each job whose interval has elapsed.
 */
package com.blogspot.welritec.nripper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CronManager implements Runnable {
	
	protected static Logger logger = LoggerFactory.getLogger(CronManager.class);
	
	/**
	 * crons, intervals and lastStarts describe the same job at each index i, so they must grow
	 * together, as register does.
	 */
	List<ICron> crons = new ArrayList<ICron>();
	List<Long> intervals = new ArrayList<Long>();
	List<Date> lastStarts = new ArrayList<Date>();
	
	public CronManager () {
	}
	
	public synchronized void register (ICron cron, long interval) {
		// interval: milli second
		logger.debug("cron instance registered: " + cron.toString());
		crons.add(cron);
		intervals.add(interval);
		lastStarts.add(new Date());
	}

	public void run () {
		while (true) {
			try {
				for (int i=0;i<crons.size();i++) {
					Date now = new Date();
					Date next = new Date(lastStarts.get(i).getTime() + intervals.get(i));
					// For a 60000 ms interval registered at time t, the job first runs on the
					// first poll after t+60000, because next must be strictly before now.
					if (next.before(now)) {
						logger.debug("starting: " + crons.get(i).getClass());
						// The start is recorded before Do, so a job that throws still waits its
						// full interval; that exception also ends the current pass, and later jobs
						// wait for the next poll.
						lastStarts.set(i, now);
						crons.get(i).Do();
					}
				}
			} catch (Exception e) {
				logger.error(Utils.ThrowableToString(e));
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
