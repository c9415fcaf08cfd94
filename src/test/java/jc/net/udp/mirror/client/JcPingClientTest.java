/*
 * Drives a JcPingClient window against a mirror server on the default port. It waits until a round
 * trip is painted, then feeds synthetic shift-wheel and drag events straight into the window and
 * checks the send interval and the window position. Last, it runs the sender loop against port 0
 * on a side thread and counts the error lines that appear in one second.
 */
package jc.net.udp.mirror.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import jc.net.udp.mirror.server.JcUdpMirrorServer;
import jc.net.udp.mirror.server.JcUdpMirrorServerTest;

public class JcPingClientTest {

  private static void shiftWheel(JcPingClient pClient, int pRotation) {
    // dispatchEvent hands the event to the window's listeners before it returns, so the next
    // assertion already sees the new mSleepTime.
    pClient.dispatchEvent(new MouseWheelEvent(pClient, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(),
        InputEvent.SHIFT_DOWN_MASK, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, pRotation));
  }

  private static void mouse(JcPingClient pClient, int pId, Point pOnScreen) {
    // MouseEvent takes coordinates relative to the component, so the screen point is shifted by
    // the window position; the screen point itself is passed as well.
    Point at = new Point(pOnScreen.x - pClient.getX(), pOnScreen.y - pClient.getY());
    pClient.dispatchEvent(new MouseEvent(pClient, pId, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, at.x, at.y,
        pOnScreen.x, pOnScreen.y, 1, false, MouseEvent.BUTTON1));
  }

  @Test
  public void drawsEchoedRoundTripsAndScalesTheSendInterval() throws Exception {
    // reached as mirror.example through stubs/hosts
    JcUdpMirrorServerTest.startServer(JcUdpMirrorServer.DEFAULT_PORT);
    JcPingClient client = new JcPingClient();
    try {
      Robot robot = new Robot();
      Point top = client.getLocationOnScreen();
      // Captures a strip 20 pixels wide by one pixel high at the window's top-left corner until
      // some pixel is exactly Color.BLUE, which marks a drawn round trip.
      assertTrue(JcUdpMirrorClientTest.waitFor(10000, () -> {
        BufferedImage row = robot.createScreenCapture(new Rectangle(top.x, top.y, 20, 1));
        for (int x = 0; x < row.getWidth(); ++x) {
          if (row.getRGB(x, 0) == Color.BLUE.getRGB()) {
            return true;
          }
        }
        return false;
      }), "no round trip drawn");

      // Each positive notch doubles and each negative notch halves: 256 goes to 512 and back. Four
      // notches then give 512, 1024, 2048 and 4096, and a fifth leaves 4096.
      assertEquals(256, client.mSleepTime);
      shiftWheel(client, 1);
      assertEquals(512, client.mSleepTime);
      shiftWheel(client, -1);
      assertEquals(256, client.mSleepTime);
      for (int i = 0; i < 4; ++i) {
        shiftWheel(client, 1);
      }
      assertEquals(4096, client.mSleepTime);
      shiftWheel(client, 1);
      assertEquals(4096, client.mSleepTime);

      // dragging moves the window with the mouse
      Point grip = new Point(client.getX() + 10, client.getY() + 10);
      mouse(client, MouseEvent.MOUSE_PRESSED, grip);
      mouse(client, MouseEvent.MOUSE_DRAGGED, new Point(grip.x - 30, grip.y + 40));
      // The press lands 10 pixels inside the corner, so dragging by (-30, +40) must move the
      // window by that same offset.
      assertEquals(new Point(grip.x - 40, grip.y + 30), client.getLocation());

      // a failing send still waits for the send interval
      client.mSleepTime = 256;
      Thread failing = new Thread(() -> client.runSenderLoop("localhost", 0));
      failing.setDaemon(true);
      failing.start();
      // At 256 ms per attempt, one second holds about four errors, and 30 still catches a loop
      // that does not wait.
      assertTrue(JcUdpMirrorClientTest.countPrinted("Can't send to port 0", 1000) < 30);
      client.mSenderThread = null;
    } finally {
      client.dispose();
    }
  }
}
