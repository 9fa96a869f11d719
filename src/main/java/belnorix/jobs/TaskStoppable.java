package belnorix.jobs;

/**
 * A task that the user may stop while it runs.
 */
public interface TaskStoppable {
	public void stop();
}
