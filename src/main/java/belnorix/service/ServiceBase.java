package belnorix.service;

import belnorix.app.DbAppConfig;
import belnorix.db.common.SqlConnection;

/**
 * Base of the services that store records in the app's settings database; the object container
 * hands it the app config, whose connection it uses.
 */
public class ServiceBase {
	protected DbAppConfig appConfig;

	public DbAppConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(DbAppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public SqlConnection getConnection() {
		return appConfig.getConnection();
	}
}
