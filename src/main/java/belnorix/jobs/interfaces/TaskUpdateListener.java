/*
 * Receives each progress report that TaskBase.update sends while a task runs.
 */
package belnorix.jobs.interfaces;

import belnorix.jobs.TaskUpdate;

@FunctionalInterface
public interface TaskUpdateListener {
	public void taskUpdateEvent(TaskUpdate update);
}
