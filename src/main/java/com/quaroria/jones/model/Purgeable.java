package com.quaroria.jones.model;

import com.quaroria.jones.operation.OperationOwner;
import com.quaroria.jones.utils.ModificationKey;

import java.sql.SQLException;

/**
 * 
 * An object that can be considered for purging, based on its local storage id
 * and last accessed time.
 *
 */
public interface Purgeable extends OperationOwner {

	/**
	 * Stores the object's current state; implementations may throw SQLException.
	 */
	public void persist() throws SQLException;
	
	public String getId();
	
	public long getLastAccessedTime();

	/**
	 * The key identifies who is allowed to make the modification.
	 */
	public void setLastAccessedTime(ModificationKey key, long time);

	public String getLocalStorageId();

}
