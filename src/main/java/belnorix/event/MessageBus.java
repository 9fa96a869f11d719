/*
 * Process-wide bus that hands each message to every subscriber, in the sender's thread. A
 * subscriber that throws is logged and the others still get the message.
 */
package belnorix.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import belnorix.util.AppLogger;

public class MessageBus {
	protected static MessageBus instance = new MessageBus();
	protected List<MessageSubscriber> subscribers = new CopyOnWriteArrayList<>();

	public static MessageBus getInstance() {
		return instance;
	}

	public void subscribe(MessageSubscriber s) {
		subscribers.add(s);
	}

	public void sendMessage(String message) {
		sendMessage(new EventMessage(message));
	}

	public void sendMessage(EventMessage m) {
		for (MessageSubscriber s : subscribers) {
			try {
				s.message(m);
			} catch (Exception ex) {
				AppLogger.error("Error delivering message " + m.getMessage(), ex);
			}
		}
	}
}
