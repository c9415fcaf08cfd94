package jc.net.udp.mirror.client;

/**
 * Fixed window of the last N values. Slots not yet written count as 0, so the average of 5 values
 * of 100 with length 20 is 25.
 */
public class RingBuffer {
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

  public void addValue(double pValue) {
    ++mLastChangeIndex;
    mBuffer[mBufferIndex] = pValue;
    ++mBufferIndex;
    if (mBufferIndex >= mLength) {
      mBufferIndex -= mLength;
    }
  }

  public double getAverage() {
    return getAccumulator() / mLength;
  }

  public double getStandardDeviation() {
    // cached until the next addValue()
    if (mLastChangeIndex != mSDLastChangeIndex) {
      double acc = 0;
      double avg = getAverage();
      for (double value : mBuffer) {
        double diff = value - avg;
        acc += diff * diff;
      }
      // The squared deviations are averaged over the length before the root. With length 20 and
      // values alternating 0 and 2, this gives 1.
      mSD = Math.sqrt(acc / mLength);
      mSDLastChangeIndex = mLastChangeIndex;
    }
    return mSD;
  }

  public double getAccumulator() {
    // cached until the next addValue()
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
