package belnorix.app;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import belnorix.db.common.SqlConnection;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.util.BooleanUtil;
import belnorix.util.NumberUtil;

/**
 * Application settings kept as key/value rows of the app_property table in an SQLite file.
 * Subclasses add their own tables in initTables through the inherited connection.
 */
public abstract class DbAppConfig {
	protected String databaseFile;
	protected SqlLiteConnection connection;

	public abstract String getAppName();

	public abstract Integer getAppVersion();

	public void setDatabaseFile(String databaseFile) {
		this.databaseFile = databaseFile;
	}

	public SqlConnection getConnection() {
		return connection;
	}

	/** Opens the settings file and creates the tables that are missing. */
	public void open() throws Exception {
		SqlLiteConnection con = new SqlLiteConnection();
		con.setPath(databaseFile);
		con.connect();
		connection = con;
		initTables();
	}

	public void initTables() throws Exception {
		connection.query("CREATE TABLE IF NOT EXISTS app_property (prop_key VARCHAR(200) PRIMARY KEY, prop_val TEXT)");
	}

	/** The stored text of a property, or null when it was never set. */
	public String getProperty(String key) throws SQLException {
		Object v = connection.queryValue("SELECT prop_val FROM app_property WHERE prop_key = ?", String.class, key);
		return v == null ? null : v.toString();
	}

	/** Stores the value's text, or null; an existing property is overwritten. */
	public void setProperty(String key, Object value) throws SQLException, IOException {
		String v = value == null ? null : value.toString();
		if (connection.queryUpdate("UPDATE app_property SET prop_val = ? WHERE prop_key = ?", v, key) == 0) {
			connection.queryUpdate("INSERT INTO app_property (prop_key, prop_val) VALUES (?, ?)", key, v);
		}
	}

	/** The property as a number, or null when it is missing or not a number. */
	public Integer getPropertyInt(String key) throws SQLException {
		return NumberUtil.tryParseInt(getProperty(key));
	}

	public Double getPropertyDouble(String key) throws SQLException {
		return NumberUtil.tryParseDouble(getProperty(key));
	}

	/** A missing property gives the default; otherwise BooleanUtil.isTrue decides. */
	public Boolean getPropertyBoolean(String key, Boolean defaultValue) throws SQLException, IOException {
		String v = getProperty(key);
		if (v == null) {
			return defaultValue;
		}
		return BooleanUtil.isTrue(v);
	}

	public String getLicenseCode() throws SQLException {
		return getProperty("licenseCode");
	}

	public void setLicenseCode(String code) throws SQLException, IOException {
		setProperty("licenseCode", code);
	}

	/** A resource of the application's class path, or null when there is none. */
	public static InputStream getResourceAsInput(String path) {
		return DbAppConfig.class.getResourceAsStream(path);
	}
}
