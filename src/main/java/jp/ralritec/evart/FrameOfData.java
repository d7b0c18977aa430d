package jp.ralritec.evart;

public class FrameOfData {
	// Maximum number of rigid bodies we're ready to handle
	public static final int MAX_NUM_BODIES = 20;
	
	public int Frame = 0;
	public int NumBodies = 0;
	public BodyData[] BodyDataArray = new BodyData[MAX_NUM_BODIES];
	public int NumUnidentifiedMarkers = 0;
	public MarkerData[] UnidentifiedMarkers = null;
	public AnalogDataPack AnalogData = null;
}
