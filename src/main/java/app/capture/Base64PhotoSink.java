/*
 * Streams a photo data URL one character at a time. A header is collected until its first comma
 * and must match a PNG or JPEG base64 data URL. After that, only base64 alphabet, padding and
 * line-break characters are accepted, and each one is written to the stream as a byte.
 */
package app.capture;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Validates a backup photo data URL one character at a time and writes it to its staging stream.
 */
public final class Base64PhotoSink implements CharSink {
  /**
   * The one-element arrays and the builder are held by reference, so whoever created them sees the
   * running counts and header state.
   */
  public final long[] sizeCounter;
  public final boolean[] headerSeen;
  public final StringBuilder header;
  public final long[] dataCount;
  public final BufferedOutputStream stream;

  public Base64PhotoSink(
      long[] sizeCounter,
      boolean[] headerSeen,
      StringBuilder header,
      long[] dataCount,
      BufferedOutputStream stream) {
    this.sizeCounter = sizeCounter;
    this.headerSeen = headerSeen;
    this.header = header;
    this.dataCount = dataCount;
    this.stream = stream;
  }

  @Override
  public void writeChar(char value) throws IOException {
    // Header and data characters count alike, so the 45,000,001st character overall fails.
    sizeCounter[0]++;
    if (sizeCounter[0] > 45000000L) {
      throw new IOException("A backup photo is too large");
    }
    if (!headerSeen[0]) {
      header.append(value);
      if (header.length() > 30) {
        throw new IOException("Invalid backup photo");
      }
      // The JPEG header is 23 characters, well inside the 30-character cap checked above.
      if (value == ',') {
        if (!header.toString().equals("data:image/png;base64,")
            && !header.toString().equals("data:image/jpeg;base64,")) {
          throw new IOException("Unsupported backup photo");
        }
        headerSeen[0] = true;
      }
    } else if ((value < 'A' || value > 'Z')
        && (value < 'a' || value > 'z')
        && (value < '0' || value > '9')
        && value != '+'
        && value != '/'
        && value != '='
        && value != '\r'
        && value != '\n') {
      throw new IOException("Invalid backup photo data");
    } else {
      // Line breaks are counted here along with base64 characters.
      dataCount[0]++;
    }
    stream.write((byte) value);
  }
}
