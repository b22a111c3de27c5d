/*
 * On run, notifies the stream's state listeners while its statsTask is unfinished, and throws a
 * RuntimeException once it is done.
 */
package com.veldano.override;

class StreamStopTask implements Runnable {
  
  final ProStream stream;
  
  StreamStopTask(ProStream owner) {
    stream = owner;
  }

  @Override
  public void run() {
    if (!stream.statsTask.isDone()) {
      stream.notifyStateListeners();
    } else {
      throw new RuntimeException(StringCipher.decrypt(""));
    }
  }

}
