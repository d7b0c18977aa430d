/*
 * Groups seven double fields; each float literal 0.0f widens to double 0.0 on assignment.
 */
package jp.ralritec.evart;

public class SegmentData {
	public double X = 0.0f;
	public double Y = 0.0f;
	public double Z = 0.0f;
	public double aX = 0.0f;
	public double aY = 0.0f;
	public double aZ = 0.0f;
	public double Length = 0.0f;
}
