/*
 * Tests the windowed JcUdpMirrorClient by storing its address in user Preferences before
 * construction, then finding its address and status fields through the labels a user sees. Helpers
 * poll a condition until a deadline and count lines printed during a fixed time, so the timing of
 * sends is judged from output alone. One test walks through a good address, port 0 and an
 * out-of-range port. The other points the client at a local socket that echoes every datagram
 * twice.
 */
package jc.net.udp.mirror.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import jc.net.udp.mirror.server.JcUdpMirrorServerTest;

public class JcUdpMirrorClientTest {

  /** Polls pCondition for up to pMs milliseconds. */
  static boolean waitFor(long pMs, BooleanSupplier pCondition) throws InterruptedException {
    long end = System.currentTimeMillis() + pMs;
    // A condition that already holds returns at once; otherwise it is rechecked every 50 ms, and
    // false comes back only after the deadline has passed.
    while (!pCondition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(50);
    }
    return true;
  }

  /** Counts how often pText is printed to System.out or System.err during pMs milliseconds. */
  static int countPrinted(String pText, long pMs) throws InterruptedException {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream capture = new PrintStream(printed, true);
    // Both streams write into one auto-flushing buffer, so lines from any thread during the
    // interval are counted. The originals come back in finally even if the sleep is interrupted.
    System.setOut(capture);
    System.setErr(capture);
    try {
      Thread.sleep(pMs);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    // pText is treated as a regular expression, and the -1 limit keeps trailing empty pieces so
    // that a match at the very end still counts: "aXbX" split on "X" gives three pieces, which
    // means two matches.
    return printed.toString().split(pText, -1).length - 1;
  }

  /** The text field beside the label with the given text, as a user finds it. */
  private static JTextField fieldBeside(Container pContainer, String pLabel) {
    boolean labelled = false;
    for (Component c : pContainer.getComponents()) {
      // The label has to be a direct child of this container. The field returned is then the first
      // JTextField among those same children, not necessarily the one right after the label.
      labelled |= c instanceof JLabel && pLabel.equals(((JLabel) c).getText());
    }
    for (Component c : pContainer.getComponents()) {
      if (labelled && c instanceof JTextField) {
        return (JTextField) c;
      }
      // Failing that, the search goes depth first in component order, and null means no labelled
      // field exists anywhere below.
      JTextField inner = c instanceof Container ? fieldBeside((Container) c, pLabel) : null;
      if (inner != null) {
        return inner;
      }
    }
    return null;
  }

  @Test
  public void pingsTheRememberedAddressAndReportsABadPort() throws Exception {
    int port = JcUdpMirrorServerTest.startServer(0);
    Preferences prefs = Preferences.userNodeForPackage(JcUdpMirrorClient.class);
    // The address is stored before the client is built, because the test expects pinging to start
    // without pressing Go.
    prefs.put(JcUdpMirrorClient.PREF_ADDRESS, "localhost:" + port);
    JcUdpMirrorClient client = new JcUdpMirrorClient();
    try {
      JTextField address = fieldBeside(client, "Address [address:port]: ");
      JTextField status = fieldBeside(client, "Status: ");
      assertTrue(waitFor(5000, () -> status.getText().startsWith("ping RTT: ")), status.getText());
      // the echo of packet 0 counts no loss
      assertTrue(status.getText().contains(", ER: 0, "), status.getText());

      // a failing send still waits for the send interval
      address.setText("localhost:0");
      client.gBtnGo_Click();
      assertTrue(countPrinted("Can't send to port 0", 1000) < 30);

      address.setText("localhost:99999");
      client.gBtnGo_Click();
      assertTrue(waitFor(5000, () -> status.getText().equals("ERROR: port out of range:99999")), status.getText());
      // The rejected address is still remembered, so saving does not depend on the port being
      // usable.
      assertEquals("localhost:99999", prefs.get(JcUdpMirrorClient.PREF_ADDRESS, null));
    } finally {
      client.dispose();
    }
  }

  @Test
  public void keepsTheSendIntervalWhenEchoesComeTwice() throws Exception {
    DatagramSocket mirror = new DatagramSocket();
    Thread twice = new Thread(() -> {
      DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
      try {
        while (true) {
          mirror.receive(packet);
          mirror.send(packet);
          // Sending the same packet twice returns every number the client sent two times.
          mirror.send(packet);
        }
      } catch (IOException e) {
        // closed
      }
    });
    twice.setDaemon(true);
    twice.start();
    Preferences.userNodeForPackage(JcUdpMirrorClient.class).put(JcUdpMirrorClient.PREF_ADDRESS, "localhost:" + mirror.getLocalPort());
    JcUdpMirrorClient client = new JcUdpMirrorClient();
    try {
      JTextField status = fieldBeside(client, "Status: ");
      assertTrue(waitFor(5000, () -> status.getText().startsWith("ping RTT: ")), status.getText());
      // a repeated number makes the loss sum negative; the interval must not collapse to 0
      assertTrue(countPrinted("Drawing to", 1000) < 60);
    } finally {
      client.dispose();
      // Closing the socket makes the blocked receive throw, which ends the echo thread.
      mirror.close();
    }
  }
}
