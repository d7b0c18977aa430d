package jp.ralritec.evart.event;

import java.util.EventObject;

/**
 * MessageEvent for EVaRT2
 */
public class EVaRT2MessageEvent extends EventObject {
	/**
	 * serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * log level
	 */
	private int level = 0;
	/**
	 * message
	 */
	private String message = null;

	/**
	 * constructor
	 * @param source		source
	 * @param level			level
	 * @param message		message
	 */
	public EVaRT2MessageEvent(Object source, int level, String message) {
		super(source);
		this.level = level;
		this.message = message;
	}
	
	/**
	 * get message
	 * @return message
	 */
	public String getMessage() {
		return new StringBuilder().append("level ").append(level).append(" message: ").append(message).toString();
	}
	
	@Override
	public String toString() {
		return this.getMessage();
	}
}
