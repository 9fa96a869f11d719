/*
 * Called by MessageBus in the sender's thread for each posted message.
 */
package belnorix.event;

public interface MessageSubscriber {
	public void message(EventMessage msg);
}
