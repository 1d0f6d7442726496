/*
 * Stores URLs to fetch and their results in an embedded H2 database under ~/.nripper/main. The
 * data is kept as items (seed URLs with their settings), jobs per item, snaps (one fetched URL per
 * job, with header and content), full-text rows per snap, and tags linked to items. initialize
 * must run first: it opens the shared connection pool, then migrates the schema step by step up to
 * version 9, keeping the version as XML state in the global table. Every other method takes a
 * Connection from getConnection, which has auto-commit off, and leaves the commit to the caller.
 * Deletion is soft: delete methods set is_deleted, and the deletePropergate methods pass that flag
 * down from item to job to snap and clear stored data, one randomly placed id window per call.
 */
package com.blogspot.welritec.nripper;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DB {
    /**
     * Shared by DB and all its nested classes.
     */
    protected static Logger logger = LoggerFactory.getLogger(DB.class);
    /**
     * Stays null until initialize runs; getConnection dereferences it, so a database call made
     * before initialize fails with a NullPointerException.
     */
    static JdbcConnectionPool connectionPool = null;

    /**
     * All members are static, so the class is never instantiated.
     */
    private DB() {
    }

    /**
     * Call once before any getConnection. A failed migration step propagates as SQLException after
     * the pool is already open, and the schema stays at the last version that saveSchemaVersion
     * committed.
     */
    public static void initialize() throws SQLException {
        // ~/.nripper/main/write.lock がすでに存在している場合は、権限に問題がないか検査する。
        try {
            // Any exception in this lock handling is swallowed by the outer catch, so a problem
            // with the lock file never stops startup.
            String home = System.getProperty("user.home");
            File lock = new File(home + File.separator + ".nripper" + File.separator + "main" + File.separator + "write.lock");
            if(lock.exists()) {
                logger.info("Lucene's lock file already exists. Checking the permission ... ");
                try {
                    // Runs before the pool is created, and so before schemaUpdate calls FTL_INIT
                    // and FTL_REINDEX.
                    lock.delete();
                    logger.info("lock file was deleted.");
                } catch(Exception e) {
                    logger.info("lock is active!");
                }
            }
        } catch(Exception e) {}
        // The URL keeps the database files under ~/.nripper/main. DEFAULT_LOCK_TIMEOUT=1000 limits
        // how long a statement waits for a table lock (H2 counts it in milliseconds).
        // DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database from its own JVM shutdown
        // hook.
        connectionPool = JdbcConnectionPool.create("jdbc:h2:~/.nripper/main;DEFAULT_LOCK_TIMEOUT=1000;DB_CLOSE_ON_EXIT=FALSE", "sa", "sa");
        // The migration runs here so that the schema is current before any caller borrows a
        // connection.
        schemaUpdate();
    }

    /**
     * Drops every table, index and alias in one statement and commits. On an SQLException it rolls
     * back and rethrows. The connection goes back to the pool in every case.
     */
    public static void dropAllObjects() throws SQLException {
        Connection conn = null;
        try {
            conn = getConnection();
            Statement st = conn.createStatement();
            st.execute("DROP ALL OBJECTS");
            // An explicit commit is needed because getConnection turns auto-commit off.
            conn.commit();
        } catch(SQLException e) {
            if(conn != null)
                conn.rollback();
            throw e;
        } finally {
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception e) {}
            }
        }
    }

    /**
     * Every connection handed out has auto-commit off. None of the nested classes' methods
     * commits, so their writes stay invisible to other connections until the caller commits. The
     * caller must also close the connection to return it to the pool.
     */
    public static Connection getConnection() throws SQLException {
        Connection conn = connectionPool.getConnection();
        conn.setAutoCommit(false);
        return conn;
    }

    /**
     * Brings the schema up to date through versioned steps. Each step runs only when the stored
     * version is below its number and saves its own version when done. For example, a database at
     * version 5 runs steps 6 to 9 and ends at 9. A database already at 9 runs no step but still
     * reindexes and rewrites the version.
     */
    private static void schemaUpdate() throws SQLException {
        Connection conn = null;
        Statement st = null;
        try {
            conn = getConnection();
            // Serializable isolation keeps the version read and the version writes of this
            // migration consistent against other connections.
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            st = conn.createStatement();

            // global table update or create
            st.execute("CREATE TABLE IF NOT EXISTS global("
                       + "key VARCHAR NOT NULL PRIMARY KEY,"
                       + "state CLOB NOT NULL"
                       + ");");
            // On a fresh database there is no row for "schema", so getState returns an empty
            // State, the version defaults to 0, and all nine steps run.
            State schemaState = Global.getState(conn, "schema");
            Long schemaVersion = schemaState.getFirstOr("version", 0L);
            logger.info("current schema version: " + schemaVersion);
            // schemaVersion up, then update database
            if(schemaVersion < 1L) {
                logger.info("update schema version to 1");
                // The state column holds an item's settings as State XML. priority and in_queue
                // drive the selection in Item.getActives, and is_deleted is the soft-delete flag
                // that the deletePropergate methods read.
                st.execute("CREATE TABLE item("
                           + "id BIGINT UNSIGNED PRIMARY KEY AUTO_INCREMENT NOT NULL,"
                           + "state CLOB NOT NULL,"
                           + "full_url VARCHAR NOT NULL,"
                           + "scheme VARCHAR NOT NULL,"
                           + "host VARCHAR NOT NULL,"
                           + "priority DOUBLE NOT NULL,"
                           + "in_queue BOOLEAN NOT NULL,"
                           + "last_processed TIMESTAMP,"
                           + "created TIMESTAMP NOT NULL,"
                           + "state_updated TIMESTAMP NOT NULL,"
                           + "deleted TIMESTAMP,"
                           + "is_deleted BOOLEAN NOT NULL"
                           + ");");
                // A job belongs to one item through item_id, and its completion is derived later
                // from its snaps by Job.completeBackPropergate.
                st.execute("CREATE TABLE job("
                           + "id BIGINT UNSIGNED PRIMARY KEY AUTO_INCREMENT NOT NULL,"
                           + "item_id BIGINT UNSIGNED NOT NULL,"
                           + "state CLOB NOT NULL,"
                           + "created TIMESTAMP NOT NULL,"
                           + "completed TIMESTAMP,"
                           + "deleted TIMESTAMP,"
                           + "is_completed BOOLEAN NOT NULL,"
                           + "is_deleted BOOLEAN NOT NULL,"
                           + "FOREIGN KEY(item_id) REFERENCES item(id)"
                           + ");");
                // UNIQUE(job_id, url) allows one snap per URL within a job, so Snap.add raises an
                // SQLException when the same URL is added twice to one job.
                st.execute("CREATE TABLE snap("
                           + "id BIGINT UNSIGNED PRIMARY KEY AUTO_INCREMENT NOT NULL,"
                           + "job_id BIGINT UNSIGNED NOT NULL,"
                           + "state CLOB NOT NULL,"
                           + "url VARCHAR NOT NULL,"
                           + "scheme VARCHAR NOT NULL,"
                           + "host VARCHAR NOT NULL,"
                           + "header CLOB,"
                           + "content BLOB,"
                           + "content_size BIGINT UNSIGNED,"
                           + "is_succeed BOOLEAN NOT NULL,"
                           + "created TIMESTAMP NOT NULL,"
                           + "completed TIMESTAMP,"
                           + "deleted TIMESTAMP,"
                           + "is_completed BOOLEAN NOT NULL,"
                           + "is_deleted BOOLEAN NOT NULL,"
                           + "FOREIGN KEY(job_id) REFERENCES job(id),"
                           + "UNIQUE(job_id, url)"
                           + ");");
                // Covers the in_queue filter and the priority order used by Item.getActives.
                st.execute("CREATE INDEX i_item_inqueue_prority on item(in_queue, priority);");
                st.execute("CREATE INDEX i_item_isdeleted on item(is_deleted);");
                st.execute("CREATE INDEX i_job_itemid_isdeleted_iscompleted on job(item_id, is_deleted, is_completed);");
                st.execute("CREATE INDEX i_snap_jobid_iscompleted_isdeleted on snap(job_id, is_completed, is_deleted);");
                st.execute("CREATE INDEX i_snap_iscompleted_issucceed_completed on snap(is_completed, is_succeed, is_deleted, completed);");
                st.execute("CREATE INDEX i_snap_isdeleted on snap(id, is_deleted);");
                schemaVersion = saveSchemaVersion(conn, schemaState, 1L);
            }
            // Step 2 adds one full-text row per snap, keyed by snap_id, and puts a Lucene index
            // over it through H2's FullTextLucene functions.
            if(schemaVersion < 2L) {
                logger.info("update schema version to 2");
                // IF NOT EXISTS lets a later start redo this step when an FTL call below failed,
                // because H2 has already committed the table and its index by then.
                st.execute("CREATE TABLE IF NOT EXISTS fulltext_snap("
                           + "snap_id BIGINT UNSIGNED PRIMARY KEY NOT NULL,"
                           + "job_id BIGINT UNSIGNED NOT NULL,"
                           + "has_fulltext BOOLEAN NOT NULL,"
                           + "url VARCHAR,"
                           + "title VARCHAR,"
                           + "fulltext CLOB,"
                           + "FOREIGN KEY(job_id) REFERENCES job(id),"
                           + "FOREIGN KEY(snap_id) REFERENCES snap(id)"
                           + ");");
                st.execute("CREATE INDEX IF NOT EXISTS i_fulltextsnap_hasfulltext on fulltext_snap(has_fulltext);");
                // The alias persists in the database, and FTL_INIT registers the other FTL_
                // functions such as FTL_CREATE_INDEX and FTL_REINDEX used below.
                st.execute("CREATE ALIAS IF NOT EXISTS FTL_INIT FOR \"org.h2.fulltext.FullTextLucene.init\";");
                st.execute("CALL FTL_INIT();");
                // Indexes the URL, TITLE and FULLTEXT columns of PUBLIC.FULLTEXT_SNAP. The table
                // and column names are given in upper case, as H2 stores unquoted identifiers.
                st.execute("CALL FTL_CREATE_INDEX('PUBLIC', 'FULLTEXT_SNAP', 'URL,TITLE,FULLTEXT');");
                schemaVersion = saveSchemaVersion(conn, schemaState, 2L);
            }
            if(schemaVersion < 3L) {
                logger.info("update schema version to 3");
                // Adds the title column that Item.add and Item.updateMetadata write.
                st.execute("ALTER TABLE item ADD title VARCHAR;");
                schemaVersion = saveSchemaVersion(conn, schemaState, 3L);
            }
            if(schemaVersion < 4L) {
                logger.info("update schema version to 4");
                // Step 4 replaces the is_deleted index with one that also orders by
                // last_processed, newest first.
                st.execute("DROP INDEX i_item_isdeleted;");
                st.execute("CREATE INDEX i_item_isdeleted_lastprocessed on item(is_deleted, last_processed DESC);");
                schemaVersion = saveSchemaVersion(conn, schemaState, 4L);
            }
            if(schemaVersion < 5L) {
                logger.info("update schema version to 5");
                // Step 5 widens the has_fulltext index with job_id, the column that
                // Fulltext.deleteDuplicate filters on.
                st.execute("DROP INDEX i_fulltextsnap_hasfulltext;");
                st.execute("CREATE INDEX i_fulltextsnap_hasfulltext_jobid on fulltext_snap(has_fulltext, job_id);");
                schemaVersion = saveSchemaVersion(conn, schemaState, 5L);
            }
            if(schemaVersion < 6L) {
                logger.info("update schema version to 6");
                // Adds the comment column written by Item.add and Item.updateMetadata.
                st.execute("ALTER TABLE item ADD comment VARCHAR;");
                schemaVersion = saveSchemaVersion(conn, schemaState, 6L);
            }
            if(schemaVersion < 7L) {
                logger.info("update schema version to 7");
                // UNIQUE(name) makes Tag.add and Tag.update fail with an SQLException for a name
                // that is already used.
                st.execute("CREATE TABLE tag("
                           + "id BIGINT UNSIGNED PRIMARY KEY AUTO_INCREMENT NOT NULL,"
                           + "name VARCHAR NOT NULL,"
                           + "category VARCHAR NOT NULL,"
                           + "created TIMESTAMP NOT NULL,"
                           + "updated TIMESTAMP NOT NULL,"
                           + "UNIQUE(name)"
                           + ");");
                // ON DELETE CASCADE removes an item's links when their tag is deleted. item_id has
                // no foreign key, so links to deleted items stay until
                // Tag.deletePropergateFromItem removes them.
                st.execute("CREATE TABLE tag_to_item("
                           + "tag_id BIGINT UNSIGNED NOT NULL,"
                           + "item_id BIGINT UNSIGNED NOT NULL,"
                           + "UNIQUE(tag_id, item_id),"
                           + "FOREIGN KEY(tag_id) REFERENCES tag(id) ON DELETE CASCADE"
                           + ");");
                schemaVersion = saveSchemaVersion(conn, schemaState, 7L);
            }

            if(schemaVersion < 8L) {
                logger.info("update schema version to 8");
                // Step 8 indexes tag by category and replaces the item index with one that leads
                // with id.
                st.execute("CREATE INDEX i_tag_category on tag(category);");
                st.execute("DROP INDEX i_item_isdeleted_lastprocessed;");
                st.execute("CREATE INDEX i_item_id_isdeleted_lastprocessed on item(id, is_deleted, last_processed DESC);");
                schemaVersion = saveSchemaVersion(conn, schemaState, 8L);
            }

            if(schemaVersion < 9L) {
                logger.info("update schema version to 9");
                // Step 9 replaces the category index with one over (category, name), which matches
                // the ORDER BY of Tag.getAll.
                st.execute("DROP INDEX i_tag_category;");
                st.execute("CREATE INDEX i_tag_category_name on tag(category, name);");
                schemaVersion = saveSchemaVersion(conn, schemaState, 9L);
            }
            // Rebuilds the Lucene full-text index on every start, not only after a migration.
            st.execute("CALL FTL_REINDEX();");
            // Writes the final version again; when no step ran, this stores the version unchanged,
            // and the commit below closes the transaction either way.
            schemaState.set("version", schemaVersion.longValue());
            Global.setState(conn, "schema", schemaState);
            conn.commit();
        } catch(SQLException e) {
            // H2 commits each DDL statement at once, so the rollback undoes only the state write
            // of a failed step. The next start retries from the last version saved.
            if(conn != null)
                conn.rollback();
            throw e;
        } finally {
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception e) {}
            }
        }
    }

    /**
     * Saves the version of a finished migration step and commits, so that a later step that
     * fails leaves the database at this version.
     */
    private static Long saveSchemaVersion(Connection conn, State schemaState, long version) throws SQLException {
        schemaState.set("version", version);
        Global.setState(conn, "schema", schemaState);
        conn.commit();
        return version;
    }

    /**
     * server的な(全体に作用するような)役割
     * e.g., データベースのバージョンの書き込み
     */
    public static class Global {
        /**
         * Looks up one State by key. It returns an empty State both when no row exists and when
         * the stored text cannot be decoded, so callers always get a non-null State.
         */
        public static State getState(Connection conn, String key) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                // key is the primary key of global, so at most one row matches.
                prep = conn.prepareStatement("SELECT * FROM global WHERE key=?");
                prep.setString(1, key);
                rs = prep.executeQuery();
                if(rs.next()) {
                    return new State(rs.getString("state"));
                }
            } catch(UnsupportedEncodingException e) {
                // Thrown by the State constructor while decoding. It is only logged, and control
                // falls through to the empty State below.
                logger.error(Utils.ThrowableToString(e));
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
            return new State();
        }

        /**
         * Serializes the State to XML and stores it under key. Nothing is committed here; the
         * caller commits.
         */
        public static void setState(Connection conn, String key, State state) throws SQLException {
            StringReader sr = null;
            try {
                // H2's MERGE updates the row when the primary key already exists and inserts it
                // otherwise, so setState works both for a new key and for an existing one.
                PreparedStatement prep = conn.prepareStatement("MERGE INTO global(key, state) VALUES(?, ?)");
                prep.setString(1, key);
                sr = new StringReader(state.toXML());
                prep.setClob(2, sr);
                prep.execute();
            } finally {
                if(sr != null) {
                    try {
                        sr.close();
                    } catch(Exception e) {}
                }
            }
        }
    }

    public static class Item {
        /**
         * Stored by name in the item state; Item.add falls back to ONCE when none is given.
         */
        public static enum Frequency {
            NEVER, ONCE, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY
        };
        /**
         * Defaults for an item's limits when Item.add receives null. Both are mutable statics, so
         * a change here alters the defaults for every later add.
         */
        public static long DEFAULT_MAX_DEPTH = 0;
        public static long DEFAULT_MAX_SNAP = 10000;

        /**
         * Inserts a new item that is queued at once and returns its generated id. Null freq,
         * MAX_DEPTH and MAX_SNAP fall back to ONCE, DEFAULT_MAX_DEPTH and DEFAULT_MAX_SNAP. For
         * example, add(conn, url, null, null, null, "[", t, c) stores frequency ONCE, max_depth 0,
         * max_snap 10000 and regex "", because "[" does not compile.
         */
        public static long add(Connection conn, String fullUrl, Frequency freq, Long MAX_DEPTH, Long MAX_SNAP, String regex, String title, String comment) throws SQLException {
            // getSplited returns the URL split into parts; element 0 is stored as scheme and
            // element 2 as host. The same split is used in Snap.add.
            Object[] ret = DomUtils.getSplited(fullUrl);
            String scheme = (String)ret[0];
            String host = (String)ret[2];
            Timestamp now = new Timestamp(System.currentTimeMillis());
            if(freq == null)
                freq = Frequency.ONCE;
            if(MAX_DEPTH == null)
                MAX_DEPTH = DEFAULT_MAX_DEPTH;
            if(MAX_SNAP == null)
                MAX_SNAP = DEFAULT_MAX_SNAP;
            // Pattern.compile throws for invalid syntax and for null, so either case is stored as
            // an empty regex rather than failing the insert.
            try {
                Pattern.compile(regex);
            } catch(Exception e) {
                regex = "";
            }
            State state = new State();
            state.set("full_url", fullUrl);
            state.set("frequency", freq.name());
            state.set("max_depth", MAX_DEPTH.longValue());
            state.set("max_snap", MAX_SNAP.longValue());
            state.set("regex", regex);
            state.set("depth", 0L); // depth = 0 seed URL
            state.set("log", "item was added at " + now.toString());
            StringReader sr = null;
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                // New items get priority 1, in_queue TRUE and is_deleted FALSE. last_processed and
                // deleted stay NULL until update or delete sets them.
                prep = conn.prepareStatement("INSERT INTO item(state, full_url, scheme, host, priority, in_queue, created, state_updated, is_deleted, title, comment) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                sr = new StringReader(state.toXML());
                prep.setClob(1, sr);
                prep.setString(2, fullUrl);
                prep.setString(3, scheme);
                prep.setString(4, host);
                prep.setFloat(5, 1);
                prep.setBoolean(6, true);
                prep.setTimestamp(7, now);
                prep.setTimestamp(8, now);
                prep.setBoolean(9, false);
                prep.setString(10, title);
                prep.setString(11, comment);
                prep.execute();

                // Reads the generated auto-increment id of the inserted row.
                rs = prep.getGeneratedKeys();
                rs.next();
                return rs.getLong(1);
            } finally {
                if(sr != null) {
                    try {
                        sr.close();
                    } catch(Exception e) {}
                }
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Returns up to limit queued items, lowest priority first; JDBC treats a limit of 0 as no
         * limit. The caller owns the returned ResultSet and must close it.
         */
        public static ResultSet getActives(Connection conn, int limit) throws SQLException {
            PreparedStatement prep = conn.prepareStatement("SELECT item.* FROM item WHERE in_queue = TRUE ORDER BY priority");
            prep.setMaxRows(limit);
            ResultSet rs = prep.executeQuery();
            return rs;
        }

        /**
         * Replaces an item's state, priority and queue flag after it is processed. It stamps
         * state_updated and last_processed with the same time, so the item shows as processed now.
         */
        public static void update(Connection conn, long id, State state, float priority, boolean in_queue) throws SQLException {
            StringReader sr = null;
            try {
                Timestamp now = new Timestamp(System.currentTimeMillis());
                PreparedStatement prep = conn.prepareStatement("UPDATE item SET state=?, priority=?, in_queue=?, state_updated=?, last_processed=? WHERE id=?");
                sr = new StringReader(state.toXML());
                prep.setClob(1, sr);
                prep.setFloat(2, priority);
                prep.setBoolean(3, in_queue);
                prep.setTimestamp(4, now);
                prep.setTimestamp(5, now);
                prep.setLong(6, id);
                prep.execute();
            } finally {
                if(sr != null) {
                    try {
                        sr.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Changes only the title and comment; state, priority and the timestamps stay as they
         * were.
         */
        public static void updateMetadata(Connection conn, long id, String title, String comment) throws SQLException {
            PreparedStatement prep = conn.prepareStatement("UPDATE item SET title=?, comment=? WHERE id = ?");
            prep.setString(1, title);
            prep.setString(2, comment);
            prep.setLong(3, id);
            prep.execute();
        }


        /**
         * Soft-deletes an item: priority 0 and in_queue FALSE take it out of getActives, and
         * is_deleted marks it for deletePropergate here and in Tag.deletePropergateFromItem. The
         * row and its jobs remain.
         */
        public static void delete(Connection conn, long id) throws SQLException {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            PreparedStatement prep = conn.prepareStatement("UPDATE item SET priority=?, in_queue=?, deleted=?, is_deleted=TRUE WHERE id=?");
            prep.setFloat(1, 0);
            prep.setBoolean(2, false);
            prep.setTimestamp(3, now);
            prep.setLong(4, id);
            prep.execute();
        }

        /**
         * Passes item deletion down to jobs. Within one window of at most UNIT item ids, every
         * undeleted job of a deleted item is marked deleted, and the count of marked jobs is
         * returned. Ids outside the window are left for other calls.
         */
        public static int deletePropergate(Connection conn, long UNIT) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                // On an empty table MAX(id) is NULL, and getLong reads NULL as 0, which leads to
                // the early return of 0.
                prep = conn.prepareStatement("SELECT MAX(id) FROM item");
                rs = prep.executeQuery();
                rs.next();
                long maxId = rs.getLong(1);
                if(maxId == 0)
                    return 0;

                long startId, endId;
                if(UNIT <= maxId) {
                    // Picks a window of UNIT consecutive ids inside 1..MAX(id), so one call
                    // touches at most UNIT items. For example, with MAX(id)=100 and UNIT=10,
                    // startId is 1 to 91 and endId is startId+9. When UNIT exceeds MAX(id), the
                    // whole range 1..MAX(id) is used.
                    startId = (long)(Math.random() * (maxId - UNIT + 1) + 1);
                    // With UNIT 0 the window ends one below its start, so no id matches and
                    // nothing is updated.
                    endId = startId + UNIT - 1;
                } else {
                    // For example, UNIT 500 with MAX(id) 100 gives the window 1..100.
                    startId = 1;
                    endId = maxId;
                }
                logger.debug("UNIT: " + UNIT);
                logger.debug("start id: " + startId);
                logger.debug("end id: " + endId);

                Timestamp now = new Timestamp(System.currentTimeMillis());
                // The is_deleted = FALSE condition marks each job only once, so the returned count
                // includes only jobs newly deleted by this call.
                prep = conn.prepareStatement("UPDATE job SET job.deleted=?, job.is_deleted=TRUE WHERE job.is_deleted = FALSE AND job.item_id IN (SELECT item.id FROM item WHERE ? <= item.id AND item.id <= ? AND item.is_deleted = TRUE)");
                prep.setTimestamp(1, now);
                prep.setLong(2, startId);
                prep.setLong(3, endId);
                prep.execute();
                return prep.getUpdateCount();
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }
    }


    public static class Job {

        /**
         * Inserts a job for an item and returns its generated id. The given State is changed in
         * place: its "log" entries are replaced by a single creation message before it is stored.
         */
        public static long add(Connection conn, long itemId, State state) throws SQLException {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            state.remove("log");
            state.add("log", "job was created at " + now.toString());
            StringReader sr = null;
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                // New jobs start not completed and not deleted; completed is set later by
                // completeBackPropergate.
                prep = conn.prepareStatement("INSERT INTO job(item_id, state, created, is_completed, is_deleted) VALUES(?, ?, ?, ?, ?)");
                prep.setLong(1, itemId);
                sr = new StringReader(state.toXML());
                prep.setClob(2, sr);
                prep.setTimestamp(3, now);
                prep.setBoolean(4, false);
                prep.setBoolean(5, false);
                prep.execute();

                rs = prep.getGeneratedKeys();
                rs.next();
                return rs.getLong(1);
            } finally {
                if(sr != null) {
                    try {
                        sr.close();
                    } catch(Exception e) {}
                }
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Soft-deletes one job. Its snaps are marked later by Job.deletePropergate, not here.
         */
        public static void delete(Connection conn, long id) throws SQLException {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            PreparedStatement prep = conn.prepareStatement("UPDATE job SET deleted=?, is_deleted=TRUE WHERE id=?");
            prep.setTimestamp(1, now);
            prep.setLong(2, id);
            prep.execute();
        }

        /**
         * Passes job deletion down to snaps, one window of at most UNIT job ids per call. The
         * window is chosen as in Item.deletePropergate. Returns the number of snaps newly marked
         * deleted.
         */
        public static int deletePropergate(Connection conn, long UNIT) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("SELECT MAX(id) FROM job");
                rs = prep.executeQuery();
                rs.next();
                long maxId = rs.getLong(1);
                if(maxId == 0)
                    return 0;

                long startId, endId;
                if(UNIT <= maxId) {
                    startId = (long)(Math.random() * (maxId - UNIT + 1) + 1);
                    endId = startId + UNIT - 1;
                } else {
                    startId = 1;
                    endId = maxId;
                }
                logger.debug("UNIT: " + UNIT);
                logger.debug("start id: " + startId);
                logger.debug("end id: " + endId);

                Timestamp now = new Timestamp(System.currentTimeMillis());
                // Only snaps that are still undeleted are touched, so repeating a window already
                // handled returns 0.
                prep = conn.prepareStatement("UPDATE snap SET snap.deleted=?, snap.is_deleted=TRUE WHERE snap.is_deleted = FALSE AND snap.job_id IN (SELECT job.id FROM job WHERE ? <= job.id AND job.id <= ? AND job.is_deleted = TRUE)");
                prep.setTimestamp(1, now);
                prep.setLong(2, startId);
                prep.setLong(3, endId);
                prep.execute();
                return prep.getUpdateCount();
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Counts every snap of the job, including deleted and completed ones.
         */
        public static long getSnapCount(Connection conn, long id) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("SELECT COUNT(*) FROM snap WHERE job_id = ?");
                prep.setLong(1, id);
                rs = prep.executeQuery();
                rs.next();
                long snapCount = rs.getLong(1);
                return snapCount;
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Marks as completed every open, undeleted job that has no snap left that is both
         * undeleted and uncompleted, and returns how many jobs changed. It runs over all jobs at
         * once, with no id window.
         */
        public static int completeBackPropergate(Connection conn) throws SQLException {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // NOT EXISTS is also true for a job with no snaps at all, so such a job is completed
            // as well. A job whose snaps are all completed or deleted, for example one completed
            // snap and one deleted snap, qualifies too.
            PreparedStatement prep = conn.prepareStatement("UPDATE job SET completed=?, is_completed=TRUE WHERE job.is_deleted = FALSE AND job.is_completed = FALSE AND NOT EXISTS (SELECT * FROM snap WHERE job.id = snap.job_id AND snap.is_deleted = FALSE AND snap.is_completed = FALSE)");
            prep.setTimestamp(1, now);
            prep.execute();
            return prep.getUpdateCount();
        }
    }

    public static class Snap {

        /**
         * Inserts a pending snap for one URL of a job and returns its generated id. Like Job.add,
         * it replaces the "log" entries of the given State in place. The host is stored so that
         * getActiveOne can skip hosts.
         */
        public static long add(Connection conn, long jobId, String url, State state) throws SQLException {
            Object[] ret = DomUtils.getSplited(url);
            String scheme = (String)ret[0];
            String host = (String)ret[2];
            Timestamp now = new Timestamp(System.currentTimeMillis());
            state.remove("log");
            state.add("log", "snap was created at " + now.toString());
            StringReader sr = null;
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                // New snaps are unsucceeded, uncompleted and undeleted, so they are at once
                // eligible for getActiveOne. header, content and completed stay NULL until
                // setResponseData.
                prep = conn.prepareStatement("INSERT INTO snap(state, url, scheme, host, job_id, created, is_succeed, is_completed, is_deleted) VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                sr = new StringReader(state.toXML());
                prep.setClob(1, sr);
                prep.setString(2, url);
                prep.setString(3, scheme);
                prep.setString(4, host);
                prep.setLong(5, jobId);
                prep.setTimestamp(6, now);
                prep.setBoolean(7, false);
                prep.setBoolean(8, false);
                prep.setBoolean(9, false);
                prep.execute();

                rs = prep.getGeneratedKeys();
                rs.next();
                return rs.getLong(1);
            } finally {
                if(sr != null) {
                    try {
                        sr.close();
                    } catch(Exception e) {}
                }
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        // TODO: ids, hosts を渡したくない
        public static ResultSet getActiveOne(Connection conn, Set<Long> ids, Set<String> hosts) throws SQLException {
            // An empty set is swapped for a one-element placeholder (id 0, host "."), which matches
            // no snap. A new set is built, so the caller's set is left as it was.
            if(ids.size() == 0) {
                ids = new HashSet<Long>();
                ids.add(0L);
            }
            if(hosts.size() == 0) {
                hosts = new HashSet<String>();
                hosts.add(".");
            }
            // H2's TABLE(col TYPE=?) turns each bound array into a one-column table, so any number
            // of ids and hosts can be excluded with a single parameter.
            PreparedStatement prep = conn.prepareStatement("SELECT snap.* FROM snap WHERE snap.is_deleted = FALSE AND snap.is_completed = FALSE AND snap.id NOT IN (SELECT t1.id FROM TABLE(id BIGINT=?) t1) AND snap.host NOT IN (SELECT t2.host FROM TABLE(host VARCHAR=?) t2)");
            // Only undeleted, uncompleted snaps whose id and host are both outside the given sets
            // are returned. The caller owns the ResultSet and must close it.
            prep.setObject(1, ids.toArray());
            prep.setObject(2, hosts.toArray());
            prep.setMaxRows(1); // any snap is ok. 取得できればいい
            ResultSet rs = prep.executeQuery();
            return rs;
        }

        /**
         * Soft-deletes one snap. Its header and content stay until Snap.deletePropergate clears
         * them, and its full-text row until Fulltext.deletePropergateFromSnap does.
         */
        public static void delete(Connection conn, long id) throws SQLException {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            PreparedStatement prep = conn.prepareStatement("UPDATE snap SET deleted=?, is_deleted=TRUE WHERE id=?");
            prep.setTimestamp(1, now);
            prep.setLong(2, id);
            prep.execute();
        }

        // nullable parameters: header, content
        // header == null ? is_succeed = false : is_succeed = true
        public static void setResponseData(Connection conn, long snapId, State state, State header, InputStream content, long contentSize) throws SQLException {
            // Records the result of fetching a snap and marks it completed, so getActiveOne no
            // longer returns it and completeBackPropergate can complete its job once no other open
            // snap remains. contentSize is stored as given, without being checked against the
            // stream.
            StringReader stateReader = null;
            StringReader headerReader = null;
            try {
                Timestamp now = new Timestamp(System.currentTimeMillis());
                // is_succeed is derived from header alone: for example, a null header with
                // non-null content is still stored as not succeeded.
                PreparedStatement prep = conn.prepareStatement("UPDATE snap SET state=?, header=?, content=?, content_size=?, is_succeed=?, completed=?, is_completed=TRUE WHERE id=?");
                stateReader = new StringReader(state.toXML());
                prep.setClob(1, stateReader);
                if(header != null) {
                    headerReader = new StringReader(header.toXML());
                    prep.setClob(2, headerReader);
                } else {
                    prep.setNull(2, Types.CLOB);
                }
                prep.setBlob(3, content);
                prep.setLong(4, contentSize);
                if(header != null) {
                    prep.setBoolean(5, true);
                } else {
                    prep.setBoolean(5, false);
                }
                prep.setTimestamp(6, now);
                prep.setLong(7, snapId);
                prep.execute();
            } finally {
                if(stateReader != null) {
                    try {
                        stateReader.close();
                    } catch(Exception e) {}
                }
                if(headerReader != null) {
                    try {
                        headerReader.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Frees the stored header and content of deleted snaps, one window of at most UNIT snap
         * ids per call, with the window chosen as in Item.deletePropergate. Returns the number of
         * snaps cleared.
         */
        public static int deletePropergate(Connection conn, long UNIT) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("SELECT MAX(id) FROM snap");
                rs = prep.executeQuery();
                rs.next();
                long maxId = rs.getLong(1);
                if(maxId == 0)
                    return 0;

                long startId, endId;
                if(UNIT <= maxId) {
                    startId = (long)(Math.random() * (maxId - UNIT + 1) + 1);
                    endId = startId + UNIT - 1;
                } else {
                    startId = 1;
                    endId = maxId;
                }
                logger.debug("UNIT: " + UNIT);
                logger.debug("start id: " + startId);
                logger.debug("end id: " + endId);

                // header IS NOT NULL skips rows that are already cleared. It also skips deleted
                // snaps that never got a header, and their content is then left in place.
                prep = conn.prepareStatement("UPDATE snap SET header=NULL, content=NULL WHERE ? <= id AND id <= ? AND is_deleted = TRUE AND header IS NOT NULL");
                prep.setLong(1, startId);
                prep.setLong(2, endId);
                prep.execute();
                return prep.getUpdateCount();
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }
    }

    public static class Fulltext {

        /**
         * Finds snaps that were completed successfully, are not deleted, were completed at or
         * after lastCompleted and have no fulltext_snap row yet, up to limit rows. There is no
         * ORDER BY, so the database decides which rows come first. The caller owns the ResultSet.
         */
        public static ResultSet getUnsyncSnap(Connection conn, Timestamp lastCompleted, int limit) throws SQLException {
            PreparedStatement prep = conn.prepareStatement("SELECT snap.* FROM snap WHERE snap.is_completed = TRUE AND snap.is_succeed = TRUE AND snap.is_deleted =FALSE AND ? <= snap.completed AND NOT EXISTS(SELECT * FROM fulltext_snap WHERE fulltext_snap.snap_id = snap.id)");
            prep.setTimestamp(1, lastCompleted);
            prep.setMaxRows(limit);
            ResultSet rs = prep.executeQuery();
            return rs;
        }

        /**
         * Inserts the full-text row for a snap. has_fulltext is TRUE exactly when a reader is
         * given. The method takes ownership of the reader and closes it in all cases.
         */
        public static long add(Connection conn, long snapId, long jobId, Reader reader, String title, String url) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("INSERT INTO fulltext_snap(snap_id, job_id, has_fulltext, fulltext, title, url) VALUES(?, ?, ?, ?, ?, ?)");
                prep.setLong(1, snapId);
                prep.setLong(2, jobId);
                if(reader == null) {
                    prep.setBoolean(3, false);
                } else {
                    prep.setBoolean(3, true);
                }
                // The whole text is read from the reader into the fulltext CLOB, which the Lucene
                // index built in schema step 2 covers.
                prep.setClob(4, reader);
                prep.setString(5, title);
                prep.setString(6, url);
                prep.execute();

                rs = prep.getGeneratedKeys();
                rs.next();
                return rs.getLong(1);
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch(Exception e) {}
                }
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Clears the URL, title and text of full-text rows whose snap is deleted, one window of at
         * most UNIT ids per call. The window is drawn from MAX(id) of snap, not of fulltext_snap,
         * because the rows are matched by snap_id. Returns the number of rows cleared.
         */
        public static int deletePropergateFromSnap(Connection conn, long UNIT) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("SELECT MAX(id) FROM snap");
                rs = prep.executeQuery();
                rs.next();
                long maxId = rs.getLong(1);
                if(maxId == 0)
                    return 0;

                long startId, endId;
                if(UNIT <= maxId) {
                    startId = (long)(Math.random() * (maxId - UNIT + 1) + 1);
                    endId = startId + UNIT - 1;
                } else {
                    startId = 1;
                    endId = maxId;
                }
                logger.debug("UNIT: " + UNIT);
                logger.debug("start id: " + startId);
                logger.debug("end id: " + endId);

                // The row is kept with has_fulltext FALSE instead of being removed, so
                // getUnsyncSnap still finds it and does not offer that snap again.
                prep = conn.prepareStatement("UPDATE fulltext_snap SET url=NULL, title=NULL, fulltext=NULL, has_fulltext=FALSE WHERE has_fulltext = TRUE AND  ? <= snap_id AND snap_id <= ? AND TRUE = (SELECT snap.is_deleted FROM snap WHERE snap.id = fulltext_snap.snap_id)");
                prep.setLong(1, startId);
                prep.setLong(2, endId);
                prep.execute();

                return prep.getUpdateCount();
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Keeps full text only for the newest job of each item in a slice of at most UNIT items.
         * All older jobs' full-text rows are cleared, and the number of rows cleared is returned.
         */
        public static int deleteDuplicate(Connection conn, long UNIT) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                // The slice size comes from MAX(id), which can exceed the number of rows left in
                // item, so the last slices may hold fewer than UNIT items.
                prep = conn.prepareStatement("SELECT MAX(id) FROM item");
                rs = prep.executeQuery();
                rs.next();
                long maxId = rs.getLong(1);
                if(maxId == 0)
                    return 0;

                long offset, limit;
                if(UNIT <= maxId) {
                    // Offset lies in 0..maxId-UNIT when UNIT fits, and limit is the row
                    // count. For example, maxId=100 and UNIT=10 give 0..90.
                    offset = (long)(Math.random() * (maxId - UNIT + 1));
                    limit = UNIT;
                } else {
                    offset = 0;
                    limit = maxId;
                }

                logger.debug("UNIT: " + UNIT);
                logger.debug("offset: " + offset);
                logger.debug("limit: " + limit);

                // The first parameter is bound to the offset and the second to the row count. The
                // query has no ORDER BY, so the database decides which items make up the slice.
                prep = conn.prepareStatement("SELECT * FROM item LIMIT ?, ?");
                prep.setLong(1, offset);
                prep.setLong(2, limit);
                // Closes the MAX(id) result before rs is reused for the slice query.
                try {
                    rs.close();
                } catch(Exception e) {}
                rs = prep.executeQuery();
                List<Long> itemIds = new ArrayList<Long>();
                while(rs.next()) {
                    itemIds.add(rs.getLong("id"));
                }
                try {
                    rs.close();
                }  catch(Exception e) {}

                // 各Itemについて、最後に取得されたJobだけ残して
                // それ以外のJobのSnapへリンクされたFulltextをnull化する
                LinkedList<Long> jobIds = new LinkedList<Long>();
                // For each item in the slice, jobIds collects every job the query returns except
                // the last one in id order, the newest job, whose fulltext is kept.
                for(long itemId : itemIds) {
                    // Ordering by id makes the job removed last below the one with the highest id.
                    // For example, an item with jobs 3, 8 and 12 adds 3 and 8 to jobIds and keeps
                    // 12.
                    prep = conn.prepareStatement("SELECT * FROM job WHERE item_id = ? ORDER BY id");
                    prep.setLong(1, itemId);
                    rs = prep.executeQuery();
                    boolean hasJob = false;
                    while(rs.next()) {
                        hasJob = true;
                        jobIds.add(rs.getLong("id"));
                    }
                    // Guards removeLast, which throws on an empty list: an item without jobs adds
                    // nothing, so nothing must be taken off.
                    if(hasJob) {
                        jobIds.removeLast();
                    }
                    try {
                        rs.close();
                        prep.close();
                    }  catch(Exception e) {}
                }

                // The has_fulltext = TRUE condition makes rows already cleared by an earlier call
                // drop out of the count.
                prep = conn.prepareStatement("UPDATE fulltext_snap SET url=NULL, title=NULL, fulltext=NULL, has_fulltext=FALSE WHERE has_fulltext = TRUE AND job_id IN (SELECT t1.id FROM TABLE(id BIGINT=?) t1)");
                prep.setObject(1, jobIds.toArray());
                prep.execute();
                return prep.getUpdateCount();
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }
    }

    public static class Tag {

        /**
         * Inserts a tag, stamps created and updated with the same time, and returns its generated
         * id. A duplicate name fails with an SQLException because of UNIQUE(name).
         */
        public static long add(Connection conn, String name, String category) throws SQLException {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("INSERT INTO tag(name, category, created, updated) VALUES(?, ?, ?, ?)");
                prep.setString(1, name);
                prep.setString(2, category);
                prep.setTimestamp(3, now);
                prep.setTimestamp(4, now);
                prep.execute();
                rs = prep.getGeneratedKeys();
                rs.next();
                return rs.getLong(1);
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Renames or recategorizes a tag and refreshes updated. Renaming to a name another tag has
         * fails on UNIQUE(name).
         */
        public static void update(Connection conn, long tagId, String name, String category) throws SQLException {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            PreparedStatement prep = conn.prepareStatement("UPDATE tag SET name=?, category=?, updated=? WHERE id = ?");
            prep.setString(1, name);
            prep.setString(2, category);
            prep.setTimestamp(3, now);
            prep.setLong(4, tagId);
            prep.execute();
        }

        /**
         * Deletes the tag row itself; the ON DELETE CASCADE from schema step 7 removes its
         * tag_to_item links in the same statement.
         */
        public static void delete(Connection conn, long tagId) throws SQLException {
            PreparedStatement prep = conn.prepareStatement("DELETE FROM tag WHERE id = ?");
            prep.setLong(1, tagId);
            prep.execute();
        }

        /**
         * Replaces the whole tag set of an item by deleting all its links and inserting one per
         * tag id. Because auto-commit is off, both parts become visible together at the caller's
         * commit. An empty set leaves the item with no tags. A tag id that does not exist in tag
         * fails on the foreign key.
         */
        public static void updateLinks(Connection conn, long itemId, Set<Long> tagIds) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("DELETE FROM tag_to_item WHERE item_id = ?");
                prep.setLong(1, itemId);
                prep.execute();
                for(long tagId : tagIds) {
                    prep = conn.prepareStatement("INSERT INTO tag_to_item(tag_id, item_id) VALUES(?, ?)");
                    prep.setLong(1, tagId);
                    prep.setLong(2, itemId);
                    prep.execute();
                }
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Returns every tag as a map with keys id, name, category, created and updated, sorted by
         * category and then by name.
         */
        public static List<Map> getAll(Connection conn) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("SELECT * FROM tag ORDER BY category, name");
                rs = prep.executeQuery();
                List<Map> tags = new ArrayList<Map>();
                while(rs.next()) {
                    Map tag = new HashMap();
                    tag.put("id", rs.getLong("id"));
                    tag.put("name", rs.getString("name"));
                    tag.put("category", rs.getString("category"));
                    tag.put("created", rs.getTimestamp("created"));
                    tag.put("updated", rs.getTimestamp("updated"));
                    tags.add(tag);
                }
                return tags;
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Returns the tags linked to one item, as maps with the same keys as getAll. This query
         * has no ORDER BY, so the order is not fixed.
         */
        public static List<Map> getLinks(Connection conn, long itemId) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("SELECT * FROM tag WHERE id IN (SELECT tag_id FROM tag_to_item WHERE item_id = ?)");
                prep.setLong(1, itemId);
                rs = prep.executeQuery();
                List<Map> tags = new ArrayList<Map>();
                while(rs.next()) {
                    Map tag = new HashMap();
                    tag.put("id", rs.getLong("id"));
                    tag.put("name", rs.getString("name"));
                    tag.put("category", rs.getString("category"));
                    tag.put("created", rs.getTimestamp("created"));
                    tag.put("updated", rs.getTimestamp("updated"));
                    tags.add(tag);
                }
                return tags;
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }

        /**
         * Removes the tag links of deleted items, one window of at most UNIT item ids per call.
         * The window is chosen as in Item.deletePropergate, and the number of links removed is
         * returned. Unlike the other propagation steps, this one deletes the link rows outright.
         */
        public static int deletePropergateFromItem(Connection conn, long UNIT) throws SQLException {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = conn.prepareStatement("SELECT MAX(id) FROM item");
                rs = prep.executeQuery();
                rs.next();
                long maxId = rs.getLong(1);
                if(maxId == 0)
                    return 0;

                long startId, endId;
                if(UNIT <= maxId) {
                    startId = (long)(Math.random() * (maxId - UNIT + 1) + 1);
                    endId = startId + UNIT - 1;
                } else {
                    startId = 1;
                    endId = maxId;
                }
                logger.debug("UNIT: " + UNIT);
                logger.debug("start id: " + startId);
                logger.debug("end id: " + endId);

                prep = conn.prepareStatement("DELETE FROM tag_to_item WHERE item_id IN ( SELECT item.id FROM item WHERE ? <= item.id AND item.id <= ? AND item.is_deleted = TRUE )");
                prep.setLong(1, startId);
                prep.setLong(2, endId);
                prep.execute();
                return prep.getUpdateCount();
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception e) {}
                }
            }
        }
    }

}
