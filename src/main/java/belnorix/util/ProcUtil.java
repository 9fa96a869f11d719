/*
 * Checks the operating system by the start of os.name and opens links in the desktop browser.
 */
package belnorix.util;

import java.awt.Desktop;
import java.net.URI;

public class ProcUtil {

	public static boolean isWindows() {
		// A missing os.name reads as empty, so both checks give false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
	}

	public static void openUrlInBrowser(String url) throws Exception {
		Desktop.getDesktop().browse(new URI(url));
	}
}
