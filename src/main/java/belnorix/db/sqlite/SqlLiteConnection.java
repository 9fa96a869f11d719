package belnorix.db.sqlite;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import belnorix.db.mysql.MysqlConnection;
import belnorix.exception.InvalidStateException;

/**
 * A connection to an SQLite database file, created when missing; the generated key is read with
 * last_insert_rowid on the same connection.
 */
public class SqlLiteConnection extends MysqlConnection {
	protected String path;

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void connect() throws SQLException, InvalidStateException {
		if (path == null || path.isBlank()) {
			throw new InvalidStateException("No SQLite file given");
		}
		this.connection = DriverManager.getConnection("jdbc:sqlite:" + path);
	}

	@Override
	public Integer insertQuery(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = super._insertQuery(sql, args)) {
			return this.queryInteger("select last_insert_rowid()");
		}
	}
}
