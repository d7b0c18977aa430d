/*
 * Shows a Swing window that, once START is pressed, receives motion-capture frames through an
 * EVaRT2 data listener and plots each body's markers as red dots on a white panel. The listener
 * stores the latest frame in currentFrame and asks for a repaint. paintComponent then maps each
 * marker's X and Y from a fixed world range to panel pixels, labels each body at its first marker,
 * and shows a frames-per-second rate. The inRepaint flag, shared by both, makes frames that arrive
 * during painting count toward the rate without being stored.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.SocketException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import jp.ralritec.evart.BodyData;
import jp.ralritec.evart.EVaRT2;
import jp.ralritec.evart.FrameOfData;
import jp.ralritec.evart.MarkerData;
import jp.ralritec.evart.event.EVaRT2DataEvent;
import jp.ralritec.evart.event.EVaRT2DataListener;
import jp.ralritec.evart.event.EVaRT2MessageEvent;
import jp.ralritec.evart.event.EVaRT2MessageListener;

public class SampleClient extends JFrame {

	private EVaRT2 evart2 = null;
	private MyPanel worldPanel = null;
	private JPanel controlPanel = null;
	private JButton controlButton = null;

	private FrameOfData currentFrame = null;

	private boolean inRepaint = false;

	private long startTime = 0;
	private long counter = 0;

	public SampleClient() {
		this.initialize();
		// Gives the listener and painter a non-null frame object before any data has been
		// received.
		this.currentFrame = new FrameOfData();
	}

	private void initialize() {

		this.setSize(1024, 850);
		this.setLayout(new BorderLayout());
		this.add(this.getMyPanel(), BorderLayout.CENTER);
		this.add(this.getControlPanel(), BorderLayout.SOUTH);

		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent e) {

			}

			public void windowClosed(WindowEvent e) {

			}

			// exit is called only if START has created an EVaRT2 instance; EXIT_ON_CLOSE then ends
			// the process.
			public void windowClosing(WindowEvent e) {
				if (evart2 != null) {
					evart2.exit();
				}
			}

			public void windowDeactivated(WindowEvent e) {

			}

			public void windowDeiconified(WindowEvent e) {

			}

			public void windowIconified(WindowEvent e) {

			}

			public void windowOpened(WindowEvent e) {

			}

		});
		this.setVisible(true);
	}

	/**
	 * Each of these getters builds its component on the first call and returns that same instance
	 * afterwards.
	 */
	private JPanel getMyPanel() {
		if (this.worldPanel == null) {
			this.worldPanel = new MyPanel();
		}
		return this.worldPanel;
	}

	private JPanel getControlPanel() {
		if (this.controlPanel == null) {
			this.controlPanel = new JPanel();
			this.controlPanel.setLayout(new FlowLayout());
			this.controlPanel.add(this.getControlButton());
		}
		return this.controlPanel;
	}

	private JButton getControlButton() {
		if (this.controlButton == null) {
			this.controlButton = new JButton("START");
			this.controlButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Each click creates a new EVaRT2 and registers new listeners. A nonzero
					// result from initialize ends the process with status 1, while a
					// SocketException is only printed and setup continues.
					evart2 = new EVaRT2();
					try {
						if (evart2.initialize("", "") != 0) {
							System.exit(1);
						}
					} catch (SocketException se) {
						se.printStackTrace();
					}

					evart2.setDataListener(new EVaRT2DataListener() {
						public void received(EVaRT2DataEvent e) {
							// Timing starts at the first received frame, so the displayed rate
							// covers every frame counted since then, including dropped ones.
							if (startTime == 0)
								startTime = System.currentTimeMillis();
							counter++;

							// Drop frames that arrive while the panel is being painted
							if (inRepaint) return;

							synchronized (currentFrame) {
								currentFrame = e.getFrameOfData();
							}
							repaint();
						}
					});

					evart2.setMessageListener(new EVaRT2MessageListener() {
						public void messageReceived(EVaRT2MessageEvent e) {
						}
					});

				}
			});
		}
		return this.controlButton;
	}

	private class MyPanel extends JPanel {

		/**
		 * The world window spans 4000 units in X and 5000 in Y, centred on the origin.
		 */
		private final int X_MINIMUM = -2000;
		private final int Y_MINIMUM = -2500;
		private final int X_MAXIMUM = 2000;
		private final int Y_MAXIMUM = 2500;


		public void paintComponent(Graphics g) {
			// Stays true until painting finishes, so the listener skips storing frames meanwhile.
			inRepaint = true;

			g.setColor(Color.white);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			g.setColor(Color.red);

			// With a panel 1000 px wide, scale_x = 1000/4000 = 0.25, so marker X = 0 maps to
			// (0+2000)*0.25 = 500, the horizontal centre.
			float scale_x = this.getWidth() / (float)(X_MAXIMUM - X_MINIMUM);
			float scale_y = this.getHeight() / (float)(Y_MAXIMUM - Y_MINIMUM);

			FrameOfData data;
			synchronized (currentFrame) {
				data = currentFrame;
			}

			for (int i = 0; i < data.NumBodies; i++) {
				BodyData body = data.BodyDataArray[i];

				for (int j = 0; j < body.NumMarkers; j++) {
					MarkerData marker = body.Markers[j];

					int x = (int)((marker.X - X_MINIMUM) * scale_x);
					// Y is flipped because pixel y grows downward: with height 800, scale_y = 0.16
					// and Y = 2500 maps to 800 - 800 = 0, the top edge.
					int y = this.getHeight() - (int)((marker.Y - Y_MINIMUM) * scale_y);

					g.fillOval(x - 2, y - 2, 5, 5);
					// The name is drawn in black, then red is restored for the remaining markers.
					if (j == 0) {
						g.setColor(Color.black);
						g.drawString(body.Name, x + 10, y + 10);
						g.setColor(Color.red);
					}
				}
			}
			
			// Elapsed time is truncated to whole seconds before dividing
			float fps = counter / (float)((System.currentTimeMillis() - startTime)/1000);
			g.setColor(Color.black);
			g.drawString(String.format("%3.5f", fps) + " fps", 10, 20);

			inRepaint = false;
		}

	}

	public static void main(String[] args) {
		// Building the frame shows the window; no connection is made until START is pressed.
		new SampleClient();

	}

}
