/*
 * Shows a small undecorated, half-transparent window that graphs UDP round-trip times to a fixed
 * host and port. The constructor builds the window and its mouse, wheel and key handlers, then
 * gBtnGo_Click opens one DatagramSocket and starts three threads. runSenderLoop sends a
 * timestamped, numbered 16-byte datagram every mSleepTime ms, runReceiverLoop reads replies and
 * paints each round trip as one column, and runGuiLoop keeps the window restored and on top. The
 * sender and receiver share the socket and both paint straight onto gPanDisplay outside the normal
 * paint cycle.
 */
package jc.net.udp.mirror.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class JcPingClient extends JFrame {

  private static final long serialVersionUID = -1840721989455090487L;
  public static final int VERSION = 2;
  public static String TITLE = "JC Ping Client v" + VERSION;
  public static final String PREF_ADDRESS = "address";
  /**
   * Bounds for mSleepTime, which Shift plus the mouse wheel adjusts; the interval stays within
   * 1..4500 ms.
   */
  private static final int SLEEP_TIME_MIN = 1;
  private static final int SLEEP_TIME_NORMAL = 256;
  private static final int SLEEP_TIME_MAX = 1500 * 3;

  public static void main(String[] args) {
    new JcPingClient();
  }

  private final JPanel gPanDisplay;
  private DatagramSocket mSocket;
  /**
   * Each loop records its own thread here and returns once the field names another thread, so a
   * later restart makes older loops stop.
   */
  private volatile Thread mReceiverThread;
  protected volatile Thread mSenderThread;

  public JcPingClient() {
    gPanDisplay = new JPanel();
    gPanDisplay.setBorder(new LineBorder(Color.BLACK));
    setContentPane(gPanDisplay);
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setTitle(TITLE);
    setUndecorated(true);
    setAlwaysOnTop(!isAlwaysOnTop());
    setType(Window.Type.UTILITY);
    MouseAdapter dragger = new MouseAdapter() {
      private Point mPressPoint;

      @Override
      public void mousePressed(MouseEvent pE) {
        mPressPoint = pE.getPoint();
      }

      @Override
      public void mouseDragged(MouseEvent pE) {
        System.out.println("JcPingClient.JcPingClient().new MouseAdapter() {...}.mouseDragged()");
        // Subtracting the press point inside the window from the pointer's screen position keeps
        // that same point under the pointer while the window moves.
        int x = pE.getXOnScreen() - mPressPoint.x;
        int y = pE.getYOnScreen() - mPressPoint.y;
        setLocation(x, y);
      }
    };
    addMouseListener(dragger);
    addMouseMotionListener(dragger);
    addMouseWheelListener(new MouseWheelListener() {
      @Override
      public void mouseWheelMoved(MouseWheelEvent pE) {
        if (pE.isShiftDown()) {
          // Shift + wheel scales the send interval
          double delta = (pE.getWheelRotation() * 1.5 / 2) + 1.25;
          // Rotation 1 gives a factor of 2.0 and rotation -1 gives 0.5, so 256 ms becomes 512 or
          // 128. A result outside 1..4500 is dropped, but the current value is still shown; at 1
          // ms, halving gives 0 and is refused.
          int newSleepTime = (int) (mSleepTime * delta);
          if (SLEEP_TIME_MIN <= newSleepTime && newSleepTime <= SLEEP_TIME_MAX) {
            mSleepTime = newSleepTime;
          }
          displayMessage("ST: " + mSleepTime + "ms");
        } else {
          // A positive rotation multiplies opacity by 1.1 and any other by 0.9, capped at 1, so
          // 0.5 becomes 0.55 or 0.45.
          float dir = pE.getWheelRotation() > 0 ? 1.1f : 0.9f;
          float op = Math.min(1f, getOpacity() * dir);
          setOpacity(op);
          displayMessage("OP: " + op);
        }
      }
    });
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent pE) {
        if (pE.getKeyCode() == KeyEvent.VK_ESCAPE) {
          System.exit(0);
        } else if (pE.getKeyCode() == KeyEvent.VK_F1) {
          JOptionPane.showMessageDialog(JcPingClient.this, "Press Esc to exit.\nUse Mousewheel to change opacity.\nPress Shift and use Mousewheel to change speed.");
        }
      }
    });
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    int w = 100;
    int h = 50;
    // Places the 100 by 50 window 20 px from the top and right screen edges; on a 1920-pixel-wide
    // screen x is 1800.
    setBounds(screen.width - w - 20, 20, w, h);

    // setOpacity throws on a decorated frame or where translucency is unsupported, and the window
    // then stays opaque. This is why setUndecorated is called earlier.
    try {
      setOpacity(0.5f);
    } catch (Exception e) {
      // ignore
    }
    setVisible(true);
    // Called once here, so measuring begins as soon as the window shows.
    gBtnGo_Click();
  }

  protected int mSleepTime = SLEEP_TIME_NORMAL;
  private String mDisplayMessage;
  private long mDisplayMessageTimeStamp;

  /**
   * Both painting loops show this text for 3 s after the call, timed from the stored timestamp.
   */
  protected void displayMessage(String pMessage) {
    mDisplayMessage = pMessage;
    mDisplayMessageTimeStamp = System.currentTimeMillis();
  }

  protected void gBtnGo_Click() {
    try {
      final String adr = "mirror.example";
      final int port = 10111;
      // Closing an earlier socket makes its blocked receive fail. The old loops then return once
      // the thread fields hold the new threads.
      if (mSocket != null) {
        mSocket.close();
      }
      mSocket = new DatagramSocket();
      new Thread(new Runnable() {
        @Override
        public void run() {
          runReceiverLoop();
        }
      }, "runReceiverLoop()").start();
      new Thread(new Runnable() {
        @Override
        public void run() {
          runSenderLoop(adr, port);
        }
      }, "runSenderLoop()").start();
      new Thread(new Runnable() {
        @Override
        public void run() {
          runGuiLoop();
        }
      }, "runGuiLoop()").start();
    } catch (NumberFormatException e) {
      JOptionPane.showMessageDialog(this, "Wrong number format! Could not convert port to number!");
    } catch (ArrayIndexOutOfBoundsException e) {
      JOptionPane.showMessageDialog(this, "Wrong format! Please specify address and port! Example: google.de:80");
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, "Unknown Exception: " + e);
    }
  }

  protected void runGuiLoop() {
    Thread thread = Thread.currentThread();
    // The thread is compared with itself, so the loop runs until the process exits. Every 3 s it
    // restores the window from minimized and re-applies always-on-top by clearing and setting it.
    while (thread == Thread.currentThread()) {
      setState(NORMAL);
      setAlwaysOnTop(false);
      setAlwaysOnTop(true);
      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        // ignore
      }
    }
  }

  protected void runReceiverLoop() {
    mReceiverThread = Thread.currentThread();
    // Average and spread cover the last 20 replies. The buffer divides by all 20 slots, so after
    // one 40 ms reply the average reads 2.
    RingBuffer pingAvg = new RingBuffer(20);
    byte packetBuffer[] = new byte[1024 * 10];
    final ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
    DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
    // Starts at Integer.MAX_VALUE so the first reply sets the minimum.
    long minPingMs = Integer.MAX_VALUE;
    while (true) {
      if (mSocket.isClosed()) {
        return;
      } else if (mReceiverThread != Thread.currentThread()) {
        return;
      }
      try {
        mSocket.receive(packet);
        // Reads time and number back in ByteBuffer's default big-endian order, as runSenderLoop
        // wrote them. The round trip is the local time now minus that send time.
        final long sendTimeMs = bb.getLong(0);
        final long receivedRunningNumber = bb.getLong(8);
        final long deltaMs = (System.currentTimeMillis() - sendTimeMs);
        if (deltaMs < minPingMs) {
          minPingMs = deltaMs;
        }
        pingAvg.addValue((int) deltaMs);
        final double avg = pingAvg.getAverage();
        final int stdDev = (int) pingAvg.getStandardDeviation();

        Graphics g = gPanDisplay.getGraphics();

        // Each pixel stands for 4 ms. A 40 ms reply draws a 10-pixel cyan bar from the top, with
        // single red and blue dots at the heights of the average and the deviation.
        final int SCALE = 4;
        int barSize = (int) deltaMs / SCALE;
        int avgSize = (int) (avg / SCALE);
        int sdSize = stdDev / SCALE;
        // The column wraps with the running number. With a 100-pixel panel, reply 250 lands at x
        // 50, the column the sender marked for that number.
        int displayX = (int) (receivedRunningNumber % gPanDisplay.getWidth());
        int textY = getHeight() - 10;
        // The column and the text corner are painted in the background colour first, so the
        // earlier pass at this x does not show through.
        g.setColor(gPanDisplay.getBackground());
        g.drawLine(displayX, 0, displayX, getHeight());
        g.fillRect(0, textY, 30, textY);
        g.setColor(Color.CYAN);
        g.drawLine(displayX, 0, displayX, barSize);
        g.setColor(Color.RED);
        g.drawLine(displayX, avgSize, displayX, avgSize);
        g.setColor(Color.BLUE);
        g.drawLine(displayX, sdSize, displayX, sdSize);
        // Latest round trip in ms at the bottom left. A message from displayMessage covers a strip
        // near y 30 for 3 s.
        g.drawString(deltaMs + "", 0, getHeight());
        if (Math.abs(System.currentTimeMillis() - mDisplayMessageTimeStamp) < 3_000) {
          g.clearRect(0, 20, getWidth(), 10);
          g.drawString(mDisplayMessage, 0, 30);
        }
        g.dispose();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  void runSenderLoop(String pAdr, int pPort) {
    // Setting the fixed address is retried every 500 ms until it succeeds. Each failure paints the
    // error text and the current time over the panel.
    mSenderThread = Thread.currentThread();
    long runningNumber = 0;
    try {
      // packet layout: send time (8 bytes) followed by running number (8 bytes)
      byte packetBuffer[] = new byte[8 * 2];
      ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
      DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
      while (true) {
        try {
          packet.setSocketAddress(new InetSocketAddress(pAdr, pPort));
          break;
        } catch (Exception e) {
          Graphics g = gPanDisplay.getGraphics();
          g.clearRect(0, 0, 1000, 1000);
          g.setColor(Color.RED);
          g.drawString(e.getLocalizedMessage(), 0, 10);
          g.drawString(System.currentTimeMillis() + "", 0, 20);
          if (Math.abs(System.currentTimeMillis() - mDisplayMessageTimeStamp) < 3_000) {
            g.drawString(mDisplayMessage, 0, 30);
          }
          g.dispose();
          try {
            Thread.sleep(500);
          } catch (InterruptedException e1) {
            // ignore
          }
        }

      }
      while (true) {
        if (mSocket.isClosed()) {
          return;
        } else if (mSenderThread != Thread.currentThread()) { return; }
        try {
          // The same 16-byte packet is rewritten in place before each send.
          bb.putLong(0, System.currentTimeMillis());
          bb.putLong(8, runningNumber);

          mSocket.send(packet);

          Graphics g = gPanDisplay.getGraphics();

          // Marks the column of the number just sent in gray and the next column in black. The
          // receiver later draws its cyan bar at the same x.
          int displayX = (int) (runningNumber % gPanDisplay.getWidth());
          g.setColor(Color.GRAY);
          g.drawLine(displayX, 0, displayX, getHeight());
          g.setColor(Color.BLACK);
          g.drawLine(displayX + 1, 0, displayX + 1, getHeight());
          g.dispose();

          // Only sends that did not throw advance the number, so a failed send reuses it.
          ++runningNumber;

        } catch (IOException e1) {
          System.err.println("Exception: " + e1);
        }
        try {
          // The wheel handler changes mSleepTime on the event thread; it is read here on every
          // pass.
          Thread.sleep(mSleepTime);
        } catch (InterruptedException e) {
          // ignore
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
