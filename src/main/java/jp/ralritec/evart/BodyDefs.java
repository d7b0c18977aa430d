/*
 * Collects body definitions with analog channel names and a force plate count; arrays start null.
 */
package jp.ralritec.evart;

public class BodyDefs {
	public int NumBodyDefs = 0;
	public int NumAnalogChannels = 0;
	public int NumForcePlates = 0;
	public String[] AnalogChannelNames = null;
	public BodyDef[] BodyDefs = null;
}
