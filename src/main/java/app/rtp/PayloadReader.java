/*
 * Contract for RTP payload readers: create a track on an extractor output, anchor RTP timestamps
 * to media time, then consume packet payloads.
 */
package app.rtp;

import parser.ParserException;

import util.ParsableBuffer;

import extractor.ExtractorOutput;

public interface PayloadReader {
  void seek(long nextRtpTimestamp, int nextSampleNumber);

  void setTimestamps(long startTimeUs, long firstReceivedRtpTimestamp);

  void createTracks(ExtractorOutput output, int trackId);

  void consume(ParsableBuffer data, long rtpTimestamp, int sequenceNumber, boolean rtpMarker)
      throws ParserException;
}
