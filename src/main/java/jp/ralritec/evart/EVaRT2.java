/*
 * Runs a UDP client for a server that sends frames of marker, segment, analog and force-plate
 * data. initialize binds the command socket, starts a listener thread for command replies and a
 * reader thread for multicast frames, then broadcasts a hello packet. The listener thread decodes
 * replies into mBodyDefs, mFrameOfData or mPacketIn and releases a matching semaphore, and the
 * blocking getters wait on it. The reader thread decodes streamed frames into mLatestFrameOfData
 * and passes each one to the data listener. Both threads update the shared mHostInfo when a server
 * announces itself, and every packet starts with a little-endian 2-byte command and 2-byte length.
 */
package jp.ralritec.evart;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.ralritec.evart.event.EVaRT2DataEvent;
import jp.ralritec.evart.event.EVaRT2DataListener;
import jp.ralritec.evart.event.EVaRT2MessageEvent;
import jp.ralritec.evart.event.EVaRT2MessageListener;

/**
 * An instance can be initialized only once, because initialize returns RC_GeneralError while
 * mInitialized is set; exit does not clear that flag.
 */
public class EVaRT2 {

	/**
	 * Return codes of the public methods: request yields RC_TimeOut when no reply arrives and
	 * RC_Unrecognized when the server answers with an unrecognized-request packet.
	 */
	public final static int RC_Okay               = 0;
	public final static int RC_GeneralError       = 1;
	public final static int RC_ApiError           = 2;
	public final static int RC_NetworkError       = 3;
	public final static int RC_TimeOut            = 4;
	public final static int RC_MemoryError        = 5;
	public final static int RC_Unrecognized       = 6;

	/**
	 * logMessage compares these levels against mUserVerbosityLevel; a lower value means a more
	 * severe message.
	 */
	public final static int VL_None    = 0;		// turn off message output
	public final static int VL_Error   = 1;
	public final static int VL_Warning = 2;
	public final static int VL_Info    = 3;		// major events, not too much output
	public final static int VL_Debug   = 4;		// lots and lots of output

	/**
	 * Command codes, written as the first little-endian short of every packet and compared against
	 * the masked, unsigned value read back.
	 */
	public final static short PKT2_HELLO_WORLD             = 0x0;	// connect packet
	public final static short PKT2_ARE_YOU_THERE           = 0x1;
	public final static short PKT2_HERE_I_AM               = 0x2;	// server connected reply
	public final static short PKT2_COMMENT                 = 0x3;
	public final static short PKT2_REQUEST_BODYDEFS        = 0xa;
	public final static short PKT2_BODYDEFS                = 0xb;
	public final static short PKT2_REQUEST_FRAME           = 0xc;
	public final static short PKT2_FRAME_OF_DATA           = 0xd;
	public final static short PKT2_GENERAL_REQUEST         = 0xe;
	public final static short PKT2_GENERAL_REPLY           = 0xf;
	public final static short PKT2_UNRECOGNIZED_REQUEST    = 0x10;
	public final static short PKT2_UNRECOGNIZED_COMMAND    = 0x5678;

	private final static String MULTICAST_ADDRESS= "225.1.1.1";
	private final static String BROADCAST_ADDRESS= "255.255.255.255";
	private final static int MULTICAST_PORT=1001;
	/**
	 * Requests and the hello packet go to COMMAND_PORT, and the local command socket is bound to
	 * the same port.
	 */
	private final static int COMMAND_PORT=1510;
	private final static int EVA_PORT = 1510;
	/**
	 * Receive buffer size asked of the command socket, so that bursts of replies are not dropped
	 * before listenFunc reads them.
	 */
	private final static int COMMANDBUFFER_SIZE = 1048576;
	private final static int PACKET_LENGTH = 65540;	// 2^16 + 4 bytes for the command header

	/**
	 * Sent as the last four bytes of the hello packet and copied out by getSdkVersion.
	 */
	private final static byte[] VERSION_NUMBER = {4, 0, 0, 6};

	/**
	 * Set only at the successful end of initialize.
	 */
	private boolean mInitialized = false;
	/**
	 * Each worker thread sets its own flag to true; exit clears them so that the loops end after
	 * their current iteration.
	 */
	private boolean mListenning = false;
	private boolean mReading = false;

	private InetAddress mLocalAddress = null;
	private InetAddress mServerAddress = null;
	private InetAddress mMulticastAddress = null;

	private DatagramSocket mCommandSocket = null;
	private MulticastSocket mMulticastSocket = null;

	/**
	 * Starts as the configured server on EVA_PORT and is replaced by the sender's address whenever
	 * a server announcement is accepted.
	 */
	private InetSocketAddress mEVaAddr = null;
	/**
	 * Holds the last general or unrecognized reply; the listener thread writes it before releasing
	 * mReplySemaphore, and request reads it only after acquiring that permit.
	 */
	private DatagramPacket mPacketIn = null;
	private HostInfo mHostInfo = null;
	private BodyDefs mBodyDefs = null;
	/**
	 * mFrameOfData holds the reply to getCurrentFrame, while mLatestFrameOfData holds the most
	 * recent multicast frame.
	 */
	private FrameOfData mFrameOfData = null;
	private FrameOfData mLatestFrameOfData = null;

	private Thread mListenThread = null;
	private Thread mReadThread = null;

	private EVaRT2DataListener mDataListener = null;
	private EVaRT2MessageListener mMessageListener = null;

	/**
	 * Each semaphore starts with zero permits and pairs with one field: mSemaphore with mBodyDefs,
	 * mFrameSemaphore with mFrameOfData, and mReplySemaphore with mPacketIn.
	 */
	private Semaphore mSemaphore = null;
	private Semaphore mFrameSemaphore = null;
	private Semaphore mReplySemaphore = null;

	/**
	 * With the default VL_Debug every level passes logMessage, so the message listener receives
	 * all messages.
	 */
	private int mUserVerbosityLevel = VL_Debug;

	public EVaRT2() {}


	/**
	 * An empty or null local address falls back to the first address found for this host, and an
	 * empty or null server address falls back to broadcast; socket setup failures are thrown as
	 * SocketException, while resolve failures return RC_NetworkError.
	 */
	public int initialize(String localAddr, String serverAddr) throws SocketException {
		if (mInitialized) return RC_GeneralError;

		if (localAddr == null || localAddr.isEmpty()) {
			String[] addresses = getAllLocalAddress();
			if (addresses == null) return RC_NetworkError;
			if (addresses.length == 0) return RC_NetworkError;
			localAddr = addresses[0];
		}
		if (serverAddr == null || serverAddr.isEmpty()) {
			serverAddr = BROADCAST_ADDRESS;
		}

		try {
			mLocalAddress = InetAddress.getByName(localAddr);
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			return RC_NetworkError;
		}
		try {
			mServerAddress = InetAddress.getByName(serverAddr);
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			return RC_NetworkError;
		}
		try {
			mMulticastAddress = InetAddress.getByName(MULTICAST_ADDRESS);
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			return RC_NetworkError;
		}
		// Guards against the multicast constant not resolving to a group address, since
		// readDataFunc joins it.
		if (!mMulticastAddress.isMulticastAddress()) return RC_NetworkError;

		// initialize connection
		mEVaAddr = new InetSocketAddress(mServerAddress, EVA_PORT);
		mHostInfo = new HostInfo();
 		// Pinning a specific server address makes listenFunc ignore HERE_I_AM replies from other
 		// machines; with broadcast nothing is pinned here.
 		if (!serverAddr.equals(BROADCAST_ADDRESS)) mHostInfo.HostMachineAddress = mEVaAddr.getAddress().getAddress();

 		//initialize members
 		mSemaphore = new Semaphore(0, true);
 		mFrameSemaphore = new Semaphore(0, true);
 		mReplySemaphore = new Semaphore(0, true);

 		// setup command socket
 		mCommandSocket = new DatagramSocket(COMMAND_PORT);
 		mCommandSocket.setBroadcast(true);
 		mCommandSocket.setReceiveBufferSize(COMMANDBUFFER_SIZE);
 		// The timeout lets listenFunc wake at least every 500 ms to recheck mListenning, so exit
 		// can stop it.
 		mCommandSocket.setSoTimeout(500);	// receive times out after .5 sec

 		// start thread to listen for new data
 		mListenThread = new Thread(new Runnable() {
			public void run() {
				listenFunc();
			}
		});
 		mListenThread.start();
 		// The listener must be receiving before the hello goes out, or the server's HERE_I_AM
 		// reply could be missed.
 		sleep(1000);	// let listener thread launch...

 		// start thread to read EVaRT multicast data
 		mReadThread = new Thread(new Runnable() {
			public void run() {
				readDataFunc();
			}
		});
 		mReadThread.start();
 		sleep(1000);	// let reader thread launch...

 		// send hello to server
 		ByteBuffer hello = ByteBuffer.allocate(136);
 		hello.order(ByteOrder.LITTLE_ENDIAN);
 		hello.putShort(PKT2_HELLO_WORLD);		// command
 		hello.putShort((short)132);	// m_Packet Length
 		hello.put( ("ClientTest" + "\n").getBytes() );
 		hello.position(132);
 		hello.put(VERSION_NUMBER);		// client version

 		try {
 			// The hello is always broadcast, whatever serverAddr was, and a send failure is only
 			// printed, so initialize still returns RC_Okay.
 			DatagramPacket out = new DatagramPacket(hello.array(), hello.array().length, InetAddress.getByName(BROADCAST_ADDRESS), COMMAND_PORT);
 			mCommandSocket.send(out);
 		} catch (UnknownHostException uhe) {
 			uhe.printStackTrace();
 		} catch (IOException ioe) {
 			ioe.printStackTrace();
 		}
 		mInitialized = true;
		return RC_Okay;
	}

	/**
	 * The joins wait up to one second per thread. If interrupted, it returns RC_GeneralError
	 * before the sockets are closed.
	 */
	public int exit() {
		mListenning = false;
		mReading = false;
		try {
			if (mListenThread != null) {
				mListenThread.join(1000);	// waits for thread to die
			}
			if (mReadThread != null) {
				mReadThread.join(1000);	// waits for thread to die
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			return RC_GeneralError;
		}

		mCommandSocket.close();
		mMulticastSocket.close();

		return RC_Okay;
	}

	/**
	 * Runs on the listener thread until exit clears mListenning, decoding each command reply and
	 * waking the waiting getter.
	 */
	public int listenFunc() {
		mListenning = true;
		// A fresh buffer is allocated per packet because mPacketIn keeps a reference to it for
		// request, and reusing one buffer would overwrite a reply before it is read.
		while (mListenning) {

			// iterate
			// allocate receivePacket
			DatagramPacket receivePacket = new DatagramPacket(new byte[PACKET_LENGTH], PACKET_LENGTH);
			try {
				// wait for a packet
				mCommandSocket.receive(receivePacket);
			} catch (SocketTimeoutException ste) {
				// Timeouts are expected every 500 ms when idle; continue skips decoding an empty
				// packet.
				logMessage(VL_Debug, "CommandSocket: timeout\n");
				continue;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			// make sure that the packet is the right kind
			int from = ByteBuffer.wrap(receivePacket.getAddress().getAddress()).getInt();
			int eva = ByteBuffer.wrap(mServerAddress.getAddress()).getInt();
			// Passes when every set bit of the sender's address is also set in the server address;
			// with the broadcast server address, all bits are ones, so every sender passes. A
			// non-match still gets decoded here, only the confirmation time is skipped.
			if (from == (from & eva)) {	// convert address to int
				logMessage(VL_Debug, "Packet return address matches Eva address\n");
				// note the time
				mHostInfo.LatestConfirmationTime = System.currentTimeMillis();
			}

			// read the command
			ByteBuffer buffer = ByteBuffer.wrap(receivePacket.getData());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// Masking keeps the 16-bit value unsigned, so bytes 0x0d 0x00 give 13
			// (PKT2_FRAME_OF_DATA) and large codes never turn negative.
			int command = buffer.getShort() & 0x0000FFFF;	// store as 16bit int
			int length = buffer.getShort() & 0x0000FFFF;

			// handle the command
			logMessage(VL_Debug, "CommandReplyReader: command=" + command + ", bytes=" + length + "\n");
			switch (command) {
			case PKT2_HELLO_WORLD:
				break;
			case PKT2_HERE_I_AM:
				// A known, nonzero host address that differs from the sender means another server
				// answered, so its announcement is dropped.
				if ( ByteBuffer.wrap(mHostInfo.HostMachineAddress).getInt() != 0 && ByteBuffer.wrap(mHostInfo.HostMachineAddress).getInt() != from) {
					logMessage(VL_Debug, "Ignoring HERE_I_AM message from another machine\n");
					break;
				}
				logMessage(VL_Debug, "HERE_I_AM message\n");
				byte[] version = new byte[4];
				// The server name starts right after the 4-byte header; strlen advances past the
				// terminator and the String length excludes it.
				String servName = new String(buffer.array(), 4, strlen(buffer) - 1);
				// The version sits at the fixed offset 132, matching the hello layout.
				buffer.position(132);
				buffer.get(version);

				// Unlike readDataFunc, every accepted HERE_I_AM overwrites the host details, not
				// only the first one.
				mEVaAddr = new InetSocketAddress(receivePacket.getAddress(), EVA_PORT);
				mHostInfo.HostProgramName = servName;
				mHostInfo.HostProgramVersion = version;
	     		mHostInfo.HostMachineAddress = mEVaAddr.getAddress().getAddress();
				mHostInfo.HostMachineName = receivePacket.getAddress().getHostName();

				// FoundHost makes the auto-connect message appear only on the first discovery.
				if (!mHostInfo.FoundHost) {
					mHostInfo.FoundHost = true;
					StringBuffer str = new StringBuffer();
					byte[] addr = mHostInfo.HostMachineAddress;
					str.append("AutoConnected to: ").append(mHostInfo.HostProgramName).append(" Version ");
					str.append(version[1] + "." + version[2] + "." + version[3]).append(" at ");
					str.append(addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3]);
					str.append("(" + mHostInfo.HostMachineName + ")");
					logMessage(VL_Debug, str.toString());
				}
				break;
			case PKT2_COMMENT:
				String comment = new String(buffer.array(), 4, strlen(buffer) - 1);
				logMessage(VL_Debug, "COMMENT: " + comment + "\n");
				break;
			case PKT2_BODYDEFS:
				try {
					// The semaphore is released only after a full decode; on malformed data no
					// permit is given, and getBodyDefs times out.
					mBodyDefs = unpackBodyDefs(buffer, length);
					mSemaphore.release();
				} catch (BufferUnderflowException bue) {
					logMessage(VL_Error, "CommandReplyReader: malformed body definitions\n");
				}
				break;
			case PKT2_FRAME_OF_DATA:
				try {
					mFrameOfData = unpackFrameOfData(buffer, length);
					mFrameSemaphore.release();
				} catch (BufferUnderflowException bue) {
					logMessage(VL_Error, "CommandReplyReader: malformed frame of data\n");
				}
				break;
			case PKT2_GENERAL_REPLY:
				// The whole packet is kept and decoded later by request, which also tells the two
				// reply kinds apart.
				mPacketIn = receivePacket;
				mReplySemaphore.release();
				break;
			case PKT2_UNRECOGNIZED_REQUEST:
				mPacketIn = receivePacket;
				mReplySemaphore.release();
				break;
			// The mask makes the case constant match the unsigned command value read above.
			case PKT2_UNRECOGNIZED_COMMAND & 0xFFFF:
				break;
			default:
				logMessage(VL_Error, "CommandReplyReader: unexpected value\n");
				break;
			}
		}

		return RC_Okay;
	}

	/**
	 * Runs on the reader thread: joins the multicast group, filters packets by sender, handles
	 * server announcements and frames, and returns RC_NetworkError if the socket cannot be set up.
	 */
	public int readDataFunc() {
		try {
			mMulticastSocket = new MulticastSocket(MULTICAST_PORT);
			mMulticastSocket.joinGroup(mMulticastAddress);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return RC_NetworkError;
		}

		mReading = true;
		// A new buffer per packet keeps the delivered frame's source bytes from being overwritten
		// by the next receive.
		while (mReading) {
			// get a packet from multicast
			// allocate receivePacket
			DatagramPacket receive = new DatagramPacket(new byte[PACKET_LENGTH], PACKET_LENGTH);
			try {
				//This is the blocking call, this is why we need this to be a thread
				mMulticastSocket.receive(receive);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			// make sure that the packet is the right kind
			int from = ByteBuffer.wrap(receive.getAddress().getAddress()).getInt();
			int eva = ByteBuffer.wrap(mServerAddress.getAddress()).getInt();
			// Unlike listenFunc, packets from non-matching senders are skipped entirely, including
			// the confirmation time update.
			if (from == (from & eva)) {	// convert address to int
				logMessage(VL_Debug, "Multicast packet return address matches EVa address\n");
			}
			else {
				logMessage(VL_Debug, "Multicast packet ignored\n");
				continue;
			}

			// note the time
			mHostInfo.LatestConfirmationTime = System.currentTimeMillis();

			// read the commnad
			ByteBuffer buffer = ByteBuffer.wrap(receive.getData());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int command = buffer.getShort() & 0x0000FFFF;	// store as 16bit int
			int length = buffer.getShort() & 0x0000FFFF;

			// handle the command
			switch (command) {
			case PKT2_HELLO_WORLD:
			case PKT2_HERE_I_AM:
				byte[] version = new byte[4];
				// Same layout as the hello: name from byte 4, version at offset 132.
				String servName = new String(buffer.array(), 4, strlen(buffer) - 1);
				buffer.position(132);
				buffer.get(version);
				// Only announcements whose first version byte is 1 are accepted here.
				if (version[0] != 1) break;
				// A nonzero first address byte means a host is already known, so multicast
				// discovery fills the host details only once.
				if ( mHostInfo.HostMachineAddress[0] != 0 ) break;	// already connected to a server
				mEVaAddr = new InetSocketAddress(receive.getAddress(), EVA_PORT);
		 		mHostInfo.HostMachineAddress = mEVaAddr.getAddress().getAddress();
				mHostInfo.HostMachineName = receive.getAddress().getHostName();
				mHostInfo.HostProgramName = servName;
				mHostInfo.HostProgramVersion = version;
				if (!mHostInfo.FoundHost) {
					mHostInfo.FoundHost = true;
					StringBuffer str = new StringBuffer();
					byte[] addr = mHostInfo.HostMachineAddress;
					str.append("AutoConnected to: ").append(mHostInfo.HostProgramName).append(" Version ");
					str.append(version[1] + "." + version[2] + "." + version[3]).append(" at ");
					str.append(addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3]);
					str.append("(" + mHostInfo.HostMachineName + ")");
					logMessage(VL_Debug, str.toString());
				}
				break;
			case PKT2_COMMENT:
				String comment = new String(buffer.array(), 4, strlen(buffer) - 1);
				logMessage(VL_Debug, "COMMENT: " + comment + "\n");
				break;
			case PKT2_REQUEST_BODYDEFS:
				break;
			case PKT2_BODYDEFS:
				break;
			case PKT2_REQUEST_FRAME:
				break;
			case PKT2_FRAME_OF_DATA:
				// On malformed data the assignment never happens, so mLatestFrameOfData keeps the
				// previous frame and the listener is not called. The listener runs on the reader
				// thread, so a slow handler delays the next receive.
				try {
					mLatestFrameOfData = unpackFrameOfData(buffer, length);
				} catch (BufferUnderflowException bue) {
					logMessage(VL_Error, "Multicast: malformed frame of data\n");
					break;
				}
				// notify who ever cares that we got new data
				if (mDataListener != null) mDataListener.received(new EVaRT2DataEvent(this, mLatestFrameOfData));
				break;
			case PKT2_GENERAL_REQUEST:
				break;
			case PKT2_GENERAL_REPLY:
				break;
			case PKT2_UNRECOGNIZED_REQUEST:
				break;
			case PKT2_UNRECOGNIZED_COMMAND & 0xFFFF:
				break;
			}
		}

		return RC_Okay;
	}

	/**
	 * Expects the buffer just past the 4-byte header; it throws BufferUnderflowException on
	 * truncated or inconsistent data, which listenFunc catches.
	 */
	private BodyDefs unpackBodyDefs(ByteBuffer data, int length) {
		// The minimum of 13 bytes per body is a 1-byte name terminator plus three 4-byte counts
		// (markers, segments, degrees of freedom), so a count the packet cannot hold is rejected
		// before allocation.
		BodyDefs body = new BodyDefs();
		//start information - 4bytes
		body.NumBodyDefs = readCount(data, 13);
		body.BodyDefs = new BodyDef[body.NumBodyDefs];
		//General Purpose vars
		int start = 0;
		// start is taken before each strlen call, because strlen moves the position past the
		// string it measures.
		int strlen = 0;

		//For each Body
		for (int i = 0; i < body.NumBodyDefs; i++) {
			//init BodyDef
			body.BodyDefs[i] = new BodyDef();
			//get the start position in the buffer
			start = data.position() + data.arrayOffset();
			//get the string length
			strlen = strlen(data);
			//create the string
			body.BodyDefs[i].Name = new String(data.array(), start, strlen - 1);

			//get number of markers in this BodyDef
			body.BodyDefs[i].NumMarkers = readCount(data, 1);
			body.BodyDefs[i].MarkerNames = new String[body.BodyDefs[i].NumMarkers];

			//For each Marker in this BodyDef
			for (int j = 0; j < body.BodyDefs[i].NumMarkers; j++) {
				//get the start position
				start = data.position() + data.arrayOffset();
				//get the marker name length
				strlen = strlen(data);
				//get the marker name
				body.BodyDefs[i].MarkerNames[j] = new String(data.array(), start, strlen - 1);
			}

			//get number of segments in this BodyDef
			int numSegments = readCount(data, 5);
			// Each segment needs at least 5 bytes, its terminator plus a 4-byte parent index,
			// which is the minimum passed to readCount above.
			String[] segmentNames = new String[numSegments];
			int[] parents = new int[numSegments];

			//for each Segment
			for (int j = 0; j < numSegments; j++) {
				//get the Segment name
				start = data.position() + data.arrayOffset();
				strlen = strlen(data);
				segmentNames[j] = new String(data.array(), start, strlen - 1);
				//get the parent index
				parents[j] = data.getInt();
			}

			body.BodyDefs[i].Hierarchy = new DataHierarchy();
			body.BodyDefs[i].Hierarchy.NumSegments = numSegments;
			body.BodyDefs[i].Hierarchy.SegmentNames = segmentNames;
			body.BodyDefs[i].Hierarchy.Parents = parents;

			//get the number of Degrees Of Freedom in this BodyDef
			body.BodyDefs[i].NumDofs = readCount(data, 1);
			// Names need at least their 1-byte terminator, hence the minimum of 1 for markers,
			// degrees of freedom and analog channels.
			body.BodyDefs[i].DofNames = new String[body.BodyDefs[i].NumDofs];

			//For All Degrees of freedom
			for (int j = 0; j < body.BodyDefs[i].NumDofs; j++) {
				//Get the Dof names
				start = data.position() + data.arrayOffset();
				strlen = strlen(data);
				body.BodyDefs[i].DofNames[j] = new String(data.array(), start, strlen - 1);
			}
		}

		//get the number of Analog Channels
		body.NumAnalogChannels = readCount(data, 1);
		//init the Analog Channel Names
		body.AnalogChannelNames = new String[body.NumAnalogChannels];

		//for all Analog Channels
		for (int i = 0; i < body.NumAnalogChannels; i++) {
			//get the start position
			start = data.position();
			//get the string lenght
			strlen = strlen(data);
			//get the string
			body.AnalogChannelNames[i] = new String(data.array(), start, strlen - 1);
		}

		//get the total number of force plates
		body.NumForcePlates = data.getInt();

		// The force-plate count is read without a bound, since no array is sized from it.
		return body;
	}

	/**
	 * Layout after the header: frame number, body count, then for each body its name, markers of 3
	 * floats, segments of 7 doubles and degrees of freedom as doubles. Then come unidentified
	 * markers, the analog block and the force block; a bad count throws BufferUnderflowException.
	 */
	private FrameOfData unpackFrameOfData(ByteBuffer data, int length) {
		int start = 0;
		int strlen = 0;

		FrameOfData fod = new FrameOfData();
		fod.Frame = data.getInt();
		// 13 bytes per body is the minimum: name terminator plus three 4-byte counts.
		fod.NumBodies = readCount(data, 13);
		fod.BodyDataArray = new BodyData[fod.NumBodies];

		for (int i = 0; i < fod.NumBodies; i++) {
			BodyData body = new BodyData();
			//get the start position of this body
			start = data.position() + data.arrayOffset();
			strlen = strlen(data);
			//get the name of the body
			body.Name = new String(data.array(), start, strlen - 1);
			//get the number of markers
			body.NumMarkers = readCount(data, 12);

			// Each marker takes 12 bytes, three 4-byte floats, matching the minimum passed to
			// readCount.
			body.Markers = new MarkerData[body.NumMarkers];
			for (int j = 0; j < body.NumMarkers; j++) {
				body.Markers[j] = new MarkerData();
				//store marker position
				body.Markers[j].X = data.getFloat();
				body.Markers[j].Y = data.getFloat();
				body.Markers[j].Z = data.getFloat();
			}

			//get the number of Segments
			body.NumSegments = readCount(data, 56);

			// Each segment takes 56 bytes, seven 8-byte doubles: position, angles and length.
			body.Segments = new SegmentData[body.NumSegments];
			for (int j = 0; j < body.NumSegments; j++) {
				body.Segments[j] = new SegmentData();
				//store segment data
				body.Segments[j].X = data.getDouble();
				body.Segments[j].Y = data.getDouble();
				body.Segments[j].Z = data.getDouble();
				body.Segments[j].aX = data.getDouble();
				body.Segments[j].aY = data.getDouble();
				body.Segments[j].aZ = data.getDouble();
				body.Segments[j].Length = data.getDouble();
			}

			//get the number of Dofs
			body.NumDofs = readCount(data, 8);

			// Each degree of freedom is one 8-byte double.
			body.Dofs = new double[body.NumDofs];
			for (int j = 0; j < body.NumDofs; j++) {
				//store the dofs
				body.Dofs[j] = data.getDouble();
			}

			fod.BodyDataArray[i] = body;
		}

		//get the number of unidentified markers
		fod.NumUnidentifiedMarkers = readCount(data, 12);

		fod.UnidentifiedMarkers = new MarkerData[fod.NumUnidentifiedMarkers];
		for (int i = 0; i < fod.NumUnidentifiedMarkers; i++) {
			MarkerData marker = new MarkerData();
			//read marker data
			marker.X = data.getFloat();
			marker.Y = data.getFloat();
			marker.Z = data.getFloat();
			fod.UnidentifiedMarkers[i] = marker;
		}

		//read analog data
		AnalogDataPack pack = new AnalogDataPack();
		pack.NumAnalogChannels = data.getInt();
		pack.NumAnalogSamples = data.getInt();
		// Analog samples are 2-byte shorts, so for example 10 samples of 8 channels need 160
		// remaining bytes.
		checkCounts(data, pack.NumAnalogSamples, pack.NumAnalogChannels, 2);
		// Indexed as [sample][channel], the order in which they arrive.
		pack.AnalogSamples = new short[pack.NumAnalogSamples][pack.NumAnalogChannels];
		for (int i = 0; i < pack.NumAnalogSamples; i++) {
			for (int j = 0; j < pack.NumAnalogChannels; j++) {
				pack.AnalogSamples[i][j] = data.getShort();
			}
		}

		//read force plate data
		pack.NumForcePlates = data.getInt();
		pack.NumForceSamples = data.getInt();
		// Each force entry is seven 4-byte floats, 28 bytes.
		checkCounts(data, pack.NumForceSamples, pack.NumForcePlates, 28);
		pack.Forces = new ForceData[pack.NumForceSamples][pack.NumForcePlates];
		for (int i = 0; i < pack.NumForceSamples; i++) {
			for (int j = 0; j < pack.NumForcePlates; j++) {
				ForceData force = new ForceData();
				force.X = data.getFloat();
				force.Y = data.getFloat();
				force.Z = data.getFloat();
				force.fX = data.getFloat();
				force.fY = data.getFloat();
				force.fZ = data.getFloat();
				force.mZ = data.getFloat();
				pack.Forces[i][j] = force;
			}
		}

		//add the Analog data to the Frame of Data
		fod.AnalogData = pack;

		return fod;
	}

	/**
	 * Sends up to three requests and waits 100 ms after each, so it gives up after about 300 ms.
	 * The returned object is the one the listener thread stored and may be replaced by a later
	 * reply.
	 */
	public BodyDefs getBodyDefs() {
		final int MAX_RETRIES = 3;
		mSemaphore.drainPermits();	// drop replies to earlier requests that timed out
		for (int i = 0; i < MAX_RETRIES; i++) {
			// A new 4-byte header is built per attempt.
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putShort(PKT2_REQUEST_BODYDEFS);
			buffer.putShort((short) 0); // This represents the length of the command data to follow, used with general requests
			// Requests go to mServerAddress, which is the broadcast address when no server was
			// given; the socket permits broadcast.
			DatagramPacket op = new DatagramPacket(buffer.array(), buffer.array().length, mServerAddress, COMMAND_PORT);
			try {
				//send the request
				mCommandSocket.send(op);
				//Wait for body defs to finish
				if (mSemaphore.tryAcquire(100, TimeUnit.MILLISECONDS)) {
					return mBodyDefs;
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Makes one attempt and waits only 20 ms, returning null on timeout, send failure or
	 * interruption.
	 */
	public FrameOfData getCurrentFrame() {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.putShort(PKT2_REQUEST_FRAME);
		buffer.putShort((short)0); // zero length command data
		DatagramPacket op = new DatagramPacket(buffer.array(), buffer.array().length, mServerAddress, COMMAND_PORT);
		mFrameSemaphore.drainPermits();	// drop replies to earlier requests that timed out
		try {
			mCommandSocket.send(op);
			// wait for a reply
			// note: the unpacked data is stored in mFrameOfData
			if (mFrameSemaphore.tryAcquire(20, TimeUnit.MILLISECONDS)) return mFrameOfData;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}

		return null;
	}

	/**
	 * The caller's array must hold at least four bytes, otherwise System.arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	public int getSdkVersion(byte[] version){
		System.arraycopy(VERSION_NUMBER, 0, version, 0, VERSION_NUMBER.length);
		return RC_Okay;
	}

	public int getHostInfo(HostInfo hostinfo) {
		//DEBUG: print out host info
		StringBuffer str = new StringBuffer();
		byte[] addr = mHostInfo.HostMachineAddress;
		byte[] version = mHostInfo.HostProgramVersion;
		str.append("AutoConnected to: ").append(mHostInfo.HostProgramName).append(" Version ");
		str.append(version[1] + "." + version[2] + "." + version[3]).append(" at ");
		str.append(addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3]);
		str.append("(" + mHostInfo.HostMachineName + ")");
		logMessage(VL_Debug, str.toString());
		//DEBUG END

		if (mHostInfo.HostMachineAddress[0] == 0) {
			logMessage(VL_Debug, "getHostInfo, HostMachine Address is 0\n");
			return RC_NetworkError;
		}

		// Strings and arrays are copied, so the caller's HostInfo is unaffected by later updates
		// from the worker threads.
		hostinfo.FoundHost = mHostInfo.FoundHost;
		hostinfo.LatestConfirmationTime = mHostInfo.LatestConfirmationTime;
		hostinfo.HostMachineName  = new String(mHostInfo.HostMachineName);
		hostinfo.HostProgramName  = new String(mHostInfo.HostProgramName);
		hostinfo.HostMachineAddress  = mHostInfo.HostMachineAddress.clone();
		hostinfo.HostProgramVersion  = mHostInfo.HostProgramVersion.clone();

		return RC_Okay;
	}

	/**
	 * Sends a 4-byte header plus the command text and retries up to three times with a 20 ms wait
	 * each. A general reply is copied into response; any other reply kind or no reply maps to an
	 * error code.
	 */
	public int request(String command, byte[] response) {
		ByteBuffer buf = ByteBuffer.allocate(4 + command.length());
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putShort(PKT2_GENERAL_REQUEST);
		buf.putShort((short)command.length());
		buf.put(command.getBytes());

		DatagramPacket op = new DatagramPacket(buf.array(), buf.array().length, mServerAddress, COMMAND_PORT);
		mReplySemaphore.drainPermits();	// drop replies to earlier requests that timed out
		try {
			for (int i = 0; i < 3; i++) {
				mCommandSocket.send(op);
				// wait for a reply
				// note: the reply packet is stored in mPacketIn
				if (mReplySemaphore.tryAcquire(20, TimeUnit.MILLISECONDS)) {
					// Safe to read without copying, because listenFunc gives every received packet
					// its own buffer.
					ByteBuffer in = ByteBuffer.wrap(mPacketIn.getData());
					in.order(ByteOrder.LITTLE_ENDIAN);
					// The command is compared as a signed short here, which matches the constants,
					// since all of them fit below 0x8000.
					short com = in.getShort();
					short length = in.getShort();
					switch (com) {
	                case PKT2_GENERAL_REPLY:
	                	// The declared length must fit both the packet and the caller's buffer; a
	                	// reply of 10 bytes into an 8-byte response returns RC_GeneralError.
	                	if (length < 0 || length > in.remaining() || length > response.length) return RC_GeneralError;
	                	in.get(response, 0, length);
	                	return RC_Okay;
	                case PKT2_UNRECOGNIZED_REQUEST:
	                	return RC_Unrecognized;
	                case PKT2_UNRECOGNIZED_COMMAND:
	                default:
	                	return RC_GeneralError;
					}
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		response = null;
		return RC_TimeOut;
	}

	/**
	 * The data listener is called from the reader thread for every frame that decodes.
	 */
	public int setDataListener(EVaRT2DataListener listener) {
		mDataListener = listener;
		return RC_Okay;
	}

	/**
	 * The message listener can be called from either worker thread or from the caller's thread,
	 * depending on where logMessage runs.
	 */
	public int setMessageListener(EVaRT2MessageListener listener) {
		mMessageListener = listener;
		return RC_Okay;
	}

	/**
	 * A message is delivered when its level is at most the verbosity; VL_Error (1) passes any
	 * verbosity from VL_Error up, and VL_None (0) blocks everything except level 0.
	 */
	private void logMessage(int level, String message) {
		if (level <= mUserVerbosityLevel) {
			if (mMessageListener != null) mMessageListener.messageReceived(new EVaRT2MessageEvent(this, level, message));
		}
	}

	/**
	 * Returns host names, not numeric address strings, which initialize then resolves again;
	 * returns null if the local host cannot be resolved.
	 */
	private String[] getAllLocalAddress() {
		InetAddress localhost = null;
		InetAddress[] addresses = null;

		try {
			localhost = InetAddress.getLocalHost();
			addresses = InetAddress.getAllByName(localhost.getHostName());
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			return null;
		}

		String[] ret = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			ret[i] = addresses[i].getHostName();
		}

		return ret;
	}

	/**
	 * @return The length of the string, including its terminator
	 * Will advance the position of data past the terminator
	 */
	private static int strlen(ByteBuffer data) {
		//General purpose variables
		int strlen = 0;
		char c;

		//while the current byte is not 0 or newline
		//advance to next byte and increment string length
		while ( (c = (char)(data.get())) != '\n' && c != '\r' && c != '\0') {
			strlen++;
		}
		strlen++;

		//return the string length
		return strlen;
	}

	/**
	 * Rejects negative counts and counts whose minimum size exceeds the remaining bytes; the long
	 * product avoids int overflow, such as 2^30 entries of 13 bytes.
	 */
	private static int readCount(ByteBuffer data, int minBytesEach) {
		int count = data.getInt();
		if (count < 0 || (long) count * minBytesEach > data.remaining()) {
			throw new BufferUnderflowException();
		}
		return count;
	}

	/**
	 * Capping rows at the remaining bytes, at most the packet buffer size, keeps the three-way
	 * long product far from overflow before it is compared.
	 */
	private static void checkCounts(ByteBuffer data, int rows, int cols, int bytesEach) {
		if (rows < 0 || cols < 0 || rows > data.remaining()
				|| (long) rows * cols * bytesEach > data.remaining()) {
			throw new BufferUnderflowException();
		}
	}

	/**
	 * An interrupt is only printed and ends the sleep early; the caller continues as if the full
	 * time had passed.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

}
