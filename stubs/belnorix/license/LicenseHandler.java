/*
 * STAND-IN for the maker's licence service, which is not available here. It always refuses:
 * allowUsage and checkLicense answer false, with a message saying no licence server is reachable.
 */
package belnorix.license;

import belnorix.app.DbAppConfig;

public class LicenseHandler {
	protected String message = "No licence server is available";

	public boolean allowUsage(DbAppConfig appConfig) {
		return false;
	}

	public boolean checkLicense(DbAppConfig appConfig, String code) {
		return false;
	}

	public boolean hasUserMessage() {
		return false;
	}

	public String getUserMessage() {
		return null;
	}

	public String getMessage() {
		return message;
	}
}
