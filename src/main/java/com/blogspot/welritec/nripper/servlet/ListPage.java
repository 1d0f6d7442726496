/*
 * Serves a paged HTML list of non-deleted items, newest-processed first, optionally narrowed to
 * items linked to the tags of one category or to a tag of one name. One connection is opened, the
 * matching items are counted, one page of them is loaded, and then the page is walked in three
 * more passes: recent jobs per item, the newest matching snap per job, and fulltext title and
 * summary per snap. Each pass reads the maps filled by the one before, so the passes must keep
 * this order. The nested maps, the paging numbers and an optional filter description go into a
 * root map that is rendered through the list.html template.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.DomUtils;
import com.blogspot.welritec.nripper.Main;
import com.blogspot.welritec.nripper.State;
import com.blogspot.welritec.nripper.Utils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListPage extends AbstractHttpServlet {
    protected static Logger logger = LoggerFactory.getLogger(ListPage.class);

    @SuppressWarnings("unchecked")
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        String path = request.getRequestURI();
        logger.debug("path: " + path);

        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            // Display limits come from the config, falling back to 5 jobs per item, a summary
            // limit of 400 and 100 items per page.
            int listJobLimit = (int)Main.getConfig().getFirstOr("list-job-limit", 5L);
            int summaryLength = (int)Main.getConfig().getFirstOr("summary-length", 400L);
            int limit = (int)Main.getConfig().getFirstOr("list-limit", 100L);
            // The "of" parameter is the row offset into the filtered, ordered list. A missing
            // value gives 0, and a negative value is raised to 0 below.
            long offset = getLongOr(request.getParameter("of"), 0L);

            if (offset < 0) {
                offset = 0;
            }

            String tagCategory = getStringOr(request.getParameter("category"), "");
            String tagName = getStringOr(request.getParameter("tag"), "");

            // The tag filter wins when both parameters are given, so category=a&tag=b filters by
            // tag b only. With both empty there is no filter.
            String filterType = "";
            if (!tagCategory.equals("")) {
                filterType = "category";
            }
            if (!tagName.equals("")) {
                filterType = "tag";
            }

            conn = DB.getConnection();

            // The count uses the same condition as the page query below, so countAll is the size
            // of the whole set being paged, not of this page.
            if (filterType.equals("")) {
                prep = conn
                        .prepareStatement("SELECT COUNT(*) FROM item WHERE is_deleted = FALSE");
            } else if (filterType.equals("category")) {
                prep = conn
                        .prepareStatement("SELECT COUNT(*) FROM item WHERE is_deleted = FALSE AND id IN (SELECT item_id FROM tag_to_item WHERE tag_id IN (SELECT tag.id FROM tag WHERE tag.category = ?))");
                prep.setString(1, tagCategory);
            } else if (filterType.equals("tag")) {
                prep = conn
                        .prepareStatement("SELECT COUNT(*) FROM item WHERE is_deleted = FALSE AND id IN (SELECT item_id FROM tag_to_item WHERE tag_id IN (SELECT tag.id FROM tag WHERE tag.name = ?))");
                prep.setString(1, tagName);
            }
            rs = prep.executeQuery();
            // COUNT(*) returns exactly one row, so a single next() places the cursor on it before
            // the value is read.
            rs.next();
            long countAll = rs.getLong(1);
            try {
                rs.close();
            } catch (Exception e) {
            }

            if (filterType.equals("")) {
                // "LIMIT ?, ?" takes the offset first and the row count second. For example,
                // of=200 with a limit of 100 returns the 201st to 300th items by last_processed
                // descending.
                prep = conn
                        .prepareStatement("SELECT * FROM item WHERE is_deleted = FALSE ORDER BY last_processed DESC LIMIT ?, ?");
                prep.setLong(1, offset);
                prep.setInt(2, limit);
            } else if (filterType.equals("category")) {
                prep = conn
                        .prepareStatement("SELECT * FROM item WHERE is_deleted = FALSE AND id IN (SELECT item_id FROM tag_to_item WHERE tag_id IN (SELECT tag.id FROM tag WHERE category = ?) ) ORDER BY last_processed DESC LIMIT ?, ?");
                prep.setString(1, tagCategory);
                prep.setLong(2, offset);
                prep.setInt(3, limit);
            } else if (filterType.equals("tag")) {
                prep = conn
                        .prepareStatement("SELECT * FROM item WHERE is_deleted = FALSE AND id IN (SELECT item_id FROM tag_to_item WHERE tag_id IN (SELECT tag.id FROM tag WHERE name = ?)) ORDER BY last_processed DESC LIMIT ?, ?");
                prep.setString(1, tagName);
                prep.setLong(2, offset);
                prep.setInt(3, limit);
            }
            rs = prep.executeQuery();
            Map root = new HashMap();
            List<Map> items = new ArrayList<Map>();

            while (rs.next()) {
                Map item = new HashMap();
                item.put("id", rs.getLong("id"));
                String fullUrl = rs.getString("full_url");
                // The returned pair is used as URL (index 0) and anchor (index 1). The URL part is
                // kept because the snap pass later matches snaps against it.
                Object[] ret = DomUtils.getSplitedByAnchor(fullUrl);
                String url = (String)ret[0];
                String anchor = (String)ret[1];

                item.put("fullUrl", fullUrl);
                item.put("fullUrlLenth", fullUrl.length());
                item.put("url", url);
                item.put("urlLength", url.length());
                item.put("title", rs.getString("title"));
                item.put("comment", rs.getString("comment"));

                item.put("anchor", anchor);

                item.put("created", rs.getTimestamp("created"));
                items.add(item);
            }

            try {
                rs.close();
            } catch (Exception e) {
            }

            // Pass two fills each item's jobs, newest id first. setMaxRows caps them at
            // listJobLimit, so with the default of 5 only the five latest non-deleted jobs are
            // kept.
            for (Map item : items) {
                List<Map> jobs = new ArrayList<Map>();
                prep = conn
                        .prepareStatement("SELECT * FROM job WHERE item_id = ? AND is_deleted = FALSE ORDER BY id DESC");
                prep.setLong(1, (Long)item.get("id"));
                prep.setMaxRows(listJobLimit);
                rs = prep.executeQuery();
                while (rs.next()) {
                    Map job = new HashMap();
                    job.put("id", rs.getLong("id"));
                    job.put("created", rs.getTimestamp("created"));
                    job.put("completed", rs.getTimestamp("completed"));
                    job.put("isCompleted", rs.getBoolean("is_completed"));
                    jobs.add(job);
                }
                item.put("jobs", jobs);

                // The item's linked tags and the full tag list are both handed to markSelected.
                // The full list is fetched again for every item, so each item gets its own copy to
                // mark.
                List<Map> tags = DB.Tag.getLinks(conn, (Long)item.get("id"));
                List<Map> allTags = DB.Tag.getAll(conn);

                markSelected(allTags, tags);
                item.put("tags", tags);
                item.put("allTags", allTags);

                try {
                    rs.close();
                    prep.close();
                } catch (Exception e) {
                }
            }

            // Pass three gives each job at most one snap: the newest non-deleted one whose url
            // equals the item's URL part. The "snaps" list therefore holds zero or one entry.
            for (Map item : items) {
                String url = (String)item.get("url");
                for (Map job : (List<Map>)item.get("jobs")) {
                    List<Map> snaps = new ArrayList<Map>();
                    prep = conn
                            .prepareStatement("SELECT * FROM snap WHERE job_id = ? AND url = ? AND is_deleted = FALSE ORDER BY id DESC");
                    prep.setLong(1, (Long)job.get("id"));
                    prep.setString(2, url);
                    rs = prep.executeQuery();
                    if (rs.next()) {
                        Map snap = new HashMap();
                        snap.put("id", rs.getLong("id"));
                        snap.put("created", rs.getTimestamp("created"));
                        snap.put("completed", rs.getTimestamp("completed"));
                        snap.put("isSucceed", rs.getBoolean("is_succeed"));
                        snap.put("isCompleted", rs.getBoolean("is_completed"));

                        // A content type is only read for succeeded snaps, taken from the stored
                        // header parsed as a State. Other snaps have no "contentType" key.
                        if (rs.getBoolean("is_succeed")) {
                            State header = new State(rs.getString("header"));
                            snap.put("contentType",
                                    header.getFirstOr("content-type", null));
                        }
                        snaps.add(snap);
                    }
                    job.put("snaps", snaps);
                    try {
                        rs.close();
                        prep.close();
                    } catch (Exception e) {
                    }
                }
            }

            // Pass four adds a title and summary to each snap that has a fulltext row flagged
            // has_fulltext. The summary is the fulltext stream read as UTF-8 up to summaryLength.
            // It stays null when the column is null.
            for (Map item : items) {
                for (Map job : (List<Map>)item.get("jobs")) {
                    for (Map snap : (List<Map>)job.get("snaps")) {
                        prep = conn
                                .prepareStatement("SELECT * FROM fulltext_snap WHERE snap_id = ? AND has_fulltext = TRUE");
                        prep.setLong(1, (Long)snap.get("id"));
                        rs = prep.executeQuery();
                        if (rs.next()) {
                            snap.put("title", rs.getString("title"));

                            String summary = null;
                            InputStream in = null;
                            try {
                                in = rs.getBinaryStream("fulltext");
                                if (in != null) {
                                    summary = Utils.InputStreamToString(in,
                                            "utf-8", summaryLength);
                                }
                            } finally {
                                // The stream is closed even if reading fails, before the result
                                // set it came from is closed.
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            snap.put("summary", summary);
                        }
                        try {
                            rs.close();
                            prep.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // The items, together with the limit, the offset and the total count, are enough for
            // paging. For example, countAll 250 with a limit of 100 spans three pages.
            root.put("items", items);
            root.put("limit", limit);
            root.put("offset", offset);
            root.put("countAll", countAll);

            // The filter map is added only when filtering. Its value holds both raw parameters,
            // even though only one of them drove the query.
            if (!filterType.equals("")) {
                Map filter = new HashMap();
                filter.put("type", filterType);
                Map value = new HashMap();
                value.put("tagCategory", tagCategory);
                value.put("tagName", tagName);
                filter.put("value", value);

                // For a category filter, every tag in that category is listed, even when no item
                // matched.
                if (filterType.equals("category")) {
                    Map category = new HashMap();
                    List<Map> tags = new ArrayList<Map>();

                    prep = conn
                            .prepareStatement("SELECT * FROM tag WHERE tag.category = ?");
                    prep.setString(1, tagCategory);
                    rs = prep.executeQuery();

                    while (rs.next()) {
                        Map tag = new HashMap();
                        tag.put("id", rs.getLong("id"));
                        tag.put("name", rs.getString("name"));
                        tag.put("created", rs.getTimestamp("created"));
                        tag.put("updated", rs.getTimestamp("updated"));
                        tags.add(tag);
                    }

                    category.put("tags", tags);
                    filter.put("category", category);
                } else if (filterType.equals("tag")) {
                    Map tag = new HashMap();

                    prep = conn
                            .prepareStatement("SELECT * FROM tag WHERE tag.name = ?");
                    prep.setString(1, tagName);
                    rs = prep.executeQuery();
                    // For a tag filter, the tag row is copied if one exists. Otherwise the "tag"
                    // entry is an empty map.
                    if (rs.next()) {
                        tag.put("id", rs.getLong("id"));
                        tag.put("category", rs.getString("category"));
                        tag.put("name", rs.getString("name"));
                        tag.put("created", rs.getTimestamp("created"));
                        tag.put("updated", rs.getTimestamp("updated"));
                    }
                    filter.put("tag", tag);
                }
                root.put("filter", filter);
            }

            // The content type with its charset is set before getWriter, because the writer's
            // encoding is fixed when it is obtained.
            response.setContentType("text/html; charset=utf-8");
            PrintWriter out = response.getWriter();
            Template.write("list.html", request, root, out);
        } catch (Exception e) {
            logger.error(Utils.ThrowableToString(e));
            throw new ServletException(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
