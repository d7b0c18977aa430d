/*
 * Names a body's markers and Dofs and links its segment hierarchy; arrays start null.
 */
package jp.ralritec.evart;

public class BodyDef {
	public String Name = null;
	public int NumMarkers = 0;
	public String[] MarkerNames = null;
	public int NumDofs = 0;
	public String[] DofNames = null;
	public DataHierarchy Hierarchy = null;
}
