/*
 * Receives text messages tagged with a severity, from TRACE through FATAL.
 */
package org.pelviria.roastingintelligence.listener;

public interface MessageListener {

	public void publishMessage(MessageType messageType, String message);

	public enum MessageType {
		TRACE,
		INFO,
		WARN,
		ERROR,
		CRITICAL,
		FATAL;
	}
}
