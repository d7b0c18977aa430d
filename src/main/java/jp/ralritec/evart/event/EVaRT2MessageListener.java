package jp.ralritec.evart.event;

import java.util.EventListener;

/**
 * EVaRT2MessageEvent listener
 */
public interface EVaRT2MessageListener extends EventListener {
	/**
	 * message received event
	 * @param messageEvent		EVaRT2MessageEvent
	 */
	public void messageReceived(final EVaRT2MessageEvent messageEvent);
}
