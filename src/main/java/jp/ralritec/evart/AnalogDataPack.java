/*
 * Holds analog channel samples and force plate readings in two-dimensional arrays that start null.
 */
package jp.ralritec.evart;

public class AnalogDataPack {
	public int NumAnalogChannels = 0;
	public int NumAnalogSamples = 0;
	public short[][] AnalogSamples = null;
	public int NumForcePlates = 0;
	public int NumForceSamples = 0;
	public ForceData[][] Forces = null;
}
