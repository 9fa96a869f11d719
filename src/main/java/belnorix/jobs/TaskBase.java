/*
 * Base of the program's background jobs: a name for the tasks table, a listener for progress
 * reports and a handler for the exception that ends a run. Subclasses do their work in execute.
 */
package belnorix.jobs;

import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;
import belnorix.util.AppLogger;

public abstract class TaskBase {
	protected String taskName = null;
	protected TaskUpdateListener taskUpdateListener;
	protected RunnableExceptionHandler exceptionHandler;

	public TaskBase(TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler) {
		this.taskUpdateListener = taskUpdateListener;
		this.exceptionHandler = exceptionHandler;
	}

	public abstract void execute() throws Exception;

	public String getTaskName() {
		return taskName;
	}

	public void setTaskUpdateListener(TaskUpdateListener taskUpdateListener) {
		this.taskUpdateListener = taskUpdateListener;
	}

	public void setExceptionHandler(RunnableExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	/**
	 * Sends a report to the listener; without a listener nothing happens.
	 */
	protected void update(String message, TaskUpdate.MessageType type, int count, int percent) {
		if (taskUpdateListener == null) {
			return;
		}
		TaskUpdate tu = new TaskUpdate();
		tu.message = message;
		tu.messageType = type;
		tu.count = count;
		tu.percent = percent;
		taskUpdateListener.taskUpdateEvent(tu);
	}

	/**
	 * Passes the exception to the handler, or logs it when there is none.
	 */
	protected void handleException(Exception ex) {
		if (exceptionHandler != null) {
			exceptionHandler.handleException(ex);
		} else {
			AppLogger.error("Task error: " + taskName, ex);
		}
	}
}
