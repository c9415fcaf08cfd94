/*
 * Tests JcUdpMirrorServer by running it on its own thread and exchanging real UDP datagrams over
 * loopback. The echo test sends a short datagram, then a longer one, and compares each reply byte
 * for byte. The main test captures standard output to check the messages for a non-numeric port
 * and for a port that is already bound.
 */
package jc.net.udp.mirror.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class JcUdpMirrorServerTest {

  /** Starts a server on a free port in a daemon thread (its constructor never returns). */
  public static int startServer(int pPort) throws Exception {
    if (pPort == 0) {
      // Port 0 makes the system choose a free port. The probe is closed right away so that the
      // server can bind the number it got.
      try (DatagramSocket probe = new DatagramSocket(0)) {
        pPort = probe.getLocalPort();
      }
    }
    final int port = pPort;
    Thread t = new Thread(() -> {
      try {
        new JcUdpMirrorServer(port);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }, "mirror " + port);
    // The thread is a daemon so the endless server does not keep the JVM alive after the tests;
    // its name carries the port.
    t.setDaemon(true);
    t.start();
    return port;
  }

  @Test
  public void echoesEachDatagramWithItsOwnLength() throws Exception {
    int port = startServer(0);
    try (DatagramSocket s = new DatagramSocket()) {
      s.setSoTimeout(500);
      byte[] longData = new byte[700];
      Arrays.fill(longData, (byte) 7);
      longData[699] = 42;
      // the short one first: a reused packet must not cap the next reply at its length
      byte[][] datagrams = { "short".getBytes(), longData };
      for (byte[] data : datagrams) {
        DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
        // the server may still be binding, so the first datagram is resent until it answers
        for (int tries = 0;; ++tries) {
          s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
          try {
            s.receive(reply);
            break;
          } catch (SocketTimeoutException e) {
            // Only the first datagram may time out, and at most 20 times, roughly ten seconds at
            // 500 ms each. Once the server has answered, a lost long reply fails at once.
            assertTrue(data != longData && tries < 20, "no echo");
          }
        }
        // Only the reply's reported length is compared, so a reply cut short or padded out to a
        // former length fails.
        assertArrayEquals(data, Arrays.copyOf(reply.getData(), reply.getLength()));
      }
    }
  }

  private static String mainOutput(String... pArgs) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      JcUdpMirrorServer.main(pArgs);
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  @Test
  public void mainReportsBadPortArguments() throws Exception {
    assertTrue(mainOutput("abc").contains("Wrong number format of of parameter specified!"));
    // Holding this socket open keeps the port taken, so the server's bind in main must fail and
    // main must return with its message.
    try (DatagramSocket held = new DatagramSocket(0)) {
      int port = held.getLocalPort();
      assertTrue(mainOutput("" + port).contains("Could not bind to port " + port));
    }
  }
}
