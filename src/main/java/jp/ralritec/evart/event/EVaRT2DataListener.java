package jp.ralritec.evart.event;

import java.util.EventListener;

/**
 * EVaRT2DataEvent listener
 */
public interface EVaRT2DataListener extends EventListener {
	/**
	 * call back when EVaRT2DataEvent will be received
	 * @param dataEvent			EVaRT2DataEvent
	 */
	public void received(final EVaRT2DataEvent dataEvent);
}
