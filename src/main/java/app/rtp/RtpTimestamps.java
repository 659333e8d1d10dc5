package app.rtp;

import util.MediaUtil;

/** Converts RTP timestamps to media timestamps. */
/* package */ abstract class RtpTimestamps {
  /**
   * Converts the given RTP timestamp to media time.
   *
   * @param baseTimeUs The media time, in microseconds, that the reference RTP timestamp maps to.
   * @param rtpTimestamp The RTP timestamp.
   * @param referenceRtpTimestamp The reference RTP timestamp.
   * @param clockRate The RTP clock rate in Hz.
   * @return The media timestamp in microseconds.
   */
  public static long scaleTimestamp(
      long baseTimeUs, long rtpTimestamp, long referenceRtpTimestamp, int clockRate) {
    // Example: clock rate 8000 and an RTP difference of 16000 add 2,000,000 µs to the base; a
    // negative difference gives an earlier time.
    return baseTimeUs
        + MediaUtil.scaleLargeTimestamp(rtpTimestamp - referenceRtpTimestamp, 1000000L, clockRate);
  }

}
