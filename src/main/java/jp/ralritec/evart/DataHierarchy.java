/*
 * Stores segment names and an int Parents array, both null until assigned.
 */
package jp.ralritec.evart;

public class DataHierarchy {
	public int NumSegments = 0;
	public String[] SegmentNames = null;
	public int[] Parents = null;
}
