package belnorix.db.sql;

/**
 * A column of a table: its name, the internal type values are cast to, its maximum text length
 * (-1 for none) and whether it is the primary key, which the model generators create as an
 * auto-incremented integer.
 */
public class SqlColumn {
	public enum DataType {
		BOOLEAN, NUMERIC, REAL, TEXT, DATE
	}

	public String name;
	public DataType internalType = DataType.TEXT;
	public int maxLen = -1;
	public boolean primaryKey = false;

	public SqlColumn(String name, DataType internalType, int maxLen, boolean primaryKey) {
		this.name = name;
		this.internalType = internalType;
		this.maxLen = maxLen;
		this.primaryKey = primaryKey;
	}
}
