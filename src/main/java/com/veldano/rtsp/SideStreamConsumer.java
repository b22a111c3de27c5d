/*
 * Delivers one side-stream payload to one subscriber, normally on an executor thread. The caller
 * fills in the stream, subscriber and payload fields before running it. A subscriber whose
 * connection has dropped, or whose consume call throws, is removed from the stream.
 */
package com.veldano.rtsp;

/**
 * Worker that consumes a packet
 */
class SideStreamConsumer implements Runnable {

        RTSPSideStream sideStream;
        RTSPSideStreamSubscriber subscriber;
        /**
         * When data is non-null it is delivered and packetGroup is ignored; otherwise packetGroup
         * is delivered.
         */
        byte[] data;
        SideStreamPacketGroup packetGroup;

        final RTSPSideStream ownerStream;
        SideStreamConsumer(RTSPSideStream ownerStream) {
            this.ownerStream = ownerStream;
        }

        @Override
        public void run() {
            if (subscriber.getRTSPConnection().getIOSession().isConnected()) {
                try {
                    if (data != null) {
                        subscriber.consumeSideStream(data);
                    } else {
                        subscriber.consumeSideStream(packetGroup);
                    }
                } catch (Exception e) {
                    if (RTSPSideStream.logger.isDebugEnabled()) {
                        RTSPSideStream.logger.error("", e);
                    }
                    // The removal goes through sideStream, not through ownerStream.
                    sideStream.onRemoveSubscriber(subscriber);
                }
            } else {
                sideStream.onRemoveSubscriber(subscriber);
            }
        }

    }
