/*
 * Groups seven float fields, X through mZ, all zero until assigned.
 */
package jp.ralritec.evart;

public class ForceData {
	public float X = 0.0f;
	public float Y = 0.0f;
	public float Z = 0.0f;
	public float fX = 0.0f;
	public float fY = 0.0f;
	public float fZ = 0.0f;
	public float mZ = 0.0f;
}
