/*
 * Checks RingBuffer's sum, mean and standard deviation over a window of 20. Through reflection, it
 * also checks that the nested copy inside JcUdpMirrorClient computes the same deviation.
 */
package jc.net.udp.mirror.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

public class RingBufferTest {

  @Test
  public void averagesAndDeviatesOverTheWholeWindow() {
    RingBuffer b = new RingBuffer(20);
    for (int i = 0; i < 5; ++i) {
      b.addValue(100);
    }
    // unwritten slots count as 0
    assertEquals(500.0, b.getAccumulator(), 1e-9);
    // The mean divides by the capacity, not by the number of values written: 500 / 20 = 25.
    assertEquals(25.0, b.getAverage(), 1e-9);
    // after wrapping, the five 100s have dropped out
    for (int i = 0; i < 20; ++i) {
      b.addValue(1);
    }
    assertEquals(20.0, b.getAccumulator(), 1e-9);
    assertEquals(0.0, b.getStandardDeviation(), 1e-9);

    // the cached values follow the next addValue
    b.addValue(41);
    // The 41 overwrites the oldest 1, so the sum becomes 20 - 1 + 41 = 60, and 60 / 20 = 3.
    assertEquals(3.0, b.getAverage(), 1e-9);
    assertNotEquals(0.0, b.getStandardDeviation());

    RingBuffer alternating = new RingBuffer(20);
    for (int i = 0; i < 20; ++i) {
      alternating.addValue(i % 2 * 2);
    }
    // Ten 0s and ten 2s have a mean of 1 and each deviation is 1. A result of 1.0 therefore means
    // the variance divides by 20; dividing by 19 would give about 1.026.
    assertEquals(1.0, alternating.getStandardDeviation(), 1e-9);
  }

  @Test
  public void theWindowedClientsCopyDeviatesAlike() throws Exception {
    Class<?> copy = Class.forName("jc.net.udp.mirror.client.JcUdpMirrorClient$RingBuffer");
    Constructor<?> create = copy.getDeclaredConstructor(int.class);
    // The nested class is found by its binary name and its constructor is made accessible, so this
    // works whatever their declared access.
    create.setAccessible(true);
    Object alternating = create.newInstance(20);
    for (int i = 0; i < 20; ++i) {
      copy.getMethod("addValue", double.class).invoke(alternating, i % 2 * 2);
    }
    assertEquals(1.0, (double) copy.getMethod("getStandardDeviation").invoke(alternating), 1e-9);
  }
}
