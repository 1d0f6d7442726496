/*
 * Crawls snaps in two cooperating threads that share the map data, keyed by URL. Do, called by the
 * cron, picks one active snap from the database while fewer than four downloads run, stores
 * {snapId, jobId, state, downloader} under its URL, and starts the Downloader on a new thread. The
 * SnapProcess thread, started by the constructor, polls every 100 ms for a finished download. It
 * saves the response, queues new snaps from a Location header and from HTML or CSS links, commits,
 * and only then removes the entry.
 */
package com.blogspot.welritec.nripper;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapProcessCron implements ICron{

	protected static Logger logger = LoggerFactory.getLogger(SnapProcessCron.class);

	/**
	 * Do starts no new download while this many entries are in data.
	 */
	private final int MAX_JOBS = 4;
	private final int MAX_HOSTS =1;

	/**
	 * Written by the cron thread in Do and read and pruned by the SnapProcess thread;
	 * ConcurrentHashMap lets both iterate and change it at the same time.
	 */
	private Map<String,Object[]> data = new ConcurrentHashMap<String,Object[]>();

	/**
	 * Each instance starts its own endless SnapProcess loop.
	 */
	public SnapProcessCron(){
		Thread thread = new Thread(new SnapProcess());
		thread.start();
	}

	private class SnapProcess implements Runnable{

		protected Logger logger = LoggerFactory.getLogger(SnapProcess.class);

		public void run() {
			while(true){
				{
					String dlUrls = "downloading " + data.size() + "items : ";
					Iterator<String> itr = data.keySet().iterator();
					while(itr.hasNext()){
						dlUrls += "[" + itr.next() + "]";
					}
					logger.debug(dlUrls);
				}

				int count = 0;

				try{
					// Only the first completed entry is handled per pass because of the break at
					// the end of the loop body, so count is 0 or 1.
					Iterator<String> itr = data.keySet().iterator();
					while(itr.hasNext()){
						String key = itr.next();
						Object[] obj = data.get(key);
						long snapId = (Long)obj[0];
						long jobId = (Long)obj[1];
						State state = (State)obj[2];
						Downloader dl = (Downloader)obj[3];

						// Downloads still running are skipped and looked at again on a later pass.
						if(!dl.isCompleted()) continue;

						count++;

						Connection conn = null;
						// データがあった
						try{
							// プロセス開始
							conn = DB.getConnection();
							// Serializable isolation for the store and the snap inserts that
							// follow in this transaction.
							conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

							if(dl.isFailed()){// 失敗

								logger.info("download failed: " + key);
								logger.debug("erapsed: " + dl.getErapsedTime() + "ms");
								logger.debug("traffic rate: " + dl.getTrafficRate() + "kb/s");
								state.add("log", "download failed: " + key);
								state.add("log", "erapsed: " + dl.getErapsedTime() + "ms");
								state.add("log", "traffic rate: " + dl.getTrafficRate() + "kb/s");

								// ステータスだけを記録
								DB.Snap.setResponseData(conn
										,snapId
										,state
										,null
										,null
										,0);
							}
							else{
								// Size reported by the downloader, stored with the response stream
								// below.
								long contentSize = dl.getSize();

								logger.info("download success: " + key);
								logger.debug("erapsed: " + dl.getErapsedTime() + "ms");
								logger.debug("content size: " + contentSize + "bytes");
								logger.debug("traffic rate: " + dl.getTrafficRate() + "kb/s");
								state.add("log", "download success: " + key);
								state.add("log", "erapsed: " + dl.getErapsedTime() + "ms");
								state.add("log", "content size: " + contentSize + "bytes");
								state.add("log", "traffic rate: " + dl.getTrafficRate() + "kb/s");

								// エンコード情報などを取得
								State header = new State(dl.getHeader());

								// データを保存
								{
									InputStream in = null;
									try{
										in = dl.getContentStream();

										// レスポンスデータを保存
										DB.Snap.setResponseData(conn,snapId,state,header,in,contentSize);
									}
									finally{
										if(in != null){
											try{in.close();}catch(Exception e){};
										}
									}
								}

								// リンクを解析して配下のスナップを追加する
								try{
									// A missing "max_snap" yields -1 and is reported as an error
									// below. Example: max_snap 100 with 100 snaps already in the
									// job stops all link adding here, but the saved response is
									// still committed.
									long MAX_SNAP = state.getFirstOr("max_snap", -1);
									long snapCount = DB.Job.getSnapCount(conn,jobId);

									if(MAX_SNAP < 0){
										throw new Exception("max_snap not found");
									}
									if(MAX_SNAP <= snapCount){
										throw new Exception("Over Quota");
									}
									{
										String contentType = header.getFirstOr("content-type", "");
										String responseLocation = header.getFirstOr("location", null);

										// Location ヘッダがあれば同じdepthで登録する
										if(null != responseLocation){
											// The redirect target is resolved against the page URL
											// and added at the same depth; only "url" differs in
											// the copied state.
											responseLocation = DomUtils.getResolved(key,responseLocation);
											logger.debug("Location: " + responseLocation);
											try{
												State stat = new State(state.toXML());
												stat.set("url", responseLocation);
												// 追加
												DB.Snap.add(conn,jobId,responseLocation,stat);
												logger.debug("added");
											}
											catch(Exception e){
												// Any exception from DB.Snap.add is treated as the
												// URL already being present.
												logger.debug("already exists");
											}
										}

										// Matches any content type containing "htm", such as
										// text/html or application/xhtml+xml.
										if(contentType.indexOf("htm") != -1){
											InputStream contentIn = null;
											try{
												contentIn = dl.getContentStream();

												// Guessing the charset consumes the stream, so it is
												// closed and a fresh stream is taken from the
												// downloader for link extraction.
												String charset = DomUtils.guessHtmlCharset(header, contentIn);
												try{
													contentIn.close();
												}
												catch(Exception e){
													// nop
												}
												contentIn = dl.getContentStream();

												Object[] ret = DomUtils.extractHtmlLinks(key,contentIn,charset);
												// extractHtmlLinks returns internal links in slot 0
												// and external links in slot 1.
												Set<String> internals = (Set<String>)ret[0];
												Set<String> externals = (Set<String>)ret[1];
		
												// 現在のdepthと最大depthを取得
												long depth = state.getFirstOr("depth", -1);
												long MAX_DEPTH = state.getFirstOr("max_depth", -1);
		
												if(depth < 0 ){
													throw new Exception("depth not found");
												}
												if(MAX_DEPTH < 0 ){
													throw new Exception("max_depth not found");
												}

												if(MAX_DEPTH < depth){
													throw new Exception("depth is greater than max_depth");
												}
												
												int newInternalCount = 0;
												int newExternalCount = 0;
												// Internal links are added at the current depth,
												// with no regex check and no depth limit.
												for(String s : internals){
													logger.debug("internal: " + s);
													try{
														State stat = new State(state.toXML());
														stat.set("url", s);
														// 追加
														DB.Snap.add(conn,jobId,s,stat);
														newInternalCount++;
														logger.debug("added");
													}
													catch(Exception e){
														logger.debug("already exists");
													}
												}
												logger.debug(newInternalCount + " internals added");

												// depthが最大に達していないときだけexternalを追加する
												if(depth < MAX_DEPTH){
													// urlルールを取得
													String urlRegex = state.getFirstOr("regex", "");
													logger.debug("regex: /" + urlRegex + "/");
													Pattern urlPattern = null;
													try{
														urlPattern = Pattern.compile(urlRegex);
													}
													catch(Exception e){
														// An invalid regex leaves urlPattern null, so every
														// external link is logged as not matching.
														logger.error("invalid regex: " + e);
													}
	
													for(String s : externals){
														logger.debug("external: " + s);
														// ルールに合致するものだけ追加
														if(urlPattern != null && 
																urlPattern.matcher(s).find()){
															try{
																State stat = new State(state.toXML());
																stat.set("depth", depth + 1);
																stat.set("url", s);
																// 追加
																DB.Snap.add(conn,jobId,s,stat);
																newExternalCount++;
																logger.debug("added");
															}
															catch(Exception e){
																logger.debug("already exists");
															}
														}
														else{
															// 合致しない
															logger.debug("not match");
														}
													}
													logger.debug(newExternalCount + " externals added");
												}
											}
											finally{
												if(contentIn != null){
													try{
														contentIn.close();
													}
													catch(Exception e){
														// nop
													}
												}
											}
										}
										else if(contentType.indexOf("css") != -1){
											InputStream contentIn = null;
											try{
												contentIn = dl.getContentStream();

												// As with HTML, the charset guess consumes the
												// stream, so a second stream is opened. For CSS only
												// slot 0 of the result is used, with no depth or
												// regex checks.
												String charset = DomUtils.guessCssCharset(header, contentIn);
												try{
													contentIn.close();
												}
												catch(Exception e){
													// nop
												}
												contentIn = dl.getContentStream();

												Object[] ret = DomUtils.extractCssLinks(key,contentIn,charset);
												Set<String> internals = (Set<String>)ret[0];
	
												int newInternalCount = 0;
												for(String s : internals){
													logger.debug("internal: " + s);
													try{
														State stat = new State(state.toXML());
														stat.set("url", s);
														// 追加
														DB.Snap.add(conn,jobId,s,stat);
														newInternalCount++;
														logger.debug("added");
													}
													catch(Exception e){
														logger.debug("already exists");
													}
												}
												logger.debug(newInternalCount + " internals added");
	
											}
											finally{
												if(contentIn != null){
													try{
														contentIn.close();
													}
													catch(Exception e){
														// nop
													}
												}
											}
										}
									}

								}
								catch(Exception e){
									// Failures in link handling are only logged; the stored
									// response is still committed and the entry removed.
									logger.error(Utils.ThrowableToString(e));
								}
							}
							// The entry is removed only after the commit, so a database error
							// leaves it in data to be retried on a later pass.
							conn.commit();

							// 終わったのでリストから消す
							itr.remove();
						}
						catch(SQLException e){
							// Rolls back and rethrows; the outer catch logs it, and the loop
							// continues.
							if(conn != null) conn.rollback();
							throw e;
						}
						finally{
							if(conn != null){
								try{ conn.close(); }catch(Exception e){};
							}
						}
						break;
					}
				}
				catch(Exception e){
					logger.error(Utils.ThrowableToString(e));
				}

				// ウェイト
				try{
					// Pause between passes; together with the break, this handles at most one
					// finished download every 100 ms or so.
					Thread.sleep(100);
				}
				catch(Exception e){
					// nop
				}

				if(count == 0){
					logger.debug("noop.");
				}
				else{
					logger.info(count + " items processed.");
				}
			}
		}
	}

	/**
	 * Starts at most one new download per call, skipping the call when MAX_JOBS downloads are
	 * already tracked.
	 */
	public void Do() throws SQLException {
		if(MAX_JOBS <= data.size()){
			logger.debug("OverQuota.");
		}
		else{
			Connection conn = null;
			ResultSet rs = null;
			try{
				conn = DB.getConnection();

				// 同時ダウンロードジョブ数と同時ホストのチェックをかける
				Set<Long> ids = new HashSet<Long>();
				// Counts running downloads per host, taken from each key's URL; a malformed key
				// URL throws and ends this call.
				Map<String,Integer> hosts = new HashMap<String,Integer>();
				{
					Iterator<String> itr = data.keySet().iterator();
					while(itr.hasNext()){
						String key = itr.next();
						Object[] obj = data.get(key);
						Long snapId = (Long)obj[0];
						ids.add(snapId);
						String host = new URL(key).getHost();

						if(!hosts.containsKey(host)){
							hosts.put(host, 1);
						}
						else{
							int count = hosts.get(host);
							hosts.put(host, count + 1);
						}
					}
					for(String key : hosts.keySet()){
						// Drops hosts with fewer than MAX_HOSTS downloads, so the set keeps only
						// hosts at or above the limit. Example: with MAX_HOSTS 1, a host with one
						// download stays.
						if(hosts.get(key) < MAX_HOSTS){
							hosts.remove(key);
						}
					}
				}

				logger.debug("max_ids: " + ids);
				logger.debug("max_hosts: " + hosts.keySet() );
				// The ids of snaps already downloading and the hosts at the limit are passed to
				// getActiveOne, and only its first row is used.
				rs = DB.Snap.getActiveOne(conn,ids,hosts.keySet());
				if(rs.next()){
					// データがあった
					{
						logger.info("download start: " + rs.getString("url"));
						Long snapId = rs.getLong("id");
						Long jobId = rs.getLong("job_id");
						String url = rs.getString("url");
						State state = new State(rs.getString("state"));

						Downloader dl = new Downloader(url);
						// The entry is put into data before the thread starts, so SnapProcess can
						// see it as soon as it exists; keying by URL allows one entry per URL.
						data.put(url,new Object[]{snapId,jobId,state,dl});

						Thread thread = new Thread(dl);
						thread.start();
					}
				}
				else{
					logger.debug("noop.");
				}
			}
			catch(Exception e){
				logger.error(Utils.ThrowableToString(e));
			}
			finally{
				if(rs != null){
					try{ rs.close(); }catch(Exception e){};
				}
				if(conn != null){
					try{ conn.close(); }catch(Exception e){};
				}
			}
		}
	}

}
