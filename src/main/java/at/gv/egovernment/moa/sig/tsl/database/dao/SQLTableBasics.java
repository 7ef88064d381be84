/*
 * Provides the column type names and the string builders shared by the table classes; each builder
 * walks a list of name/type pairs and returns a comma-separated fragment.
 */
package at.gv.egovernment.moa.sig.tsl.database.dao;

import java.util.List;

public class SQLTableBasics {
	
	/**
	 * toString returns the SQL type text, which buildCreateTableQuery appends after each column
	 * name.
	 */
	public enum T {
		ID("INTEGER"),
		BIGINT("VARCHAR(265)"),
		URI("VARCHAR(256)"),
		DATE("Long"),
		HASH("CHAR(20)"),
		XML("TEXT"),
		TEXT("TEXT"),
		Long("BIGINT"),
		Int("INTEGER"),
		BLOB("BLOB"),
		CC("CHAR(2)"),
		BOOL("INTEGER"),
		DTyp("CHAR(64)"),
		DN("TEXT")
		;
		
		public String s_;
		
		T(String s) {
			s_ = s;
		}
		
		public String toString() {
			return s_;
		}
	}
	
	public static class Pair {
		
		private final String name;
		private final T type;
		
		private Pair(String name, T type) {
			this.name = name;
			this.type = type;
		}
		
		public String getName() {
			return name;
		}
		
		public T getType() {
			return type;
		}
		
		public static Pair newInstance(String newFirst, T newSecond) {
			return new Pair(newFirst, newSecond);
		}
	}
	
	/**
	 * Appends a trailing comma after every column and cuts the last one off, e.g. territory
	 * CHAR(2),tsp TEXT; an empty list makes substring(0, -1) throw
	 * StringIndexOutOfBoundsException, so at least one column is required.
	 */
	protected static String buildCreateTableQuery(List<Pair> cols) {
		String sql = "";
		for (Pair el : cols) {
			sql += el.getName() + " " + el.getType().toString() + ",";
		}
		return sql.substring(0, sql.length() - 1);
	}
	
	protected static String buildInsertQueryKeys(List<Pair> cols) {
		String sql = "";
		for (Pair el : cols) {
			sql += el.getName() + ",";
		}
		return sql.substring(0, sql.length()-1);
	}
	
	/**
	 * Emits one ? per column, e.g. three columns give ?,?,?; the list must likewise be non-empty.
	 */
	protected static String buildInsertQueryValues(List<Pair> cols) {
		String sql = "";
		for(int i=0;i<cols.size();i++) {
			sql += "?,";
		}
		return sql.substring(0, sql.length()-1);
	}

}
