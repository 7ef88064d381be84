/*
 * Defines the SQL table of pointers to other trust lists and the statements to read, insert,
 * create, drop and empty it. TABLE_COLS fixes column order and types for both CREATE and INSERT,
 * so the i-th ? of INSERT binds the i-th listed column.
 */
package at.gv.egovernment.moa.sig.tsl.database.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OtherTSLPointer extends SQLTableBasics {
	
	public static final String NAME = "OtherTSLPointer";
	
	public enum COLS {
		tslLocationURL,
		tslType,//URI
		mimeType, // URI
		territory, // CHAR(2)
		dlLocation, //URI
		verified,
		processed
	}
	
	public static final List<Pair> TABLE_COLS;
	static {
		final List<Pair> cols = new ArrayList<Pair>();
		cols.add(Pair.newInstance(COLS.tslLocationURL.name(), T.URI));
		cols.add(Pair.newInstance(COLS.tslType.name(), T.URI));
		cols.add(Pair.newInstance(COLS.mimeType.name(), T.URI));
		cols.add(Pair.newInstance(COLS.territory.name(), T.CC));
		cols.add(Pair.newInstance(COLS.dlLocation.name(), T.URI));
		// verified and processed are stored as integers; DigitalIdContext.CLEAN_UP_NOT_ON_TSL
		// keeps only certificate rows whose list has both set to 1.
		cols.add(Pair.newInstance(COLS.verified.name(), T.Int));
		cols.add(Pair.newInstance(COLS.processed.name(), T.Int));
		
		TABLE_COLS = Collections.unmodifiableList(cols);
	}
	
	
	public static final String SELECT_ALL = "SELECT * FROM " + NAME + ";"; 

	public static final String SELECT_BY_DOWNLOADURL = "SELECT * FROM " + OtherTSLPointer.NAME + " WHERE " + 
			OtherTSLPointer.COLS.tslLocationURL.name() + "=?;";

	/**
	 * Declared after the static block so TABLE_COLS is already set when this string is built.
	 */
	public static final String INSERT = "INSERT INTO " + OtherTSLPointer.NAME + "(" + buildInsertQueryKeys(TABLE_COLS) + ") VALUES (" + buildInsertQueryValues(TABLE_COLS) + ");";

	public static final String CREATE = "CREATE TABLE " + NAME + " (id " + T.ID.toString() + " PRIMARY KEY AUTOINCREMENT, "
			+ buildCreateTableQuery(TABLE_COLS) + ")";
	
	public static final String DROP = "DROP TABLE IF EXISTS " + NAME + ";";
	
	/**
	 * Unlike DROP, removes every row but keeps the table.
	 */
	public static final String CLEAN_UP = "DELETE FROM " + OtherTSLPointer.NAME + ";";
	
}
