package jc.net.udp.mirror.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import jc.net.udp.mirror.server.JcUdpMirrorServer;
import jc.net.udp.mirror.server.JcUdpMirrorServerTest;

public class JcPingClientTest {

  private static void shiftWheel(JcPingClient pClient, int pRotation) {
    pClient.dispatchEvent(new MouseWheelEvent(pClient, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(),
        InputEvent.SHIFT_DOWN_MASK, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, pRotation));
  }

  @Test
  public void drawsEchoedRoundTripsAndScalesTheSendInterval() throws Exception {
    // reached as mirror.example through stubs/hosts
    JcUdpMirrorServerTest.startServer(JcUdpMirrorServer.DEFAULT_PORT);
    JcPingClient client = new JcPingClient();
    try {
      Robot robot = new Robot();
      Point top = client.getLocationOnScreen();
      assertTrue(JcUdpMirrorClientTest.waitFor(10000, () -> {
        BufferedImage row = robot.createScreenCapture(new Rectangle(top.x, top.y, 20, 1));
        for (int x = 0; x < row.getWidth(); ++x) {
          if (row.getRGB(x, 0) == Color.BLUE.getRGB()) {
            return true;
          }
        }
        return false;
      }), "no round trip drawn");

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
    } finally {
      client.dispose();
    }
  }
}
