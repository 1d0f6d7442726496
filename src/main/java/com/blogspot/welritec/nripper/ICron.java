/*
 * A job contract: Do performs one unit of work and may throw SQLException.
 */
package com.blogspot.welritec.nripper;

import java.sql.SQLException;

public interface ICron {
	
	public void Do () throws SQLException;
}
