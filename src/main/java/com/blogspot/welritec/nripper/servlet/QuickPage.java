/*
 * Handles a GET carrying an item id: loads the non-deleted item, reads its stored state, switches
 * a frequency of NEVER to ONCE, writes the state back through DB.Item.update, commits, and
 * redirects to /list. A missing or negative id answers 400 without touching the database. An id
 * with no live item changes nothing but still redirects. SQL failures roll back before the error
 * is wrapped.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.DB;
import com.blogspot.welritec.nripper.State;
import com.blogspot.welritec.nripper.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickPage extends AbstractHttpServlet {
    protected static Logger logger = LoggerFactory.getLogger(QuickPage.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        String path = request.getRequestURI();
        logger.debug("path: " + path);

        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            // A missing id gets -1, so it fails the negative check below with 400.
            long id = getLongOr(request.getParameter("id"), -1L);
            if (id < 0) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            try {
                conn = DB.getConnection();

                prep = conn.prepareStatement(
                        "SELECT * FROM item WHERE id = ? AND is_deleted = FALSE");
                prep.setLong(1, id);
                rs = prep.executeQuery();
                if (rs.next()) {
                    State state = new State(rs.getString("state"));
                    // Enum valueOf throws when the state has no frequency or an unknown name. That
                    // is not an SQLException, so it skips the rollback and goes straight to the
                    // outer catch.
                    DB.Item.Frequency freq = DB.Item.Frequency
                            .valueOf(state.getFirstOr("frequency", null));
                    if (freq == DB.Item.Frequency.NEVER) {
                        state.set("frequency", DB.Item.Frequency.ONCE.name());
                    }
                    // Frequencies other than NEVER are written back unchanged with the rest of the
                    // state. The commit makes the update visible before the redirect.
                    DB.Item.update(conn, id, state, 1.0f, true);
                    conn.commit();
                }
            } catch (SQLException e) {
                // On an SQL failure the work is rolled back, and the error goes to the outer catch.
                if (conn != null) conn.rollback();
                throw e;
            }
            // The redirect is sent whether or not a matching item was found.
            response.sendRedirect("/list");
        } catch (Exception e) {
            logger.error(Utils.ThrowableToString(e));
            throw new ServletException(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
