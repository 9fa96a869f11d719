package belnorix.jobs;

/**
 * A progress report of a task: its text, its stage, and a count and percentage done.
 */
public class TaskUpdate {
	public enum MessageType {
		STARTED, UPDATE, FINISHED
	}

	public String message;
	public MessageType messageType;
	public int count;
	public int percent;
}
