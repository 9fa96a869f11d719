/*
 * Wraps a JDBC connection with helpers that bind positional arguments to prepared statements and
 * turn result rows into string maps. It also offers record-level insert, update and save, built
 * from table metadata that subclasses supply through getSqlDatabase. Subclasses open the
 * connection in connect, describe the schema, and return generated keys from insertQuery. save
 * picks insert or update by whether the key field is set, and saveOTM and saveMTM sync child rows
 * by position through save. Transactions nest through a shared counter, and column names are
 * wrapped in the START_VAL and STOP_VAL quote characters, backticks by default.
 */
package belnorix.db.common;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belnorix.db.model.DatabaseModel;
import belnorix.db.model.TableModel;
import belnorix.db.sql.SqlColumn;
import belnorix.db.sql.SqlDatabase;
import belnorix.db.sql.SqlTable;
import belnorix.event.EventMessage;
import belnorix.event.MessageBus;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.AppLogger;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;
import belnorix.util.ObjectUtil;
import belnorix.util.StringUtil;

public abstract class SqlConnection {

	protected Connection connection;
	/**
	 * When true, insertRecord and updateRecord cut string values longer than the column's maxLen
	 * before binding; a maxLen of -1 means no limit.
	 */
	protected boolean autoTruncate = false;
	/**
	 * Quote characters placed around column names in generated SQL; subclasses can assign other
	 * characters.
	 */
	protected char START_VAL = '`';
	protected char STOP_VAL = '`';
	/**
	 * Scroll type and concurrency used by queryResultSet; both stay null until its first call,
	 * which probes the driver and stores the choice for later calls.
	 */
	protected Integer resultSetType = null;
	protected Integer resultSetConcur = null;

	public abstract SqlDatabase getSqlDatabase() throws IOException, SQLException;

	public abstract void updateTable(TableModel tableModel) throws SQLException, IOException;

	public abstract void resetSqlDatabase();

	public abstract void initModel(DatabaseModel databaseModel) throws SQLException, IOException;

	public abstract Integer insertQuery(String sql, Object... args) throws SQLException;

	public Connection getConnection() {
		return connection;
	}

	public boolean isAutoTruncate() {
		return autoTruncate;
	}

	public void setAutoTruncate(boolean autoTruncate) {
		this.autoTruncate = autoTruncate;
	}

	public char getStartVal() {
		return START_VAL;
	}

	public char getStopVal() {
		return STOP_VAL;
	}

	public String applyStartStop(String value) {
		return START_VAL + value + STOP_VAL;
	}

	/**
	 * Holds the statement while queryResultSet is executing it, so cancelLastStatement can cancel
	 * it; it is cleared once execute returns.
	 */
	protected PreparedStatement lastPreparedStatement = null;

	/**
	 * Count of startTransaction calls not yet matched by commit; zero means the connection is in
	 * auto-commit mode.
	 */
	protected int transactionCounter = 0;

	/**
	 * Leaves a name untouched if either end already carries a quote character, so `id` is not
	 * quoted twice, while name becomes `name` with the default characters. Null and empty names
	 * pass through unchanged.
	 */
	public String encloseCol(String colname) {
		if (colname == null || colname.length() == 0) {
			return colname;
		}
		if (colname.charAt(0) == START_VAL || colname.charAt(colname.length() - 1) == STOP_VAL) {
			return colname;
		} else {
			return START_VAL + colname + STOP_VAL;
		}
	}

	/**
	 * A null type counts as forward-only because queryResultSet has not yet probed the driver.
	 */
	public boolean isForwardOnly() {
		if (resultSetType == null)
			return true;
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			return true;
		}
		return false;
	}

	/**
	 * Only the outermost call turns auto-commit off. For example, start, start, commit, commit
	 * keeps auto-commit off until the second commit, which commits the work of both levels
	 * together.
	 */
	public void startTransaction() throws SQLException {
		if (transactionCounter == 0) {
			connection.setAutoCommit(false);
		}
		transactionCounter++;
	}

	/**
	 * Inner commits only lower the count; the real commit and the return to auto-commit happen
	 * when the count reaches zero. Throws when no transaction is open, so the count never goes
	 * negative.
	 */
	public void commit() throws SQLException {
		if (transactionCounter == 0) {
			throw new SQLException("Not in a transaction");
		}
		transactionCounter--;
		if (transactionCounter == 0) {
			connection.commit();
			connection.setAutoCommit(true);
		}
	}

	/**
	 * Discards every nesting level at once and restores auto-commit, so later commit calls from
	 * outer levels throw "Not in a transaction".
	 */
	public void rollback() throws SQLException {
		if (transactionCounter == 0) {
			throw new SQLException("Not in a transaction");
		}
		transactionCounter = 0;
		connection.rollback();
		connection.setAutoCommit(true);
	}

	/**
	 * JDBC parameters are 1-based, so args[0] binds to the first placeholder. The caller owns the
	 * returned statement and must close it.
	 */
	public PreparedStatement prepareStatement(String sql, Object... args) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int x = 0; x < args.length; x++) {
			ps.setObject(x + 1, args[x]);
		}
		return ps;
	}

	/**
	 * Returns only the first row, keyed by column label (the alias when one is given), with each
	 * value read by getString; returns null when the query yields no rows.
	 */
	public BaseStringMap queryStringMap(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepareStatement(sql, args);) {
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					BaseStringMap m = new BaseStringMap();
					int colCount = rs.getMetaData().getColumnCount();
					for (int colNo = 1; colNo <= colCount; colNo++) {
						String colName = rs.getMetaData().getColumnLabel(colNo);
						m.setProperty(colName, rs.getString(colNo));
					}
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Converts the row the cursor currently points at, so the caller must call next first; the
	 * result set is neither advanced nor closed.
	 */
	public static BaseStringMap resultSet2StringMap(ResultSet rs) throws SQLException {
		BaseStringMap m = new BaseStringMap();
		int colCount = rs.getMetaData().getColumnCount();
		for (int colNo = 1; colNo <= colCount; colNo++) {
			String colName = rs.getMetaData().getColumnLabel(colNo);
			m.setProperty(colName, rs.getString(colNo));
		}
		return m;
	}

	/**
	 * clazz picks the typed getter used on column 1 of the first row; a null or unlisted class
	 * falls back to getObject. Getters such as getInt return 0 for SQL NULL, so queryInteger gives
	 * 0 for a null value and null only when there is no row.
	 */
	public Object queryValue(String sql, Class clazz, Object... args) throws SQLException {
		try (PreparedStatement ps = prepareStatement(sql, args);) {
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					if (clazz != null) {
						if (clazz == Integer.class) {
							return rs.getInt(1);
						} else if (clazz == Long.class) {
							return rs.getLong(1);
						} else if (clazz == Float.class) {
							return rs.getFloat(1);
						} else if (clazz == Double.class) {
							return rs.getDouble(1);
						} else if (clazz == String.class) {
							return rs.getString(1);
						} else if (clazz == BigDecimal.class) {
							return rs.getBigDecimal(1);
						} else if (clazz == Date.class) {
							return rs.getDate(1);
						} else if (clazz == java.util.Date.class) {
							java.sql.Date d = rs.getDate(1);
							if (d == null) {
								return null;
							} else {
								return new java.util.Date(d.getTime());
							}
						} else {
							return rs.getObject(1);
						}
					} else {
						return rs.getObject(1);
					}
				} else {
					return null;
				}
			}
		}
	}

	public Long queryLong(String sql, Object... args) throws SQLException {
		return (Long) queryValue(sql, Long.class, args);
	}

	public Integer queryInteger(String sql, Object... args) throws SQLException {
		return (Integer) queryValue(sql, Integer.class, args);
	}

	/**
	 * Executes at once and returns the still-open statement so the caller can read
	 * getGeneratedKeys; closing it is the caller's job.
	 */
	public PreparedStatement _insertQuery(String sql, Object... args) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
		for (int x = 0; x < args.length; x++) {
			ps.setObject(x + 1, args[x]);
		}
		ps.execute();
		return ps;
	}

	/**
	 * Returns every row, unlike queryStringMap, and reads values through getObject and toString,
	 * so numbers and dates take their Java string form. Column labels are read once before the row
	 * loop, and an empty result gives an empty list.
	 */
	public List queryList(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql);) {
			for (int x = 0; x < args.length; x++) {
				ps.setObject(x + 1, args[x]);
			}
			try (ResultSet rs = ps.executeQuery();) {
				int colCount = rs.getMetaData().getColumnCount();
				String[] colNames = new String[colCount];
				for (int x = 0; x < colCount; x++) {
					colNames[x] = rs.getMetaData().getColumnLabel(x + 1);
				}
				List records = new ArrayList();
				while (rs.next()) {
					BaseStringMap m = new BaseStringMap();
					for (int x = 0; x < colCount; x++) {
						Object val = rs.getObject(x + 1);
						if (val != null) {
							val = val.toString();
						}
						m.setProperty(colNames[x], (String) val);
					}
					records.add(m);
				}
				return records;
			}
		}
	}

	/**
	 * Indexes the rows by the string value of keyCol; when two rows share a key, the later row
	 * replaces the earlier one.
	 */
	public Map<String, BaseStringMap> queryMap(String keyCol, String sql, Object... args) throws SQLException {
		List<BaseStringMap> records = queryList(sql, args);
		Map<String, BaseStringMap> result = new HashMap<>();
		for (BaseStringMap m : records) {
			String key = m.getProperty(keyCol);
			result.put(key, m);
		}
		return result;
	}

	/**
	 * Turns a string into the value bound for the column's internal type. For booleans, "true" in
	 * any case or "1" gives 1 and anything else gives 0, so "yes" gives 0. Numeric and real values
	 * go through the tryParse helpers and dates through string2datetime; text and other types stay
	 * strings.
	 */
	public Object castColValue(SqlColumn sqlCol, String colval) {
		if (colval == null) {
			return colval;
		}
		if (sqlCol.internalType == SqlColumn.DataType.BOOLEAN) {
			if ("true".equalsIgnoreCase(colval)) {
				return 1;
			}
			if ("1".equals(colval)) {
				return 1;
			}
			return 0;
		}
		if (sqlCol.internalType == SqlColumn.DataType.NUMERIC) {
			return NumberUtil.tryParseLong(colval);
		}
		if (sqlCol.internalType == SqlColumn.DataType.REAL) {
			return NumberUtil.tryParseDouble(colval);
		}
		if (sqlCol.internalType == SqlColumn.DataType.TEXT) {
			return colval;
		}
		if (sqlCol.internalType == SqlColumn.DataType.DATE) {
			return DateUtil.string2datetime(colval);
		}
		return colval;
	}

	/**
	 * Builds INSERT INTO table (`a`, `b`) VALUES (?, ?) from the map keys that match a table
	 * column, in the map's key order; keys with no column are skipped. params collects values in
	 * the same order as the column list, so the placeholders line up, and insertQuery returns the
	 * generated key.
	 */
	public Integer insertRecord(String table, BaseStringMap map) throws IOException, SQLException {
		SqlTable sqlTable = getSqlDatabase().getTable(table);
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(sqlTable.getTableRef());
		sql.append(" (");
		Set<String> keys = map.getMap().keySet();
		int colCount = 0;
		for (String key : keys) {
			SqlColumn sqlCol = sqlTable.getColumn(key);
			if (sqlCol != null) {
				if (colCount > 0) {
					sql.append(", ");
				}
				sql.append(START_VAL).append(sqlCol.name).append(STOP_VAL);

				String colval = map.getProperty(key);
				// For example, with maxLen 5 the value abcdefgh is bound as abcde.
				if (colval != null && autoTruncate) {
					int maxColLen = sqlTable.getColumnByName(key).maxLen;
					if (maxColLen != -1 && colval.length() > maxColLen) {
						colval = colval.substring(0, maxColLen);
					}
				}
				params.add(castColValue(sqlTable.getColumn(key), colval));
				colCount++;
			}
		}
		sql.append(") ");

		sql.append("VALUES (");
		// Writes one placeholder for each column actually added, so the count matches params.
		for (int x = 0; x < colCount; x++) {
			if (x > 0) {
				sql.append(", ");
			}
			sql.append("?");
		}
		sql.append(")");

		return insertQuery(sql.toString(), params.toArray());
	}

	/**
	 * Returns the flag from JDBC execute: true when the first result is a result set, false when
	 * it is an update count. The statement is closed before returning.
	 */
	public boolean query(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql);) {
			for (int x = 0; x < args.length; x++) {
				ps.setObject(x + 1, args[x]);
			}
			return ps.execute();
		}
	}

	/**
	 * Returns the number of rows affected.
	 */
	public int queryUpdate(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql);) {
			for (int x = 0; x < args.length; x++) {
				ps.setObject(x + 1, args[x]);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * On the first call, asks the driver whether scroll-insensitive read-only result sets are
	 * supported, and uses forward-only read-only otherwise; later calls reuse the stored pair. The
	 * statement closes when the returned result set is closed, or at once when execution fails.
	 */
	public ResultSet queryResultSet(String sql, Object... args) throws SQLException {
		if (resultSetType == null || resultSetConcur == null) {
			if (connection.getMetaData().supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
				resultSetConcur = ResultSet.CONCUR_READ_ONLY;
			} else {
				resultSetType = ResultSet.TYPE_FORWARD_ONLY;
				resultSetConcur = ResultSet.CONCUR_READ_ONLY;
			}
		}
		PreparedStatement ps = connection.prepareStatement(sql, resultSetType, resultSetConcur);
		lastPreparedStatement = ps;
		try {
			for (int x = 0; x < args.length; x++) {
				ps.setObject(x + 1, args[x]);
			}
			ps.execute();
		} catch (SQLException ex) {
			ps.close();
			throw ex;
		}
		lastPreparedStatement = null;
		ps.closeOnCompletion();
		return ps.getResultSet();
	}

	/**
	 * Builds the same single-row map as queryStringMap but reads through queryResultSet with
	 * getObject and toString; returns null when there is no row.
	 */
	public BaseStringMap queryBsm(String sql, Object... args) throws SQLException {
		BaseStringMap bsm = new BaseStringMap();
		try (ResultSet rs = queryResultSet(sql, args);) {
			if (rs.next()) {
				int colCount = rs.getMetaData().getColumnCount();
				for (int x = 0; x < colCount; x++) {
					String name = rs.getMetaData().getColumnLabel(x + 1);
					Object value = rs.getObject(x + 1);
					if (value != null) {
						bsm.setProperty(name, value.toString());
					} else {
						bsm.setProperty(name, (String) null);
					}
				}
				return bsm;
			} else {
				return null;
			}
		}
	}

	/**
	 * Stops once the list holds limit rows. The check follows the add, so a limit of 0 still
	 * returns one row when any exists. A column whose fetch fails is printed to standard error and
	 * stored as null instead of failing the row.
	 */
	public List<BaseStringMap> queryBsmListLimit(Integer limit, String sql, Object... args) throws SQLException {
		List<BaseStringMap> list = new ArrayList<>();
		try (ResultSet rs = queryResultSet(sql, args);) {
			while (rs.next()) {
				int colCount = rs.getMetaData().getColumnCount();
				BaseStringMap bsm = new BaseStringMap();
				for (int x = 0; x < colCount; x++) {
					String name = rs.getMetaData().getColumnLabel(x + 1);
					Object value = null;
					try {
						value = rs.getObject(x + 1);
					} catch (Exception ex) {
						System.err.println("Error fetching col value: " + name + ": " + ex.getMessage());
					}
					if (value != null) {
						bsm.setProperty(name, value.toString());
					} else {
						bsm.setProperty(name, (String) null);
					}
				}
				list.add(bsm);
				if (list.size() >= limit) {
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Reads every row, and any fetch error propagates, unlike queryBsmListLimit.
	 */
	public List<BaseStringMap> queryBsmList(String sql, Object... args) throws SQLException {
		List<BaseStringMap> list = new ArrayList<>();
		try (ResultSet rs = queryResultSet(sql, args);) {
			while (rs.next()) {
				int colCount = rs.getMetaData().getColumnCount();
				BaseStringMap bsm = new BaseStringMap();
				for (int x = 0; x < colCount; x++) {
					String name = rs.getMetaData().getColumnLabel(x + 1);
					Object value = rs.getObject(x + 1);
					if (value != null) {
						bsm.setProperty(name, value.toString());
					} else {
						bsm.setProperty(name, (String) null);
					}
				}
				list.add(bsm);
			}
		}
		return list;
	}

	/**
	 * Static form of the row conversion for callers stepping through their own result set; a
	 * failing column is logged with its table name and stored as null.
	 */
	public static BaseStringMap record2bsm(ResultSet rs) throws SQLException {
		BaseStringMap bsm = new BaseStringMap();
		int colCount = rs.getMetaData().getColumnCount();
		for (int x = 0; x < colCount; x++) {
			String name = rs.getMetaData().getColumnLabel(x + 1);
			Object value = null;
			try {
				value = rs.getObject(x + 1);
			} catch (Exception ex) {
				String tbl = rs.getMetaData().getTableName(x + 1);
				AppLogger.error("Error fetching column data \"" + tbl + "." + name + "\"", ex);
			}
			if (value != null) {
				bsm.setProperty(name, value.toString());
			} else {
				bsm.setProperty(name, (String) null);
			}
		}
		return bsm;
	}

	/**
	 * After saving, posts an "SqlConnection.save" event on the MessageBus singleton carrying the
	 * object and its class name.
	 */
	public Integer save(String table, String pkField, BaseStringMapObject object) throws IOException, SQLException {
		Integer id = save(table, pkField, object.getBaseStringMap());
		// send save message
		EventMessage m = new EventMessage("SqlConnection.save");
		m.setProp("value", object);
		m.setProp("className", object.getClass().getName());
		MessageBus.getInstance().sendMessage(m);
		return id;
	}

	/**
	 * A null key value means insert; any other value means update by that key. An "edited" column
	 * is stamped with the current datetime on every save, and "created" only when it is empty, so
	 * an existing creation time survives updates. The map is changed in place with the stamps and,
	 * on insert, the new id.
	 */
	public Integer save(String table, String pkField, BaseStringMap map) throws IOException, SQLException {
		String pkVal = map.getProperty(pkField);

		if (getSqlDatabase().hasColumn(table, "edited")) {
			map.setProperty("edited", DateUtil.nowDatetime());
		}
		if (getSqlDatabase().hasColumn(table, "created")) {
			if (StringUtil.isEmpty(map.getProperty("created"))) {
				map.setProperty("created", DateUtil.nowDatetime());
			}
		}

		if (pkVal == null) {
			Integer id = insertRecord(table, map);
			map.setProperty(pkField, id);
			return id;
		} else {
			// The key column is quoted and its value bound as a parameter. For an update, the
			// returned id is the parsed key string, not a database result.
			updateRecord(table, START_VAL + pkField + STOP_VAL + " = ?", map, new Object[] { pkVal });
			return NumberUtil.tryParseInt(pkVal);
		}
	}

	/**
	 * Syncs the child rows that point at refId with the list by position. The i-th existing row,
	 * in sort order when the table has a sort column, is overwritten with the i-th object; extra
	 * objects are inserted and leftover old rows are deleted by primary key. A null or empty list
	 * deletes all child rows.
	 */
	public void saveOTM(String table, String refField, Integer refId, List objects) throws IOException, SQLException {
		if (objects == null || objects.size() == 0) {
			query("delete from " + table + " where " + refField + " = ?", refId);
			return;
		}
		SqlTable t = getSqlDatabase().getTable(table);
		SqlColumn pk = null;
		// The first column flagged as primary key is the one used for save and delete.
		for (SqlColumn col : t.getColumns()) {
			if (col.primaryKey) {
				pk = col;
				break;
			}
		}

		String sql = "select * from " + table + " where " + refField + " = ? ";
		if (t.hasColumn("sort")) {
			sql += " order by sort";
		}
		List<BaseStringMap> oldObjs = queryList(sql, refId);

		for (int x = 0; x < objects.size(); x++) {
			BaseStringMap rec;
			if (x < oldObjs.size()) {
				rec = oldObjs.get(x);
			} else {
				rec = new BaseStringMap();
			}
			Object object = objects.get(x);
			// Copies values from the object's fields of the same name. It skips the key, sort and
			// timestamp columns so that save keeps the reused row's id and sets the stamps itself.
			// Dates are turned into datetime strings first.
			for (SqlColumn col : t.getColumns()) {
				if (col.primaryKey || "sort".equals(col.name) || "edited".equals(col.name)
						|| "created".equals(col.name)) {
					continue;
				}
				Object value = ObjectUtil.getObjectValue(object, col.name);
				if (value instanceof java.util.Date) {
					value = DateUtil.datetime2string((java.util.Date) value);
				}
				rec.setProperty(col.name, value == null ? null : value.toString());
			}
			rec.setProperty(refField, refId);
			if (t.hasColumn("sort")) {
				// Sets sort to the list index, so the rows come back in list order next time.
				rec.setProperty("sort", x);
			}
			save(table, pk.name, rec);
		}

		// For example, with 5 old rows and 3 objects, rows 0 to 2 are updated and rows 3 and 4 are
		// deleted.
		if (oldObjs.size() <= objects.size()) {
			return;
		}

		for (int x = objects.size(); x < oldObjs.size(); x++) {
			BaseStringMap rec = oldObjs.get(x);
			Integer id = rec.getPropertyInt(pk.name);
			query("delete from " + table + " where " + pk.name + " = ?", id);
		}
	}

	/**
	 * Works like saveOTM, but each link row stores only objectField, read from each object, next
	 * to refField. An object whose field is null is skipped, yet it still counts toward the delete
	 * threshold, so the old row at that position stays unchanged.
	 */
	public void saveMTM(String table, String refField, Integer refId, String objectField, List objects)
			throws IOException, SQLException {
		if (objects == null || objects.size() == 0) {
			query("delete from " + table + " where " + refField + " = ?", refId);
			return;
		}
		SqlTable t = getSqlDatabase().getTable(table);
		SqlColumn pk = null;
		for (SqlColumn col : t.getColumns()) {
			if (col.primaryKey) {
				pk = col;
				break;
			}
		}

		String sql = "select * from " + table + " where " + refField + " = ? ";
		if (t.hasColumn("sort")) {
			sql += " order by sort";
		}
		List<BaseStringMap> oldObjs = queryList(sql, refId);

		for (int x = 0; x < objects.size(); x++) {
			BaseStringMap bsm;
			if (x < oldObjs.size()) {
				bsm = oldObjs.get(x);
			} else {
				bsm = new BaseStringMap();
			}
			Object o = objects.get(x);
			Object value = ObjectUtil.getObjectValue(o, objectField);
			if (value != null) {
				bsm.setProperty(objectField, value.toString());
				bsm.setProperty(refField, refId);
				if (t.hasColumn("sort")) {
					bsm.setProperty("sort", x);
				}
				save(table, pk.name, bsm);
			}
		}

		if (oldObjs.size() <= objects.size()) {
			return;
		}

		for (int x = objects.size(); x < oldObjs.size(); x++) {
			BaseStringMap rec = oldObjs.get(x);
			Integer id = rec.getPropertyInt(pk.name);
			query("delete from " + table + " where " + pk.name + " = ?", id);
		}
	}

	/**
	 * Puts a backslash before each single quote, so O'Neil becomes O\'Neil; all other characters
	 * are left as they are.
	 */
	public String escapeValue(String value) {
		return value.replace("'", "\\'");
	}

	/**
	 * Passes no where arguments, so sqlWhere must be complete SQL text with no placeholders.
	 */
	public int updateRecord(String table, String sqlWhere, BaseStringMap map) throws IOException, SQLException {
		return updateRecord(table, sqlWhere, map, new Object[0]);
	}

	/**
	 * Builds UPDATE table SET `a` = ?, ... WHERE sqlWhere from map keys that match non-key
	 * columns. whereArgs are appended after the SET values so they fill the placeholders in
	 * sqlWhere, and the affected row count is returned.
	 */
	private int updateRecord(String table, String sqlWhere, BaseStringMap map, Object[] whereArgs)
			throws IOException, SQLException {
		SqlTable sqlTable = getSqlDatabase().getTable(table);
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(sqlTable.getTableRef());
		sql.append(" SET ");
		Set<String> keys = map.getMap().keySet();
		int colCount = 0;
		for (String key : keys) {
			SqlColumn sqlCol = sqlTable.getColumnByName(key);
			if (sqlCol != null && !sqlCol.primaryKey) {
				if (colCount > 0) {
					sql.append(", ");
				}
				sql.append(START_VAL).append(sqlCol.name).append(STOP_VAL).append(" = ?");

				String colval = map.getProperty(key);
				if (colval != null && autoTruncate) {
					int maxColLen = sqlTable.getColumnByName(key).maxLen;
					if (maxColLen != -1 && colval.length() > maxColLen) {
						colval = colval.substring(0, maxColLen);
					}
				}
				params.add(castColValue(sqlTable.getColumn(key), colval));
				colCount++;
			}
		}
		sql.append(" WHERE ").append(sqlWhere);
		for (Object arg : whereArgs) {
			params.add(arg);
		}
		return queryUpdate(sql.toString(), params.toArray());
	}

	/**
	 * Puts the table name into the statement as given, without quoting.
	 */
	public void truncateTable(String tblname) throws SQLException {
		query("truncate table " + tblname);
	}

	public abstract void connect() throws SQLException, InvalidStateException;

	/**
	 * Reconnects when there is no connection or when isValid, whose timeout JDBC takes in seconds,
	 * reports it unusable within 3 seconds. An error while closing the old connection is printed
	 * and ignored, so the reconnect still happens.
	 */
	public void validateConnection() throws SQLException, InvalidStateException {
		if (connection == null) {
			connect();
		} else if (!connection.isValid(3)) {
			try {
				connection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			connect();
		}
	}

	public void close() throws SQLException {
		connection.close();
	}

	/**
	 * Cancels the statement queryResultSet is currently executing, if any; otherwise does nothing.
	 */
	public void cancelLastStatement() throws SQLException {
		if (lastPreparedStatement != null) {
			lastPreparedStatement.cancel();
		}
	}

}
