package jp.ralritec.evart.event;

import java.util.EventObject;

import jp.ralritec.evart.FrameOfData;

/**
 * Event object with FrameOfData
 */
public class EVaRT2DataEvent extends EventObject {

	/**
	 * serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * FrameOfData
	 */
	private FrameOfData data = null;

	/**
	 * constructor
	 * @param source			source
	 * @param frameOfData		FrameOfData
	 */
	public EVaRT2DataEvent(Object source, FrameOfData frameOfData) {
		super(source);
		this.data = frameOfData;
	}

	/**
	 * get FrameOfData
	 * @return FrameOfData
	 */
	public FrameOfData getFrameOfData() {
		return data;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("Frame No.: ");
		builder.append(data.Frame);
		builder.append(" Body(s): ");
		builder.append(data.NumBodies);
		
		return builder.toString();
	}
}
