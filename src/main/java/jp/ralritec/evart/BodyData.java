/*
 * Holds a body's markers, segments and Dofs with residual averages; no code ties each count field
 * to its array's length.
 */
package jp.ralritec.evart;

public class BodyData {
	public String Name = null;
	public int NumMarkers = 0;
	public MarkerData[] Markers = null;
	public float AvgMarkerResidual = 0.0f;
	public int NumSegments = 0;
	public SegmentData[] Segments = null;
	public int NumDofs = 0;
	public double[] Dofs = null;
	public float AvgDofResidual = 0.0f;
	public int NumIterations = 0;
}
