/*
 * Wraps an input stream so its charset can be detected up front without losing bytes. The
 * constructor feeds the source to a detector in 64-byte chunks and keeps copies of them. Later
 * reads replay those copies first and then continue from the source.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.mozilla.universalchardet.UniversalDetector;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.implementations.util.ByteArraysConcatStream;

public class InputStreamWithEncoding
    extends InputStream {

  private final InputStream source;
  private final String encoding;

  private final LinkedList<byte[]> dataReadByDetector = new LinkedList<>();
  private ByteArraysConcatStream wrappedread = null;
  /**
   * Set once replay has returned -1; from then on, bulk reads go straight to the source.
   */
  private boolean copyDepleted = false;
  private int bytesCopied = 0;
  private int bytesRead = 0;

  public InputStreamWithEncoding(InputStream source)
      throws InternalSvaceProjectException {
    this.source = source;
    this.encoding = detectEncoding();
  }

  @Override
  public int read()
      throws IOException {
    if (wrappedread == null) {
      // Created lazily on the first single-byte read, it starts from an empty array and pulls each
      // saved chunk, in order, through getNextSource.
      wrappedread = new ByteArraysConcatStream(new byte[]{}) {
        @Override protected byte[] getNextSource()
            throws IOException {
          return dataReadByDetector.poll();
        }
      };
    }
    int result = wrappedread.read();
    if (result == -1) {
      copyDepleted = true;
      return source.read();
    } else {
      ++bytesRead;
      return result;
    }
  }

  @Override
  public int available()
      throws IOException {
    // Bytes still to replay, bytesCopied minus bytesRead, are added to what the source reports.
    // For example, 128 copied, 50 replayed and 10 available from the source gives 88.
    return source.available() + bytesCopied - bytesRead;
  }

  @Override
  public int read(byte[] b)
      throws IOException {
    if (!copyDepleted) {
      // Until replay ends, the InputStream default reads byte by byte through read(), so the
      // replayed data comes first.
      return super.read(b);
    } else {
      return source.read(b);
    }
  }

  @Override
  public int read(byte[] b, int off, int len)
      throws IOException {
    if (!copyDepleted) {
      return super.read(b, off, len);
    } else {
      return source.read(b, off, len);
    }
  }

  @Override
  public void close()
      throws IOException {
    source.close();
  }

  public String getEncoding() {
    return encoding;
  }

  private String detectEncoding()
      throws InternalSvaceProjectException {
    UniversalDetector detector = new UniversalDetector(null);
    byte[] buf = new byte[64];
    int nread;
    try {
      // Stops when the detector is done, at end of stream, or if a read returns 0. Each chunk is
      // copied because buf is reused.
      while ((!detector.isDone()) && (nread = source.read(buf)) > 0) {
        byte[] copy = new byte[nread];
        System.arraycopy(buf, 0, copy, 0, nread);
        bytesCopied += nread;
        dataReadByDetector.add(copy);
        detector.handleData(buf, 0, nread);
      }
      detector.dataEnd();
      String encoding = detector.getDetectedCharset();
      // UTF-8 is assumed when no charset is recognised.
      if (encoding == null) {
        return "UTF-8";
      } else {
        return encoding;
      }
    } catch (IOException e) {
      throw new InternalSvaceProjectException("IO error while detecting encoding");
    }
  }
}
