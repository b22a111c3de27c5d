package com.veldano.override;

import java.util.concurrent.TimeUnit;

import org.red5.server.stream.consumer.ImmutableTag;

class ConsumerWriteTask implements Runnable {

    final ProFileConsumer consumer;

    ConsumerWriteTask(ProFileConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(StringCipher.decrypt("") + consumer.file.getFileName());
        try {
            consumer.init();
            ProFileConsumer.log.debug(StringCipher.decrypt(""), consumer.running, consumer.output);
            while (consumer.running) {
                MediaTag msg = consumer.queue.poll(500, TimeUnit.MILLISECONDS);
                if (msg != null) {
                    // get the msg data type
                    byte dataType = msg.getDataType();
                    // get the timestamp from the message
                    int timestamp = msg.getTimestamp();
                    // create a tag
                    ImmutableTag tag = msg.getTag();
                    if (msg.isVideo()) {
                        if (msg.isConfig2()) {
                            // store the config
                            consumer.videoConfigTag = tag;
                            consumer.writeTag(dataType, timestamp, tag);
                            msg.clear();
                            // ensure we get the next video frame
                            continue;
                        }
                        
                        // its a video frame
                        
                        if (msg.isKeyFrame()) {
                            if (!msg.isConfig2()) {
                                consumer.keyFrameSeen = true;
                            }
                        }
                        
                        // we should always write the very first video config tag
                        if ((consumer.videoConfigTag == null && consumer.requireConfig) || !consumer.keyFrameSeen) {
                            ProFileConsumer.log.debug(StringCipher.decrypt(""));
                            continue;
                        }
                        
                    } else if (msg.isAudio()) {

                        if (msg.isConfig2()) {
                            // store the config
                            consumer.audioConfigTag = tag;
                        }
                        
                    }
                    //writing the tag
                    consumer.writeTag(dataType, timestamp, tag);
                    //clean up
                    msg.clear();
                }
            }
            // dump whats left in the queue
            ProFileConsumer.log.debug(StringCipher.decrypt(""));
            int size = consumer.queue.size();
            if (size > 0) {
                ProFileConsumer.log.debug(StringCipher.decrypt(""), size);
                for (MediaTag msg : consumer.queue) {
                    // get the msg data type
                    byte dataType = msg.getDataType();
                    // get the timestamp from the message
                    int timestamp = msg.getTimestamp();
                    // create a tag
                    ImmutableTag tag = msg.getTag();
                    // write it
                    consumer.writeTag(dataType, timestamp, tag);
                    // clean up
                    msg.clear();
                }
            }
        } catch (InterruptedException e) {
            ProFileConsumer.log.debug(StringCipher.decrypt(""), e);
            // dump whats left in the queue
            int size = consumer.queue.size();
            if (size > 0) {
                ProFileConsumer.log.debug(StringCipher.decrypt(""), size);
                for (MediaTag msg : consumer.queue) {
                    // get the msg data type
                    byte dataType = msg.getDataType();
                    // get the timestamp from the message
                    int timestamp = msg.getTimestamp();
                    // create a tag
                    ImmutableTag tag = msg.getTag();
                    // write it
                    consumer.writeTag(dataType, timestamp, tag);
                    // clean up
                    msg.clear();
                }
            }
        } catch (Throwable t) {
            ProFileConsumer.log.warn(StringCipher.decrypt(""), t.getMessage(), t);
        } finally {
            // close things down
            consumer.queue.clear();
            consumer.output.close();
            consumer.output = null;
            consumer.file = null;

            ProFileConsumer.log.debug(StringCipher.decrypt(""));
        }
        consumer.executor.shutdown();
    }
    
}
