/*
 * Runs a ProStream's processing: it signals start, opens the processor, then runs cauldronProcess
 * only if one is set.
 */
package com.veldano.override;

class StreamProcessTask implements Runnable {

  final ProStream stream;

  StreamProcessTask(ProStream owner) {
    stream = owner;
  }

  @Override
  public void run() {
    stream.notifyProcessorStart();
    stream.openProcessor();
    if (stream.cauldronProcess != null) {
      stream.cauldronProcess.doProcess();
    }
  }
}
