/*
 * A single process-wide daemon thread, started when the class is initialized, wakes every
 * KEEP_ALIVE_DELAY seconds and calls remindPing on each registered talker that reports it is
 * running. Talkers register and unregister through the static methods. The copy-on-write list lets
 * the tick loop iterate while other threads add or remove talkers.
 */
package ru.lanbetor.svace.projectdir.network;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

/**
 * This class control client side keepalive pings and coresponds with all talkers on client side
 *
 */
public class Ticker implements Runnable {
  private static final Ticker instance = new Ticker();

  private final static float KEEP_ALIVE_DELAY = 2.0f;

  private final CopyOnWriteArrayList<NDTalker> listenersList;

  private Ticker() {
    listenersList = new CopyOnWriteArrayList<NDTalker>();
    Thread tickerThread = new Thread(this, "Svace project directory network interface ping ticker");
    tickerThread.setDaemon(true);
    tickerThread.start();
  }


  @Override
  public void run() {
    while (true) {
      try {
        // 2.0 seconds times 1000 gives a 2000 ms interval between ping reminders.
        Thread.sleep((long)(KEEP_ALIVE_DELAY * 1000));
        doNotify();
      } catch (InterruptedException e) {
        // interruption is ignored, ticking goes on
      }
    }
  }

  public static void addListeningTalker(NDTalker toAdd) {
    instance.listenersList.add(toAdd);
  }

  public static void removeListeningTalker(NDTalker toRemove) {
    instance.listenersList.remove(toRemove);
  }

  private void doNotify() {
    for (NDTalker talker : listenersList) {
      if (talker.isRunning()) {
        talker.remindPing();
      }
    }
  }

}
