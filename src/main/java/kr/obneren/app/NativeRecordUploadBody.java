/*
 * Builds a multipart/form-data body whose text parts and audio part header are encoded up front
 * into prefix, with the closing boundary in suffix. contentLength is therefore known before
 * streaming. writeTo sends prefix, then exactly the recording length captured at construction,
 * then suffix. It fails if the file has a different size at the start or grows during the copy.
 */
package kr.obneren.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Multipart body that streams the WAV from disk. */
final class NativeRecordUploadBody {
  private static final int COPY_BUFFER_BYTES = 64 * 1024;

  private final byte[] prefix;
  private final byte[] suffix;
  private final File recordingFile;
  private final long recordingLength;

  NativeRecordUploadBody(String boundary, Map<String, String> fields, File recordingFile) throws IOException {
    if (recordingFile == null || !recordingFile.isFile()) {
      throw new IOException("Recording file is missing");
    }
    // CR, LF or a double quote would break the part headers. Field values are not checked.
    validateHeaderValue(boundary);
    validateHeaderValue(recordingFile.getName());
    this.recordingFile = recordingFile;
    this.recordingLength = recordingFile.length();

    StringBuilder header = new StringBuilder();
    // Parts follow the map's iteration order.
    for (Map.Entry<String, String> field : fields.entrySet()) {
      validateHeaderValue(field.getKey());
      header.append("--").append(boundary)
        .append("\r\nContent-Disposition: form-data; name=\"")
        .append(field.getKey()).append("\"\r\n\r\n")
        .append(field.getValue() == null ? "" : field.getValue()).append("\r\n");
    }
    header.append("--").append(boundary)
      .append("\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"")
      .append(recordingFile.getName())
      .append("\"\r\nContent-Type: audio/wav\r\n\r\n");
    prefix = header.toString().getBytes(StandardCharsets.UTF_8);
    suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    // Keeps contentLength from overflowing a long.
    if (recordingLength > Long.MAX_VALUE - prefix.length - suffix.length) {
      throw new IOException("Recording is too large");
    }
  }

  long contentLength() {
    return prefix.length + recordingLength + suffix.length;
  }

  void writeTo(OutputStream output) throws IOException {
    // A file that changed size since construction would no longer match the advertised length.
    if (recordingFile.length() != recordingLength) {
      throw new IOException("Recording changed before upload; stop recording and retry");
    }
    try (FileInputStream input = new FileInputStream(recordingFile)) {
      output.write(prefix);
      byte[] buffer = new byte[COPY_BUFFER_BYTES];
      long remaining = recordingLength;
      while (remaining > 0) {
        // Reads never go past the expected length, so at most recordingLength bytes are copied.
        int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
        if (read < 0) {
          throw new IOException("Recording ended before the expected upload length");
        }
        output.write(buffer, 0, read);
        remaining -= read;
      }
      // Any byte left after the expected length means the file grew.
      if (input.read() >= 0) {
        throw new IOException("Recording changed during upload; stop recording and retry");
      }
      output.write(suffix);
    }
  }

  private static void validateHeaderValue(String value) throws IOException {
    if (value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('"') >= 0) {
      throw new IOException("Invalid multipart header");
    }
  }
}
