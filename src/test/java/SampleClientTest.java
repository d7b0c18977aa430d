/*
 * Launches SampleClient, presses its start button and paints the centre panel into an image,
 * checking that a scene marker shows as a red pixel where the panel's scaling puts it; after the
 * window is closed, a new EVaRT2 must still be able to initialize and exit.
 */
import static org.junit.Assert.assertEquals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import jp.ralritec.evart.EVaRT2;

/**
 * SampleClient under Xvfb against the stand-in host serving stubs/scene.txt
 */
public class SampleClientTest {

	@Test
	public void startDrawsTheMarkersAndClosingLetsGoOfThePorts() throws Exception {
		SampleClient.main(new String[0]);
		// The last entry of Frame.getFrames() is taken as the client's window.
		final JFrame client = (JFrame) Frame.getFrames()[Frame.getFrames().length - 1];
		Container content = client.getContentPane();
		final JButton start = (JButton) ((Container) ((BorderLayout) content.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getComponent(0);
		final Component panel = ((BorderLayout) content.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		SwingUtilities.invokeAndWait(() -> start.doClick());
		// Half a second lets frames arrive and reach the panel before it is painted.
		Thread.sleep(500);

		final BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
		// marker Wand1 of the scene at (-500, 1000), by the panel's scaling
		int x = (int) ((-500 + 2000) * (panel.getWidth() / 4000f));
		// x maps -2000..2000 across the width and y maps -2500..2500 upward from the bottom; on a
		// 400 by 500 panel, x = 1500 * 0.1 = 150 and y = 500 - 3500 * 0.1 = 150.
		int y = panel.getHeight() - (int) ((1000 + 2500) * (panel.getHeight() / 5000f));
		assertEquals(Color.red.getRGB(), image.getRGB(x, y));

		client.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		SwingUtilities.invokeAndWait(() -> client.dispatchEvent(new WindowEvent(client, WindowEvent.WINDOW_CLOSING)));
		EVaRT2 evart = new EVaRT2();
		assertEquals(EVaRT2.RC_Okay, evart.initialize("", ""));
		assertEquals(EVaRT2.RC_Okay, evart.exit());
	}
}
