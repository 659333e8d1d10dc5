/*
 * Accumulates signed 16-bit little-endian samples across accept calls, keeping count, square sum
 * and peak for the whole recording while publishing a 0 to 100 level per block. The level is
 * volatile so getLevel needs no lock.
 */
package kr.obneren.app;

import java.util.Locale;

/** Aggregates PCM16 samples into a live input level and a quality summary. */
final class NativeRecordSignalMeter {
  private long samples;
  private double squareSum;
  private int peak;
  private volatile int level;
  synchronized void accept(byte[] bytes, int length) {
    // An odd trailing byte is ignored.
    int byteCount = Math.min(length, bytes.length);
    int sampleCount = byteCount / 2;
    if (sampleCount == 0) return;
    double blockSquareSum = 0d;
    for (int index = 0; index < sampleCount * 2; index += 2) {
      // Low byte first; the short cast sign-extends, so bytes 0x00,0x80 give -32768.
      int sample = (short) ((bytes[index] & 0xff) | (bytes[index + 1] << 8));
      blockSquareSum += sample * (double) sample;
      peak = Math.max(peak, Math.abs(sample));
    }
    squareSum += blockSquareSum;
    samples += sampleCount;
    double rms = Math.sqrt(blockSquareSum / sampleCount) / 32768d;
    double db = rms > 0d ? 20d * Math.log10(rms) : -96d;
    // Maps -60 dB to 0 dB onto 0 to 100; rms 0.1 gives -20 dB, then 40*100/60 = 66.7, rounded to
    // 67.
    level = (int) Math.max(0, Math.min(100, Math.round(((db + 60d) * 100d) / 60d)));
  }
  int getLevel() { return level; }
  synchronized String qualityJson() {
    double averageRms = samples > 0 ? Math.sqrt(squareSum / samples) / 32768d : 0d;
    // All-zero input is "bad"; an average below 0.001 of full scale is "warn".
    String grade = samples == 0 || peak == 0 ? "bad" : averageRms < 0.001d ? "warn" : "good";
    return String.format(Locale.US, "{\"grade\":\"%s\",\"label\":\"실제 마이크 입력\",\"message\":\"PCM 입력 측정\",\"samples\":%d,\"averageRms\":%.8f,\"maxPeak\":%.8f}", grade, samples, averageRms, peak / 32768d);
  }
}
