/*
 * Runs one batch of snap delete propagation through DB.Snap.deletePropergate and commits it,
 * logging how many rows it handled.
 */
package com.blogspot.welritec.nripper;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapDeletePropergateCron implements ICron{

	protected static Logger logger = LoggerFactory.getLogger(SnapDeletePropergateCron.class);
	/**
	 * Batch size handed to deletePropergate on each run.
	 */
	private long UNIT = 100;

	public void Do() throws SQLException{
		Connection conn = null;

		try{
			conn = DB.getConnection();
			
			int count = DB.Snap.deletePropergate(conn,UNIT);
			
			if(count == 0){
				logger.debug("noop.");
			}
			else{
				logger.info(count + " items processed.");
			}
			conn.commit();
		}
		catch(SQLException e){
			// SQL failures are rolled back and rethrown to the caller.
			if(conn != null) conn.rollback();
			throw e;
		}
		catch(Exception e){
			// Other failures are only logged, with no commit; the connection is still closed
			// below.
			logger.error(Utils.ThrowableToString(e));
		}
		finally{
			if(conn != null){
				try{ conn.close(); }catch(Exception e){};
			}
		}
	}


}
