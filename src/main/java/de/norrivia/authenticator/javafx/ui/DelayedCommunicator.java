/*
 * Wraps a Message consumer and holds back every message except WAITING until activation; WAITING
 * messages pass through at once. Construction sends null to the wrapped consumer. start schedules
 * activate 300 ms later through ThreadHelper.invokeLater. activate replays the buffered messages
 * in arrival order and lets later messages through directly. accept and activate lock the same
 * instance, so no message is buffered after the replay.
 */
package de.norrivia.authenticator.javafx.ui;

import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.util.ThreadHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class DelayedCommunicator implements Consumer<Message> {
	/**
	 * Stays true until activate runs; while true, messages other than WAITING are buffered.
	 */
	private boolean delayed = true;
	private final Consumer<Message> originalCommunicator;
	private final List<Message> delayedMessages = new ArrayList<>();

	public DelayedCommunicator(Consumer<Message> originalCommunicator) {
		this.originalCommunicator = originalCommunicator;
		originalCommunicator.accept(null);
	}

	@Override
	public synchronized void accept(Message message) {
		if (delayed && message.getMessageType() != MessageType.WAITING) {
			delayedMessages.add(message);
		} else {
			originalCommunicator.accept(message);
		}
	}

	public void start() {
		ThreadHelper.invokeLater(this::activate, Duration.ofMillis(300));
	}

	public synchronized void activate() {
		delayed = false;
		delayedMessages.forEach(originalCommunicator);
	}

}
