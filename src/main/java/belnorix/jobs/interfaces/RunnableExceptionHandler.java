/*
 * Gets the exception that ends a task run; without one, TaskBase logs it.
 */
package belnorix.jobs.interfaces;

@FunctionalInterface
public interface RunnableExceptionHandler {
	public void handleException(Exception ex);
}
