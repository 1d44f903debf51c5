/*
 * Runs on its own thread, passing a process output stream line by line to an OutputReader, and
 * counts the latch down when it finishes.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import ru.lanbetor.svace.projectdir.util.readers.OutputReader;

class ReaderRunnable implements Runnable {
  private final OutputReader reader;
  private final BufferedReader stream;
  private final CountDownLatch latch;

  public ReaderRunnable(OutputReader reader, InputStream stream, CountDownLatch latch) {
    // A null reader is replaced with DevNullReader so the stream is still drained.
    this.reader = reader != null ? reader : new DevNullReader();
    this.stream = new BufferedReader(new InputStreamReader(stream));
    this.latch = latch;
  }

  @Override
  public void run() {
    try {
      reader.readLines(stream);
    }
    finally {
      // Counting down in finally frees threads waiting on the latch even if readLines throws.
      latch.countDown();
    }
  }
}
