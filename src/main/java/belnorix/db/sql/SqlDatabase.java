package belnorix.db.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables of a database, found by name in any case; a table added again under the same name
 * replaces the earlier one.
 */
public class SqlDatabase {
	protected Map<String, SqlTable> tables = new LinkedHashMap<>();

	public void addTable(SqlTable t) {
		tables.put(t.getName().toLowerCase(), t);
	}

	public SqlTable getTable(String name) {
		return tables.get(name.toLowerCase());
	}

	public List<SqlTable> getTables() {
		return new ArrayList<>(tables.values());
	}

	public boolean hasColumn(String table, String column) {
		SqlTable t = getTable(table);
		return t != null && t.hasColumn(column);
	}
}
