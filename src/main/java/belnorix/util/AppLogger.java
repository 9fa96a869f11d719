/*
 * Application log: writes each line to standard out or standard error and hands it on to every
 * registered listener, such as the main window's debug output.
 */
package belnorix.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLogger {
	protected static AppLogger instance = new AppLogger();
	protected List<AppLoggerListener> listeners = new CopyOnWriteArrayList<>();

	public interface AppLoggerListener {
		public void logMessage(String s);

		public void logError(String s);
	}

	public static AppLogger getInstance() {
		return instance;
	}

	public void addListener(AppLoggerListener l) {
		listeners.add(l);
	}

	public static void log(String s) {
		System.out.println(s);
		for (AppLoggerListener l : instance.listeners) {
			l.logMessage(s);
		}
	}

	public static void error(String s) {
		System.err.println(s);
		for (AppLoggerListener l : instance.listeners) {
			l.logError(s);
		}
	}

	/**
	 * The stack trace follows the message in the same entry.
	 */
	public static void error(String s, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		error(s + ": " + sw);
	}
}
