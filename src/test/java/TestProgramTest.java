/*
 * Runs the Test program with standard output captured, then checks that it printed "finished."
 * last and that BodyDefs.log and FrameOfData.log hold the scene's definitions and, in every logged
 * frame, its bodies, analog samples and force plates.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Test program against the stand-in host serving stubs/scene.txt
 */
public class TestProgramTest {

	@org.junit.Test
	public void logsTheSceneBodyDefsAndFrames() throws Exception {
		// Old logs are removed so the checks read only what this run writes.
		new File("BodyDefs.log").delete();
		new File("FrameOfData.log").delete();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Test.main(new String[0]);
		} finally {
			// Restored in finally so a failing main still leaves System.out usable for later
			// tests.
			System.setOut(out);
		}
		assertTrue(printed.toString().endsWith("finished.\n"));

		String defs = new String(Files.readAllBytes(Paths.get("BodyDefs.log")));
		assertTrue(defs, defs.contains("NumBodyDefs=2\n\tName=Wand\n\tNumMarkers=3\n\t\tMarkerName=Wand1\n"));
		assertTrue(defs, defs.contains("\tNumSegments=1\n\t\tSegmentName=Skull\n\t\tParents=-1\n\tNumDofs=1\n\t\tDofName=HeadNod\n"));
		assertTrue(defs, defs.endsWith("\tAnalogChannelName=EMG2\nNumForcePlates=1\n"));

		// Frames are separated by lines of '#' characters; piece 0, the text before the first
		// separator, is skipped by the loop.
		String[] frames = new String(Files.readAllBytes(Paths.get("FrameOfData.log"))).split("#+\n");
		assertTrue("frames logged: " + frames.length, frames.length > 10);
		for (int i = 1; i < frames.length; i++) {
			assertTrue(frames[i], frames[i].contains("NumBodies=2\n\tBodyName=Wand\n\tNumMerkers=3\n\t\tMarker.X=-500.0\n"));
			assertTrue(frames[i], frames[i].contains("\tBodyName=Head\n"));
			assertTrue(frames[i], frames[i].contains("\tAnalogSample[0][1]=-45\nNumForcePlates=1\n"));
			assertTrue(frames[i], frames[i].endsWith("\tForces[0][0].fZ=700.0\n\tForces[0][0].mZ=1.5\n"));
		}
	}
}
