package belnorix.db.postgresql;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import belnorix.db.mysql.MysqlConnection;
import belnorix.exception.InvalidStateException;

/**
 * A PostgreSQL connection with username and password; names are quoted with double quotes and the
 * generated key is read with lastval on the same connection.
 */
public class PostgresqlConnection extends MysqlConnection {

	public PostgresqlConnection() {
		START_VAL = '"';
		STOP_VAL = '"';
	}

	@Override
	public void connect() throws SQLException, InvalidStateException {
		this.connection = DriverManager.getConnection("jdbc:postgresql://" + getHost() + "/" + databaseName,
				username, password);
	}

	@Override
	public Integer insertQuery(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = super._insertQuery(sql, args)) {
			return this.queryInteger("select lastval()");
		}
	}
}
