/*
 * Exercises one EVaRT2 client shared by all tests, initialized once before them and exited once
 * after, against a host serving a scene at 60 frames a second. Its listeners record frame numbers
 * and message texts into lists that tests poll with waitFor, and send injects raw packets in the
 * host's little-endian command, length and data layout to check comments, malformed packets and
 * late replies. Since the tests may run in any order, each must hold whatever the others have sent
 * before it.
 */
package jp.ralritec.evart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EVaRT2 against the stand-in host serving stubs/scene.txt, initialized as the programs do
 */
public class EVaRT2Test {

	private static EVaRT2 mEvart = new EVaRT2();
	/**
	 * Both lists are written by the listeners and read by the tests, so they are synchronized.
	 */
	private static List<String> mMessages = Collections.synchronizedList(new ArrayList<String>());
	private static List<Integer> mFrames = Collections.synchronizedList(new ArrayList<Integer>());

	@BeforeClass
	public static void initialize() throws Exception {
		assertEquals(EVaRT2.RC_Okay, mEvart.initialize("", ""));
		mEvart.setDataListener(e -> mFrames.add(e.getFrameOfData().Frame));
		mEvart.setMessageListener(e -> mMessages.add(e.getMessage()));
	}

	@AfterClass
	public static void exit() {
		assertEquals(EVaRT2.RC_Okay, mEvart.exit());
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times, 20 ms apart, so about 2 seconds, then checks once more so that a
		// timeout fails with the text in what.
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(20);
		assertTrue(what, condition.call());
	}

	// a packet to the client's command port, as the host sends them
	private static void send(short command, byte[] data) throws Exception {
		// Four header bytes: the command, then the data length as a short, then the data itself.
		ByteBuffer buffer = ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(command).putShort((short) data.length).put(data);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(buffer.array(), buffer.capacity(), InetAddress.getByName("127.0.0.1"), 1510));
		}
	}

	@Test
	public void bodyDefsHoldTheSceneNames() {
		BodyDefs defs = mEvart.getBodyDefs();
		assertEquals(2, defs.NumBodyDefs);
		assertEquals("Wand", defs.BodyDefs[0].Name);
		assertArrayEquals(new String[] {"Wand1", "Wand2", "Wand3"}, defs.BodyDefs[0].MarkerNames);
		assertArrayEquals(new String[] {"WandShaft"}, defs.BodyDefs[0].Hierarchy.SegmentNames);
		assertArrayEquals(new int[] {-1}, defs.BodyDefs[0].Hierarchy.Parents);
		assertArrayEquals(new String[] {"WandTwist"}, defs.BodyDefs[0].DofNames);
		assertEquals("Head", defs.BodyDefs[1].Name);
		assertArrayEquals(new String[] {"HeadNod"}, defs.BodyDefs[1].DofNames);
		assertArrayEquals(new String[] {"EMG1", "EMG2"}, defs.AnalogChannelNames);
		assertEquals(1, defs.NumForcePlates);
	}

	@Test
	public void framesStreamAndTheCurrentFrameHoldsTheScene() throws Exception {
		waitFor("frames streamed", () -> mFrames.size() > 3);
		// The host raises its frame counter on each tick, so later frames carry larger numbers.
		assertTrue(mFrames.toString(), mFrames.get(1) > mFrames.get(0) && mFrames.get(3) > mFrames.get(2));
		FrameOfData frame = mEvart.getCurrentFrame();
		assertEquals(2, frame.NumBodies);
		assertEquals("Wand", frame.BodyDataArray[0].Name);
		assertEquals(1200f, frame.BodyDataArray[0].Markers[2].Y, 0);
		assertEquals(45.0, frame.BodyDataArray[0].Segments[0].aZ, 0);
		assertEquals("Head", frame.BodyDataArray[1].Name);
		assertEquals(3.25, frame.BodyDataArray[1].Dofs[0], 0);
		assertEquals(1500f, frame.UnidentifiedMarkers[0].X, 0);
		assertArrayEquals(new short[] {120, -45}, frame.AnalogData.AnalogSamples[0]);
		assertEquals(700f, frame.AnalogData.Forces[0][0].fZ, 0);
	}

	@Test
	public void commentReachesTheMessageListenerAsItsText() throws Exception {
		send(EVaRT2.PKT2_COMMENT, "Calibration done".getBytes());
		waitFor(mMessages.toString(), () -> mMessages.contains("level 4 message: COMMENT: Calibration done\n"));
	}

	@Test
	public void malformedPacketsAreReportedAndTheClientGoesOn() throws Exception {
		// A frame numbered 1 that claims 100000 bodies in only 8 bytes of data, far more than the
		// packet holds.
		send(EVaRT2.PKT2_FRAME_OF_DATA, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(100000).array());
		// All four bytes are 0xFF, so the count reads as -1 in either byte order.
		send(EVaRT2.PKT2_BODYDEFS, ByteBuffer.allocate(4).putInt(-1).array());
		waitFor(mMessages.toString(), () -> mMessages.contains("level 1 message: CommandReplyReader: malformed frame of data\n")
				&& mMessages.contains("level 1 message: CommandReplyReader: malformed body definitions\n"));
		assertNotNull(mEvart.getCurrentFrame());
	}

	@Test
	public void secondInitializeIsRefused() throws Exception {
		assertEquals(EVaRT2.RC_GeneralError, mEvart.initialize("", ""));
	}

	@Test
	public void hostInfoFillsTheCallersInfo() throws Exception {
		final HostInfo info = new HostInfo();
		// The call may not return RC_Okay at first, so it is polled.
		waitFor("host found", () -> mEvart.getHostInfo(info) == EVaRT2.RC_Okay);
		assertTrue(info.FoundHost);
		assertEquals("EvartHost", info.HostProgramName);
		// Equal to the host's VERSION_NUMBER, which its reply places at offset 132.
		assertArrayEquals(new byte[] {1, 5, 0, 4}, info.HostProgramVersion);
		assertArrayEquals(new byte[] {10, 77, 0, 1}, info.HostMachineAddress);
		assertEquals("evart-host", info.HostMachineName);
	}

	@Test
	public void sdkVersionFillsTheCallersArray() {
		byte[] version = new byte[4];
		assertEquals(EVaRT2.RC_Okay, mEvart.getSdkVersion(version));
		assertArrayEquals(new byte[] {4, 0, 0, 6}, version);
	}

	@Test
	public void requestCopiesTheReplyOrAnswersUnrecognized() throws Exception {
		// replies to earlier requests that timed out, arriving late
		send(EVaRT2.PKT2_BODYDEFS, new byte[12]);
		send(EVaRT2.PKT2_GENERAL_REPLY, "stale".getBytes());
		send(EVaRT2.PKT2_COMMENT, "late replies".getBytes());
		// Waiting for the comment, which is sent last, gives the two earlier packets time to be
		// taken in before the request.
		waitFor(mMessages.toString(), () -> mMessages.contains("level 4 message: COMMENT: late replies\n"));
		byte[] response = new byte[32];
		// The host answers FrameRate with the text of its FRAME_RATE, 60.
		assertEquals(EVaRT2.RC_Okay, mEvart.request("FrameRate", response));
		assertEquals("60", new String(response, 0, 2));
		// The two copied characters are followed by a zero byte.
		assertEquals(0, response[2]);
		// A 1-byte array cannot hold "60" plus its zero, so the request fails.
		assertEquals(EVaRT2.RC_GeneralError, mEvart.request("FrameRate", new byte[1]));
		// The host answers any request other than FrameRate with PKT2_UNRECOGNIZED_REQUEST.
		assertEquals(EVaRT2.RC_Unrecognized, mEvart.request("Calibrate", response));
	}
}
