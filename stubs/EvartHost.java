/*
 * Stand-in for the EVaRT host program, which can't be had here: a small host that serves a scene
 * file to jp.ralritec.evart.EVaRT2 over the same UDP packets (little-endian: a 2-byte command,
 * a 2-byte length, then the data). It answers on port 1510 and multicasts frames to 225.1.1.1:1001
 * at 60 frames a second. Start it as: java stubs/EvartHost.java SCENE
 * Scene file: one item a line, '#' starts a comment:
 *   body NAME / marker NAME X Y Z / segment NAME PARENT X Y Z aX aY aZ LENGTH / dof NAME VALUE
 *   unidentified X Y Z / analog NAME VALUE / forceplate X Y Z fX fY fZ mZ
 * marker, segment and dof lines belong to the body above them.
 * It writes nothing to standard output; messages go to standard error.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class EvartHost {

	private final static short PKT2_HELLO_WORLD = 0x0;
	private final static short PKT2_HERE_I_AM = 0x2;
	private final static short PKT2_REQUEST_BODYDEFS = 0xa;
	private final static short PKT2_BODYDEFS = 0xb;
	private final static short PKT2_REQUEST_FRAME = 0xc;
	private final static short PKT2_FRAME_OF_DATA = 0xd;
	private final static short PKT2_GENERAL_REQUEST = 0xe;
	private final static short PKT2_GENERAL_REPLY = 0xf;
	private final static short PKT2_UNRECOGNIZED_REQUEST = 0x10;

	private final static int FRAME_RATE = 60;
	private final static byte[] VERSION_NUMBER = {1, 5, 0, 4};

	// one body of the scene: marker, segment and dof lines under it
	private static class Body {
		String mName;
		List<String[]> mMarkers = new ArrayList<>();
		List<String[]> mSegments = new ArrayList<>();
		List<String[]> mDofs = new ArrayList<>();
	}

	private final List<Body> mBodies = new ArrayList<>();
	private final List<String[]> mUnidentified = new ArrayList<>();
	private final List<String[]> mAnalogs = new ArrayList<>();
	private final List<String[]> mForcePlates = new ArrayList<>();
	private volatile int mFrame = 0;

	public EvartHost(String scene) throws Exception {
		for (String line : Files.readAllLines(Paths.get(scene))) {
			String[] item = line.replaceAll("#.*", "").trim().split("\\s+");
			switch (item[0]) {
			case "": break;
			case "body": mBodies.add(new Body()); last().mName = item[1]; break;
			case "marker": last().mMarkers.add(item); break;
			case "segment": last().mSegments.add(item); break;
			case "dof": last().mDofs.add(item); break;
			case "unidentified": mUnidentified.add(item); break;
			case "analog": mAnalogs.add(item); break;
			case "forceplate": mForcePlates.add(item); break;
			default: throw new IllegalArgumentException("unknown scene line: " + line);
			}
		}
	}

	private Body last() {
		return mBodies.get(mBodies.size() - 1);
	}

	private static ByteBuffer packet(short command) {
		ByteBuffer buffer = ByteBuffer.allocate(65540).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(command).putShort((short) 0);
		return buffer;
	}

	private static DatagramPacket finish(ByteBuffer buffer, SocketAddress to) {
		buffer.putShort(2, (short) (buffer.position() - 4));
		return new DatagramPacket(buffer.array(), buffer.position(), to);
	}

	private static void putName(ByteBuffer buffer, String name) {
		buffer.put(name.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
	}

	// the floats (or doubles) of item from index first on
	private static void putValues(ByteBuffer buffer, String[] item, int first, boolean doubles) {
		for (int i = first; i < item.length; i++) {
			if (doubles) buffer.putDouble(Double.parseDouble(item[i]));
			else buffer.putFloat(Float.parseFloat(item[i]));
		}
	}

	private DatagramPacket bodyDefs(SocketAddress to) {
		ByteBuffer buffer = packet(PKT2_BODYDEFS);
		buffer.putInt(mBodies.size());
		for (Body body : mBodies) {
			putName(buffer, body.mName);
			buffer.putInt(body.mMarkers.size());
			for (String[] marker : body.mMarkers) putName(buffer, marker[1]);
			buffer.putInt(body.mSegments.size());
			for (String[] segment : body.mSegments) {
				putName(buffer, segment[1]);
				buffer.putInt(Integer.parseInt(segment[2]));
			}
			buffer.putInt(body.mDofs.size());
			for (String[] dof : body.mDofs) putName(buffer, dof[1]);
		}
		buffer.putInt(mAnalogs.size());
		for (String[] analog : mAnalogs) putName(buffer, analog[1]);
		buffer.putInt(mForcePlates.size());
		return finish(buffer, to);
	}

	private DatagramPacket frameOfData(SocketAddress to) {
		ByteBuffer buffer = packet(PKT2_FRAME_OF_DATA);
		buffer.putInt(mFrame);
		buffer.putInt(mBodies.size());
		for (Body body : mBodies) {
			putName(buffer, body.mName);
			buffer.putInt(body.mMarkers.size());
			for (String[] marker : body.mMarkers) putValues(buffer, marker, 2, false);
			buffer.putInt(body.mSegments.size());
			for (String[] segment : body.mSegments) putValues(buffer, segment, 3, true);
			buffer.putInt(body.mDofs.size());
			for (String[] dof : body.mDofs) putValues(buffer, dof, 2, true);
		}
		buffer.putInt(mUnidentified.size());
		for (String[] marker : mUnidentified) putValues(buffer, marker, 1, false);
		// one analog sample: a value a channel
		buffer.putInt(mAnalogs.size()).putInt(1);
		for (String[] analog : mAnalogs) buffer.putShort(Short.parseShort(analog[2]));
		// one force sample: one a plate
		buffer.putInt(mForcePlates.size()).putInt(1);
		for (String[] plate : mForcePlates) putValues(buffer, plate, 1, false);
		return finish(buffer, to);
	}

	private DatagramPacket reply(DatagramPacket in) {
		ByteBuffer data = ByteBuffer.wrap(in.getData(), 0, in.getLength()).order(ByteOrder.LITTLE_ENDIAN);
		short command = data.getShort();
		int length = data.getShort() & 0xFFFF;
		SocketAddress to = in.getSocketAddress();
		switch (command) {
		case PKT2_HELLO_WORLD:
			ByteBuffer buffer = packet(PKT2_HERE_I_AM);
			putName(buffer, "EvartHost");
			buffer.position(132);
			buffer.put(VERSION_NUMBER);
			return finish(buffer, to);
		case PKT2_REQUEST_BODYDEFS:
			return bodyDefs(to);
		case PKT2_REQUEST_FRAME:
			return frameOfData(to);
		case PKT2_GENERAL_REQUEST:
			String request = new String(in.getData(), 4, Math.min(length, data.remaining()), StandardCharsets.US_ASCII);
			if (!request.equals("FrameRate")) return finish(packet(PKT2_UNRECOGNIZED_REQUEST), to);
			ByteBuffer rate = packet(PKT2_GENERAL_REPLY);
			rate.put(Integer.toString(FRAME_RATE).getBytes(StandardCharsets.US_ASCII));
			return finish(rate, to);
		default:
			return null;
		}
	}

	public void run() throws Exception {
		DatagramSocket socket = new DatagramSocket(1510);
		socket.setBroadcast(true);
		DatagramSocket multicast = new DatagramSocket();
		SocketAddress group = new InetSocketAddress(InetAddress.getByName("225.1.1.1"), 1001);
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
			try {
				mFrame++;
				multicast.send(frameOfData(group));
			} catch (Exception e) {
				System.err.println("EvartHost: " + e);
			}
		}, 0, 1000000 / FRAME_RATE, TimeUnit.MICROSECONDS);
		DatagramPacket in = new DatagramPacket(new byte[65540], 65540);
		while (true) {
			socket.receive(in);
			try {
				DatagramPacket out = reply(in);
				if (out != null) socket.send(out);
			} catch (Exception e) {
				System.err.println("EvartHost: bad request: " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new EvartHost(args[0]).run();
	}
}
