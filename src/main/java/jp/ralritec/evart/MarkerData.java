/*
 * Holds a name and X, Y, Z floats; the name starts null, the floats at zero.
 */
package jp.ralritec.evart;

public class MarkerData {
	public String name;
	public float X = 0.0f;
	public float Y = 0.0f;
	public float Z = 0.0f;
}
