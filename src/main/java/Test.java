/*
 * Connects an EVaRT2 client, prints its text messages to standard output, and writes its body
 * definitions and each received frame to log files as indented key=value text. main registers the
 * listeners before it writes the body definitions. It then sleeps for one second before calling
 * exit, so frames are logged only during that window. Both writer methods open their log in append
 * mode, so output builds up across calls and runs, and each call starts its record with a line of
 * hash marks.
 */
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketException;

import jp.ralritec.evart.AnalogDataPack;
import jp.ralritec.evart.BodyData;
import jp.ralritec.evart.BodyDef;
import jp.ralritec.evart.BodyDefs;
import jp.ralritec.evart.EVaRT2;
import jp.ralritec.evart.ForceData;
import jp.ralritec.evart.FrameOfData;
import jp.ralritec.evart.MarkerData;
import jp.ralritec.evart.SegmentData;
import jp.ralritec.evart.event.EVaRT2DataEvent;
import jp.ralritec.evart.event.EVaRT2DataListener;
import jp.ralritec.evart.event.EVaRT2MessageEvent;
import jp.ralritec.evart.event.EVaRT2MessageListener;

public class Test {

	/**
	 * Writes one frame as a record in FrameOfData.log in the working directory. Every loop is
	 * bounded by the matching Num field rather than by an array's length, so each count must not
	 * exceed its array. A count of zero writes only the header line for that section.
	 */
	public void writeFrameOfData(FrameOfData data) {
		try {
			FileOutputStream fos = new FileOutputStream("FrameOfData.log", true);
			
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write("##################################################\n");

            bw.write("Frame=" +  data.Frame + "\n");
            bw.write("NumBodies=" +  data.NumBodies + "\n");
            
            // Each body is written as its markers, then its segments, then its Dof values,
            // indented one tab below the frame fields.
            for (int i = 0; i < data.NumBodies; i++) {
            	BodyData body = data.BodyDataArray[i];
            	bw.write("\tBodyName=" + body.Name + "\n");
            	bw.write("\tNumMerkers=" + body.NumMarkers + "\n");
            	for (int j = 0; j < body.NumMarkers; j++) {
            		MarkerData marker = body.Markers[j];
            		bw.write("\t\tMarker.X=" + marker.X + "\n");
            		bw.write("\t\tMarker.Y=" + marker.Y + "\n");
            		bw.write("\t\tMarker.Z=" + marker.Z + "\n");
            	}

            	bw.write("\tNumSegments=" + body.NumSegments + "\n");
            	for (int j = 0; j < body.NumSegments; j++) {
            		SegmentData segment = body.Segments[j];
            		bw.write("\t\tSegment.X=" + segment.X + "\n");
            		bw.write("\t\tSegment.Y=" + segment.Y + "\n");
            		bw.write("\t\tSegment.Z=" + segment.Z + "\n");
            		bw.write("\t\tSegment.aX=" + segment.aX + "\n");
            		bw.write("\t\tSegment.aY=" + segment.aY + "\n");
            		bw.write("\t\tSegment.aZ=" + segment.aZ + "\n");
            		bw.write("\t\tSegment.Length=" + segment.Length + "\n");
            	}
            	
            	bw.write("\tNumDofs=" + body.NumDofs + "\n");
            	for (int j = 0; j < body.NumDofs; j++) {
            		bw.write("\t\tDof=" + body.Dofs[j] + "\n");
            	}
            }

            bw.write("NumUnidentifiedMarkers=" +  data.NumUnidentifiedMarkers + "\n");
            for (int i = 0; i < data.NumUnidentifiedMarkers; i++) {
            	bw.write("\tMarker.X=" + data.UnidentifiedMarkers[i].X + "\n");
            	bw.write("\tMarker.Y=" + data.UnidentifiedMarkers[i].Y + "\n");
            	bw.write("\tMarker.Z=" + data.UnidentifiedMarkers[i].Z + "\n");
            }
            
            AnalogDataPack analog = data.AnalogData;
            
            bw.write("NumAnalogChannels=" +  analog.NumAnalogChannels + "\n");
            bw.write("NumAnalogSamples=" +  analog.NumAnalogSamples + "\n");
            // The outer index is the sample and the inner is the channel. For example, 2 samples
            // and 3 channels give six lines in the order [0][0], [0][1], [0][2], [1][0], [1][1],
            // [1][2].
            for (int i = 0; i < analog.NumAnalogSamples; i++) {
            	for (int j = 0; j < analog.NumAnalogChannels; j++) {
            		bw.write("\tAnalogSample[" + i + "][" + j + "]=" + analog.AnalogSamples[i][j] + "\n");
            	}
            }
            
            bw.write("NumForcePlates=" +  analog.NumForcePlates + "\n");
            bw.write("NumForceSamples=" +  analog.NumForceSamples + "\n");
            // Each sample and plate pair writes seven lines. For example, 2 samples and 2 plates
            // give 28 lines.
            for (int i = 0; i < analog.NumForceSamples; i++) {
            	for (int j = 0; j < analog.NumForcePlates; j++) {
            		ForceData force = analog.Forces[i][j];
            		bw.write("\tForces[" + i + "][" + j + "].X=" + force.X + "\n");
            		bw.write("\tForces[" + i + "][" + j + "].Y=" + force.Y + "\n");
            		bw.write("\tForces[" + i + "][" + j + "].Z=" + force.Z + "\n");
            		bw.write("\tForces[" + i + "][" + j + "].fX=" + force.fX + "\n");
            		bw.write("\tForces[" + i + "][" + j + "].fY=" + force.fY + "\n");
            		bw.write("\tForces[" + i + "][" + j + "].fZ=" + force.fZ + "\n");
            		bw.write("\tForces[" + i + "][" + j + "].mZ=" + force.mZ + "\n");
            	}
            }
            
            // Closing the BufferedWriter flushes its buffer into fos. Without this call, the
            // buffered text for the frame would not reach the file.
            bw.close();
            fos.close();

        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
	}

	/**
	 * Writes the definitions to BodyDefs.log in the same append-and-separator format. It applies
	 * the same rule that every Num count must not exceed its array.
	 */
	public void writeBodyDefs(BodyDefs defs) {
		try {
			FileOutputStream fos = new FileOutputStream("BodyDefs.log", true);
			
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write("##################################################\n");

            bw.write("NumBodyDefs=" +  defs.NumBodyDefs + "\n");
            for (int i = 0; i < defs.NumBodyDefs; i++) {
            	BodyDef def = defs.BodyDefs[i];
            	bw.write("\tName=" + def.Name + "\n");

            	bw.write("\tNumMarkers=" + def.NumMarkers + "\n");
            	for (int j =0; j < def.NumMarkers; j++) {
            		bw.write("\t\tMarkerName=" + def.MarkerNames[j] + "\n");
            	}

            	bw.write("\tNumSegments=" + def.Hierarchy.NumSegments + "\n");
            	// SegmentNames and Parents are read with the same index, so Parents[j] is the
            	// entry for the segment named on the line above it.
            	for (int j = 0; j < def.Hierarchy.NumSegments; j++) {
            		bw.write("\t\tSegmentName=" + def.Hierarchy.SegmentNames[j] + "\n");
            		bw.write("\t\tParents=" + def.Hierarchy.Parents[j] + "\n");
            	}

            	bw.write("\tNumDofs=" + def.NumDofs + "\n");
            	for (int j = 0; j < def.NumDofs; j++) {
            		bw.write("\t\tDofName=" + def.DofNames[j] + "\n");
            	}

            }

            // Analog
            bw.write("NumAnalogChannel=" +  defs.NumAnalogChannels + "\n");
            for (int i = 0; i < defs.NumAnalogChannels; i++) {
            	bw.write("\tAnalogChannelName=" + defs.AnalogChannelNames[i] + "\n");
            }
            
            // Force plate
            bw.write("NumForcePlates=" +  defs.NumForcePlates + "\n");
            
            bw.close();
            fos.close();

        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
	}

	public static void main(String[] args) {
		EVaRT2 evart = new EVaRT2();
		try {
			// A nonzero result from initialize ends the process with status 1. If a
			// SocketException is thrown instead, its trace is printed and main continues on to set
			// up the listeners.
			if (evart.initialize("192.168.32.131", "") != 0) {
				System.exit(1);
			}
		} catch (SocketException se) {
			se.printStackTrace();
		}

		// Declared final so the anonymous data listener below can refer to it.
		final Test test = new Test();

		evart.setDataListener(new EVaRT2DataListener() {
			public void received(EVaRT2DataEvent e) {
				FrameOfData d = e.getFrameOfData();
				// Each frame delivered to this listener is appended as a new record in
				// FrameOfData.log.
				test.writeFrameOfData(d);
			}
		});

		evart.setMessageListener(new EVaRT2MessageListener() {
			public void messageReceived(EVaRT2MessageEvent e) {
				System.out.println(e.getMessage());
			}
		});

		// Body definitions are written once, after both listeners are registered.
		test.writeBodyDefs(evart.getBodyDefs());

		try {
			// The one-second sleep is the only time main waits for frames to arrive. If it is
			// interrupted, the trace is printed and shutdown goes ahead.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		evart.exit();

		System.out.println("finished.");
	}
}
