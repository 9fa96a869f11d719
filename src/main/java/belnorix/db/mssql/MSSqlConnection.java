package belnorix.db.mssql;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import belnorix.db.mysql.MysqlConnection;
import belnorix.exception.InvalidStateException;

/**
 * A Microsoft SQL Server connection, either with username and password or with the Windows
 * account (integrated security); names are quoted with brackets and the generated key is read
 * with @@IDENTITY on the same connection.
 */
public class MSSqlConnection extends MysqlConnection {

	public MSSqlConnection() {
		START_VAL = '[';
		STOP_VAL = ']';
	}

	@Override
	public void connect() throws SQLException, InvalidStateException {
		String url = "jdbc:sqlserver://" + getHost() + ";databaseName=" + databaseName + ";encrypt=false";
		if (integratedSecurity) {
			this.connection = DriverManager.getConnection(url + ";integratedSecurity=true");
		} else {
			this.connection = DriverManager.getConnection(url, username, password);
		}
	}

	@Override
	public Integer insertQuery(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = super._insertQuery(sql, args)) {
			return this.queryInteger("select @@IDENTITY");
		}
	}
}
