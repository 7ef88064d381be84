/*
 * Defines the SQL table of trust service certificate entries and the statement strings used on it.
 * COLS names the columns, TABLE_COLS pairs them with SQL types, and the SQLTableBasics builders
 * turn that list into the CREATE and INSERT text. Rows point back to their source list through
 * tslURL, which both delete statements filter on.
 */
package at.gv.egovernment.moa.sig.tsl.database.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import org.etsi.uri._02231.v2_.ExtensionsListType;

public class DigitalIdContext extends SQLTableBasics {
	
	public static final String NAME = "DigitalIdContext";
	
	public enum COLS {
		territory,
		tslURL, 
		tsp, 
		startDate, 
		endDate, 
		status, // URI
		sType, // URI
		sExt, // BLOB
		entryType, // CHAR(64)
		hash, //CHAR(20)
		ski, //CHAR(20)
		subDN, //TEXT
		subDNnormHash, //CHAR(20)
		notBefore, // Date
		notAfter, // Date
	}
	
	/**
	 * Marks which columns hold serialized objects and the type to restore them as; only sExt is
	 * listed.
	 */
	public static final EnumMap<COLS, Class<?>> BLOB_DEF = new EnumMap<DigitalIdContext.COLS, Class<?>>(COLS.class);
	static {
		BLOB_DEF.put(COLS.sExt, ExtensionsListType.class);
	}
	
	/**
	 * Column order here fixes both the CREATE column order and the INSERT placeholder order, so
	 * the i-th ? of INSERT binds the i-th entry; the id column is left out so the database assigns
	 * it.
	 */
	public static final List<Pair> TABLE_COLS;
	static {
		final List<Pair> cols = new ArrayList<Pair>();
		cols.add(Pair.newInstance(COLS.territory.name(), T.CC));
		cols.add(Pair.newInstance(COLS.tslURL.name(), T.URI));
		cols.add(Pair.newInstance(COLS.tsp.name(), T.TEXT));
		cols.add(Pair.newInstance(COLS.startDate.name(), T.DATE));
		cols.add(Pair.newInstance(COLS.endDate.name(), T.DATE));
		cols.add(Pair.newInstance(COLS.status.name(), T.URI));
		cols.add(Pair.newInstance(COLS.sType.name(), T.URI));
		cols.add(Pair.newInstance(COLS.sExt.name(), T.BLOB));
		cols.add(Pair.newInstance(COLS.entryType.name(), T.DTyp));
		cols.add(Pair.newInstance(COLS.hash.name(), T.HASH));
		cols.add(Pair.newInstance(COLS.ski.name(), T.HASH));
		cols.add(Pair.newInstance(COLS.subDN.name(), T.DN));
		cols.add(Pair.newInstance(COLS.subDNnormHash.name(), T.HASH));
		cols.add(Pair.newInstance(COLS.notBefore.name(), T.DATE));
		cols.add(Pair.newInstance(COLS.notAfter.name(), T.DATE));
		
		TABLE_COLS = Collections.unmodifiableList(cols);
	}
	
	/**
	 * Built after the static block above because static fields initialize in textual order; moved
	 * above it, TABLE_COLS would still be null here.
	 */
	public static final String CREATE = "CREATE TABLE " + NAME + " (id " + T.ID.toString() + " PRIMARY KEY AUTOINCREMENT, " + buildCreateTableQuery(TABLE_COLS) + ")";
	
	
	public static final String DROP = "DROP TABLE IF EXISTS " + NAME;
	
	public static final String INSERT = "INSERT INTO " + DigitalIdContext.NAME + "(" + buildInsertQueryKeys(TABLE_COLS) + ") VALUES (" + buildInsertQueryValues(TABLE_COLS) + ");";
	
	public static final String CLEAN_UP = "DELETE FROM " + DigitalIdContext.NAME + " WHERE " + DigitalIdContext.COLS.tslURL.name() + "=?;";

	/**
	 * Deletes rows whose list URL is not among pointers with verified=1 and processed=1.
	 */
	public static final String CLEAN_UP_NOT_ON_TSL = "DELETE FROM " + DigitalIdContext.NAME + " WHERE " + DigitalIdContext.COLS.tslURL.name() + 
			" NOT IN (SELECT DISTINCT " + OtherTSLPointer.COLS.tslLocationURL.name() + " FROM " + OtherTSLPointer.NAME + " WHERE " + OtherTSLPointer.COLS.verified.name() + "=1 AND " + OtherTSLPointer.COLS.processed.name() + " =1);";
	
	/**
	 * An endDate of NULL is replaced by the third parameter, so an open entry counts as valid
	 * until now: with startDate 100, endDate NULL and now 200, a check at 150 matches but one at
	 * 250 does not.
	 */
	public static final String EVALUATE_CERT = "SELECT * FROM " + NAME + 
										" WHERE " + COLS.hash.name() + " = ? AND ? BETWEEN " + COLS.startDate + " AND COALESCE(" + COLS.endDate + ", ?);";
	
	
	/**
	 * Indices of the three ? in EVALUATE_CERT, in their textual order.
	 */
	public static final int EVALUATE_CERT_PARAM_FINGERPRINT = 1;
	public static final int EVALUATE_CERT_PARAM_CHECKAT = 2;
	public static final int EVALUATE_CERT_PARAM_NOW = 3;
	
}
