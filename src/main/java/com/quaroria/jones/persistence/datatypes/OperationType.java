/*
 * Maps Operation-typed entity fields to a string column for ORMLite. When an entity is saved, each
 * operation is stored by its id. When an entity is read, resultToSqlArg fetches the raw column
 * string and passes it to sqlArgToJava. One shared instance is exposed through getSingleton. The
 * type matches any field declared as Operation or a subtype, and it can serve neither as an id nor
 * as a comparable column.
 */
package com.quaroria.jones.persistence.datatypes;

import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.persistence.Persistent;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * based on BaseDataType
 */
public class OperationType extends BaseDataType {
	
	private static final OperationType _singleton = new OperationType();
	private static final String[] _associatedClassNames = {
		"com.quaroria.jones.utils.operation.Operation"
	};
	
	private OperationType() {
		super(SqlType.STRING, new Class[0]);
	}
	
	protected OperationType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	public static OperationType getSingleton() {
		return _singleton;
	}
	
	public String[] getAssociatedClassNames() {
		return _associatedClassNames;
	}
	
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos)
			throws SQLException {
		return null;
	}
	
	/**
	 * An operation that is not Persistent is written as SQL NULL. A value that is not an Operation
	 * fails the cast and is rethrown as an SQLException that carries the value.
	 */
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		try {
			Operation<?> operation = (Operation<?>)javaObject; 
			return ((operation instanceof Persistent) ? operation.getId() : null);
		} catch (Exception e) {
			throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
		}
	}
	
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		throw new SQLException("Default values for Operation types are not supported");
	}
	
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
			throws SQLException {
		return results.getString(columnPos);
	}
	
	public boolean isValidForField(Field field) {
		return Operation.class.isAssignableFrom(field.getType());
	}
	
	public boolean isComparable() {
		return false;
	}
	
	public boolean isAppropriateId() {
		return false;
	}
	
    public Class<?> getPrimaryClass() {
        return Operation.class;
    }
}
