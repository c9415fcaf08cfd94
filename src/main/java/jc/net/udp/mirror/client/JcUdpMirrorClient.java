/*
 * Lets the user enter host:port, then measures UDP round trips to that address and adapts the send
 * rate to packet loss. gBtnGo_Click saves the text in user Preferences, opens a fresh
 * DatagramSocket and starts two threads. The sender sends a 512-byte datagram carrying the time
 * and a running number every mWaitTimeMs ms. The receiver reads replies, keeps ring-buffer
 * statistics, raises or lowers mWaitTimeMs, writes a status line and paints one column per reply.
 * Both threads share the socket and the wait field, and both paint directly onto gPanDisplay.
 */
package jc.net.udp.mirror.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class JcUdpMirrorClient extends JFrame {

  private static final long serialVersionUID = -1840721989455090487L;
  public static final int VERSION = 1;
  public static String TITLE = "JC UDP Mirror Client v" + VERSION;
  public static final String PREF_ADDRESS = "address";

  public static void main(String[] args) {
    new JcUdpMirrorClient();
  }

  /**
   * Fixed window of the last mLength values, overwritten in a circle. The sum and deviation are
   * recomputed only when mLastChangeIndex has moved since they were cached. Slots not yet written
   * hold 0 and count in every result.
   */
  private static class RingBuffer {
    private final int mLength;
    private final double mBuffer[];
    private int mBufferIndex = 0;
    private long mLastChangeIndex = 0;
    private double mAcc = 0.0;
    private long mAccLastChangeIndex = 0;
    private double mSD = 0.0;
    private long mSDLastChangeIndex = 0;

    public RingBuffer(int pLength) {
      super();
      mLength = pLength;
      mBuffer = new double[mLength];
    }

    /**
     * The index wraps by subtracting the length, so with length 20 the 21st value overwrites slot
     * 0.
     */
    public void addValue(double pValue) {
      ++mLastChangeIndex;
      mBuffer[mBufferIndex] = pValue;
      ++mBufferIndex;
      if (mBufferIndex >= mLength) {
        mBufferIndex -= mLength;
      }
    }

    /**
     * Divides by the full length, not by the count added, so one value of 40 in 20 slots averages
     * 2.
     */
    public double getAverage() {
      return getAccumulator() / mLength;
    }

    /**
     * Population deviation of all slots around getAverage, kept in mSD. Ten slots of 0 and ten of
     * 4 give an average of 2 and a deviation of 2.
     */
    public double getStandardDeviation() {
      if (mLastChangeIndex != mSDLastChangeIndex) {
        double acc = 0;
        double avg = getAverage();
        for (double value : mBuffer) {
          double diff = value - avg;
          acc += diff * diff;
        }
        mSD = Math.sqrt(acc / mLength);
        mSDLastChangeIndex = mLastChangeIndex;
      }
      return mSD;

    }

    /**
     * Plain sum of every slot, kept in mAcc until the next addValue.
     */
    public double getAccumulator() {
      if (mLastChangeIndex != mAccLastChangeIndex) {
        double acc = 0;
        for (double value : mBuffer) {
          acc += value;
        }
        mAcc = acc;
        mAccLastChangeIndex = mLastChangeIndex;
      }
      return mAcc;
    }
  }

  /**
   * Per-user preference node for this package; it holds the last address typed, under
   * PREF_ADDRESS.
   */
  private final Preferences mPrefs = Preferences.userNodeForPackage(getClass());
  private final JTextField gTxtAddress;
  private final JPanel gPanDisplay;
  private DatagramSocket mSocket;
  private volatile Thread mReceiverThread;
  private volatile Thread mSenderThread;
  /**
   * Vertical drawing offset, so graph columns start below the titled border's caption.
   */
  private static final int GRAPH_MIN_Y = 15;
  private JTextField gTxtStatus;
  /**
   * Send interval in ms, starting at 100. The receiver changes it and the sender reads it before
   * each sleep.
   */
  private int mWaitTimeMs = 100;

  public JcUdpMirrorClient() {
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setTitle(TITLE);
    setLayout(new BorderLayout());
    {
      JPanel p = new JPanel(new BorderLayout());
      add(p, BorderLayout.NORTH);
      p.add(new JLabel("Address [address:port]: "), BorderLayout.WEST);
      p.add(gTxtAddress = new JTextField());
      // Restores the last saved address, or the default when none is stored.
      gTxtAddress.setText(mPrefs.get(PREF_ADDRESS, "mirror.example:10111"));
      {
        JButton b = new JButton("Go!");
        b.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent pArg0) {
            gBtnGo_Click();
          }
        });
        p.add(b, BorderLayout.EAST);
      }
    }
    {
      gPanDisplay = new JPanel();
      add(gPanDisplay);
      gPanDisplay.setBorder(new TitledBorder("Ping Graph"));
      Dimension d = new Dimension(640, 250);
      gPanDisplay.setMinimumSize(d);
      gPanDisplay.setPreferredSize(d);
      gPanDisplay.setMaximumSize(d);
    }
    {
      JPanel p = new JPanel(new BorderLayout());
      add(p, BorderLayout.SOUTH);
      p.add(new JLabel("Status: "), BorderLayout.WEST);
      p.add(gTxtStatus = new JTextField());
      {
        JButton b = new JButton("On Top");
        b.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent pArg0) {
            gBtnOnTop_Click();
          }
        });
        p.add(b, BorderLayout.EAST);
      }
    }
    pack();
    setVisible(true);
    // A new frame starts with always-on-top off, so this turns it on; measuring then begins.
    gBtnOnTop_Click();
    gBtnGo_Click();
  }

  protected void gBtnOnTop_Click() {
    try {
      setAlwaysOnTop(!isAlwaysOnTop());
    } catch (Exception e) {
      // ignore
    }
  }

  protected void gBtnGo_Click() {
    // The text is saved before parsing, so malformed input is stored too. "host:80" splits into
    // host and port 80. Text without a colon throws ArrayIndexOutOfBoundsException, and a
    // non-numeric port throws NumberFormatException; each is shown in a dialog, and no threads
    // start. Only the first two colon-separated parts are used.
    mPrefs.put(PREF_ADDRESS, gTxtAddress.getText());
    try {
      final String[] fullAdA = gTxtAddress.getText().split(":");
      final String adr = fullAdA[0];
      final int port = Integer.parseInt(fullAdA[1]);
      // Closing the previous socket ends a blocked receive with an exception. The old loops then
      // return when they see the thread fields hold the new threads.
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
    } catch (NumberFormatException e) {
      JOptionPane.showMessageDialog(this, "Wrong number format! Could not convert port to number!");
    } catch (ArrayIndexOutOfBoundsException e) {
      JOptionPane.showMessageDialog(this, "Wrong format! Please specify address and port! Example: google.de:80");
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, "Unknown Exception: " + e);
    }
  }

  protected void runReceiverLoop() {
    mReceiverThread = Thread.currentThread();
    RingBuffer pingAvg = new RingBuffer(20);
    // Gap in the running number per reply, over the last 20 replies. 5 after 3 gives 1 lost; a
    // repeat of 3 after 5 gives -3.
    RingBuffer errorCounter = new RingBuffer(20);
    // Holds 100 recent errorCount values. It is seeded with 1000, so no error-free phase begins
    // until 100 further replies have pushed the seed out.
    RingBuffer errorCounter2 = new RingBuffer(100);
    errorCounter2.addValue(1000.0);
    byte packetBuffer[] = new byte[1024 * 10];
    final ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
    DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
    // Highest in-order number seen so far; -1 before any reply.
    long myRunningNumber = -1;
    long minPingMs = Integer.MAX_VALUE;
    // Wait time recorded when the current error-free phase began, or 0 while no phase is running.
    long lastErrorFreeWaitTime = 0;
    while (true) {
      if (mSocket.isClosed()) {
        return;
      } else if (mReceiverThread != Thread.currentThread()) {
        return;
      }
      try {
        mSocket.receive(packet);
        // Time and number come back in the order runSenderLoop wrote them; the round trip is the
        // local time now minus the send time.
        final long sendTimeMs = bb.getLong(0);
        final long receivedRunningNumber = bb.getLong(8);
        final long deltaMs = (System.currentTimeMillis() - sendTimeMs);
        if (deltaMs < minPingMs) {
          minPingMs = deltaMs;
        }
        pingAvg.addValue((int) deltaMs);
        final double avg = pingAvg.getAverage();
        final int stdDev = (int) pingAvg.getStandardDeviation();
        // myRunningNumber starts at -1, so a first packet numbered 0 adds 0.
        errorCounter.addValue((int) (receivedRunningNumber - myRunningNumber - 1));
        final int errorCount = (int) errorCounter.getAccumulator();
        // grow the send interval on lost or slow packets, shrink it slowly while error free
        int slowPingAdd = deltaMs > 3 * minPingMs ? 1 : 0;
        // Tests the last in-order number, which is only updated further down, so the initial -1
        // never matches.
        if (myRunningNumber % 10 == 0) {
          // Every 10th in-order number, adds sqrt(errorCount), plus 1 if this RTT exceeds three
          // times the minimum. The int compound assignment truncates, so 100 + 2 + 1 gives 103 and
          // 100 + 1.41 gives 101. A negative sum, from late or repeated packets, adds 0.
          mWaitTimeMs += (Math.sqrt(Math.max(0, errorCount)) + slowPingAdd);
        }
        errorCounter2.addValue(errorCount);
        final double error2Count = errorCounter2.getAccumulator();
        // The phase counts as error free only while the 100-slot sum is below 1. A negative sum
        // from reordered packets also qualifies.
        if (error2Count < 1.0) {
          if (lastErrorFreeWaitTime == 0) {
            lastErrorFreeWaitTime = mWaitTimeMs;
          }
          // The wait shrinks by 1 ms every 10 packets while it is above the value recorded when
          // the phase began, and every 50 packets otherwise, but not below 1 ms.
          final int slowWait = mWaitTimeMs > lastErrorFreeWaitTime ? 10 : 50;
          if (myRunningNumber % slowWait == 0 && mWaitTimeMs > 1) {
            --mWaitTimeMs;
          }
        } else {
          lastErrorFreeWaitTime = 0;
        }
        // Shows the latest round trip, the average, the deviation, the 20-reply gap sum, the wait,
        // the 100-slot sum, the minimum round trip and the phase start wait.
        gTxtStatus.setText(
          "ping RTT: " + deltaMs + " ms, avg: " + (int) avg + ", SD: " + stdDev + ", ER: " + errorCount + ", WT: " + mWaitTimeMs + ", ER\ufffd: " + (int) error2Count
              + ", MP: " + minPingMs + ", FW: " + lastErrorFreeWaitTime);

        // 2 ms per pixel here, so a 60 ms reply draws a 30-pixel bar.
        final int SCALE = 2;
        int barSize = (int) deltaMs / SCALE;
        int avgSize = (int) (avg / SCALE);
        int sdSize = stdDev / SCALE;

        Graphics g = gPanDisplay.getGraphics();
        g.translate(0, GRAPH_MIN_Y);
        // The column wraps at the panel's current width, so each number shares an x with the gray
        // mark the sender drew for it.
        int displayX = (int) (receivedRunningNumber % gPanDisplay.getWidth());
        System.out.println("Drawing to " + displayX);
        g.setColor(getBackground());
        g.drawLine(displayX, 0, displayX, getHeight());
        // A number at or below the last in-order one draws a yellow bar and leaves myRunningNumber
        // unchanged. Any higher number becomes the new last number and gets the cyan bar, plus red
        // and blue dots for the average and deviation.
        if (receivedRunningNumber <= myRunningNumber) {
          // duplicate or out-of-order packet
          g.setColor(Color.YELLOW);
          g.drawLine(displayX, 0, displayX, barSize);
        } else {
          myRunningNumber = receivedRunningNumber;
          g.setColor(Color.CYAN);
          g.drawLine(displayX, 0, displayX, barSize);
          g.setColor(Color.RED);
          g.drawLine(displayX, avgSize, displayX, avgSize);
          g.setColor(Color.BLUE);
          g.drawLine(displayX, sdSize, displayX, sdSize);
        }
        g.dispose();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  void runSenderLoop(String pAdr, int pPort) {
    mSenderThread = Thread.currentThread();
    long runningNumber = 0;
    try {
      // 512-byte payload. Only the first 16 bytes are written, time then number, and the rest stay
      // zero.
      byte packetBuffer[] = new byte[512];
      ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
      DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
      // The address is set once. A port outside 0..65535 makes InetSocketAddress throw
      // IllegalArgumentException, which ends the sender with the message in the status field.
      packet.setSocketAddress(new InetSocketAddress(pAdr, pPort));
      while (true) {
        if (mSocket.isClosed()) {
          return;
        } else if (mSenderThread != Thread.currentThread()) {
          return;
        }
        try {
          bb.putLong(0, System.currentTimeMillis());
          bb.putLong(8, runningNumber);
          mSocket.send(packet);

          Graphics g = gPanDisplay.getGraphics();
          g.translate(0, GRAPH_MIN_Y);

          int displayX = (int) (runningNumber % gPanDisplay.getWidth());
          g.setColor(Color.GRAY);
          g.drawLine(displayX, 0, displayX, getHeight());
          g.dispose();

          // Only successful sends advance the number.
          ++runningNumber;

        } catch (IOException e1) {
          System.err.println("Exception: " + e1);
        }
        try {
          // Reads the interval the receiver adapts, so the send rate follows the latest loss
          // figures.
          Thread.sleep(mWaitTimeMs);
        } catch (Exception e) {
          // ignore
        }
      }
    } catch (IllegalArgumentException e) {
      gTxtStatus.setText("ERROR: " + e.getLocalizedMessage());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
