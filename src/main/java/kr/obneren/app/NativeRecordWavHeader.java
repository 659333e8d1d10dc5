/*
 * Writes the 44-byte RIFF/WAVE header for 16-bit mono PCM at the start of a file. The sizes come
 * from audioBytes, which is checked first. The file pointer is put back afterwards, so the header
 * can be rewritten while audio is still being appended.
 */
package kr.obneren.app;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Writes a standard PCM16 mono RIFF/WAVE header. */
final class NativeRecordWavHeader {
  static final int HEADER_BYTES = 44;
  /**
   * 4294967258 + 36 = 4294967294 still fits the unsigned 32-bit RIFF size, and the limit is even.
   */
  static final long MAX_AUDIO_BYTES = 4294967258L;

  private NativeRecordWavHeader() {}

  static void checkAudioLength(long audioBytes) throws IOException {
    // Odd counts are rejected because each sample is two bytes.
    if (audioBytes < 0 || audioBytes > MAX_AUDIO_BYTES || (audioBytes & 1L) != 0) {
      throw new IOException("WAV recording size is outside the supported PCM range.");
    }
  }

  static void write(RandomAccessFile output, long audioBytes, int sampleRate) throws IOException {
    checkAudioLength(audioBytes);
    long originalPosition = output.getFilePointer();
    try {
      output.seek(0);
      output.writeBytes("RIFF");
      // The RIFF size counts the 36 header bytes after this field plus the data.
      writeIntLE(output, 36L + audioBytes);
      output.writeBytes("WAVEfmt ");
      writeIntLE(output, 16);
      writeShortLE(output, 1); // PCM
      writeShortLE(output, 1); // mono
      writeIntLE(output, sampleRate);
      // Byte rate is the rate times two bytes; 16000 Hz gives 32000.
      writeIntLE(output, sampleRate * 2L);
      writeShortLE(output, 2);
      writeShortLE(output, 16);
      output.writeBytes("data");
      writeIntLE(output, audioBytes);
    } finally {
      // The pointer never lands inside the header, so writing resumes at byte 44 even if it was at
      // 0.
      output.seek(Math.max(HEADER_BYTES, originalPosition));
    }
  }

  /**
   * Only the low 32 bits are written, least significant byte first.
   */
  private static void writeIntLE(RandomAccessFile output, long value) throws IOException {
    output.write((int) value & 0xFF);
    output.write((int) (value >>> 8) & 0xFF);
    output.write((int) (value >>> 16) & 0xFF);
    output.write((int) (value >>> 24) & 0xFF);
  }

  private static void writeShortLE(RandomAccessFile output, int value) throws IOException {
    output.write(value & 0xFF);
    output.write((value >>> 8) & 0xFF);
  }
}
