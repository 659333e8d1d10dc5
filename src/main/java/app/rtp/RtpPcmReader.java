/*
 * Writes each RTP packet's remaining payload as one sample on a single track. createTracks must
 * run before consume, whose state check fails otherwise. seek and setTimestamps set the anchor
 * pair (startTimeUs, timeOffsetUs) from which consume scales each RTP timestamp into microseconds.
 * Sequence numbers are tracked only to log gaps or reordering.
 */
package app.rtp;

import util.ParsableBuffer;
import util.MediaUtil;

import extractor.TrackOutput;
import extractor.ExtractorOutput;

import android.util.Log;

import com.google.android.exoplayer2.source.rtsp.h_2;

public final class RtpPcmReader implements PayloadReader {
  private final h_2 payloadFormat;

  private TrackOutput trackOutput;
  private long startTimeUs;
  private long timeOffsetUs;
  /**
   * Stays -1 until the first packet arrives, so that packet is never checked for continuity.
   */
  private int lastSequenceNumber;

  public RtpPcmReader(h_2 payloadFormat) {
    this.payloadFormat = payloadFormat;
    startTimeUs = -9223372036854775807L;
    timeOffsetUs = 0L;
    lastSequenceNumber = -1;
  }

  @Override
  public void seek(long nextRtpTimestamp, int nextSampleNumber) {
    // PCM's RTP clock ticks once per sample, so the next sample number gives its media time.
    startTimeUs = RtpTimestamps.scaleTimestamp(0L, nextSampleNumber, 0L, payloadFormat.b);
    // Holds the RTP timestamp that maps to startTimeUs; consume measures each packet from it.
    timeOffsetUs = nextRtpTimestamp;
  }

  @Override
  public void setTimestamps(long startTimeUs, long firstReceivedRtpTimestamp) {
    this.startTimeUs = startTimeUs;
    timeOffsetUs = firstReceivedRtpTimestamp;
  }

  @Override
  public void createTracks(ExtractorOutput extractorOutput, int trackId) {
    trackOutput = extractorOutput.track(trackId, 1);
    trackOutput.format(payloadFormat.c);
  }

  @Override
  public void consume(
      ParsableBuffer data, long rtpTimestamp, int sequenceNumber, boolean rtpMarker) {
    util.Assertions.checkStateNotNull(trackOutput);

    if (lastSequenceNumber != -1) {
      int expectedSequenceNumber = rtppacket.RtpPacketUtil.nextSequenceNumber(lastSequenceNumber);
      // A mismatch is only logged; the packet is still written and timed from its own RTP
      // timestamp.
      if (sequenceNumber != expectedSequenceNumber) {
        Log.w("RtpPcmReader", MediaUtil.formatInvariant(
            "Received RTP packet with unexpected sequence number. Expected: %d; received: %d.",
            expectedSequenceNumber, sequenceNumber));
      }
    }

    // For example, with startTimeUs 0 and payloadFormat.b of 8000, a timestamp 1600 past
    // timeOffsetUs gives 200000 µs.
    long timeUs =
        RtpTimestamps.scaleTimestamp(
            startTimeUs, rtpTimestamp, timeOffsetUs, payloadFormat.b);

    // The entire remaining payload becomes one sample.
    int sampleSize = data.bytesLeft();
    trackOutput.sampleData(data, sampleSize);
    trackOutput.sampleMetadata(timeUs, 1, sampleSize, 0, null);

    lastSequenceNumber = sequenceNumber;
  }
}
