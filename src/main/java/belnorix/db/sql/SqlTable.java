package belnorix.db.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table as the database describes it. Columns are found by name in any case. The table ref is
 * the name, with the schema before it when the table lies outside the connection's own schema.
 */
public class SqlTable {
	protected String name;
	protected String schema;
	protected Map<String, SqlColumn> columns = new LinkedHashMap<>();

	public SqlTable(String schema, String name) {
		this.schema = schema;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTableRef() {
		return schema == null ? name : schema + "." + name;
	}

	public void addColumn(SqlColumn c) {
		columns.put(c.name.toLowerCase(), c);
	}

	public List<SqlColumn> getColumns() {
		return new ArrayList<>(columns.values());
	}

	public SqlColumn getColumn(String name) {
		return name == null ? null : columns.get(name.toLowerCase());
	}

	public SqlColumn getColumnByName(String name) {
		return getColumn(name);
	}

	public boolean hasColumn(String name) {
		return getColumn(name) != null;
	}
}
