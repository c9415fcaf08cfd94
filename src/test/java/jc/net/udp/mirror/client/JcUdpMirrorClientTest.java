package jc.net.udp.mirror.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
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
    while (!pCondition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(50);
    }
    return true;
  }

  /** The text field beside the label with the given text, as a user finds it. */
  private static JTextField fieldBeside(Container pContainer, String pLabel) {
    boolean labelled = false;
    for (Component c : pContainer.getComponents()) {
      labelled |= c instanceof JLabel && pLabel.equals(((JLabel) c).getText());
    }
    for (Component c : pContainer.getComponents()) {
      if (labelled && c instanceof JTextField) {
        return (JTextField) c;
      }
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
    prefs.put(JcUdpMirrorClient.PREF_ADDRESS, "localhost:" + port);
    JcUdpMirrorClient client = new JcUdpMirrorClient();
    try {
      JTextField address = fieldBeside(client, "Address [address:port]: ");
      JTextField status = fieldBeside(client, "Status: ");
      assertTrue(waitFor(5000, () -> status.getText().startsWith("ping RTT: ")), status.getText());

      address.setText("localhost:99999");
      client.gBtnGo_Click();
      assertTrue(waitFor(5000, () -> status.getText().equals("ERROR: port out of range:99999")), status.getText());
      assertEquals("localhost:99999", prefs.get(JcUdpMirrorClient.PREF_ADDRESS, null));
    } finally {
      client.dispose();
    }
  }
}
