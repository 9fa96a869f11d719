/*
 * Runs a piece of work on a new thread; an exception it throws goes to the given handler, or to
 * the log.
 */
package belnorix.jobs.handler;

import belnorix.jobs.TaskBase;
import belnorix.jobs.interfaces.RunnableExceptionHandler;

public class SimpleTask extends TaskBase {
	@FunctionalInterface
	public interface Work {
		public void run() throws Exception;
	}

	protected Work work;

	public SimpleTask(Work work, RunnableExceptionHandler exceptionHandler) {
		super(null, exceptionHandler);
		this.work = work;
		taskName = "Task";
	}

	@Override
	public void execute() throws Exception {
		work.run();
	}

	public static Thread run(Work work) {
		return run(work, null);
	}

	public static Thread run(Work work, RunnableExceptionHandler exceptionHandler) {
		SimpleTask t = new SimpleTask(work, exceptionHandler);
		Thread th = new Thread(() -> {
			try {
				t.execute();
			} catch (Exception ex) {
				t.handleException(ex);
			}
		});
		th.setDaemon(true);
		th.start();
		return th;
	}
}
