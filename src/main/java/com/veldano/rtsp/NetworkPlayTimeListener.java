package com.veldano.rtsp;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;

/**
 * Sets the network play time only once the related write has reached the network, so the reported
 * time follows what was actually sent.
 */
class NetworkPlayTimeListener implements IoFutureListener<WriteFuture> {

	public RTSPMinaConnection connection;

	public long sendTime;
	
	public byte playMode;
	
	public int streamId;
	
	public long playTime;
	
	public boolean resetFlag;
	
	public WriteFuture pendingWrite;

	final RTSPMinaConnection parent;

	NetworkPlayTimeListener(RTSPMinaConnection parent) {
		this.parent = parent;
	}

	public void onWriteComplete(WriteFuture future) {
        // Runs only for play mode 9 or when video is dropped; every other mode does nothing.
        if (playMode == 9 || parent.dropVideo) {
        	// pass time of packet being answered
        	connection.setNetworkPlayTime(playTime, streamId, playMode, resetFlag);
        }
	}

	/**
	 * Schedule an NetworkPlayTime message for start/stop/play.
	 */
	public void scheduleNetworkPlayTime() {
        // Both connection and pendingWrite must be set before this call, or it throws a
        // NullPointerException.
        if (playMode == 9 || parent.dropVideo) {
        	// check if the pending write has completed
        	if (pendingWrite.isWritten()) {
        		// already written, so set the network play time now
        		connection.setNetworkPlayTime(playTime, streamId, playMode, resetFlag);
        	} else {
        		// wait for the write to complete
        		pendingWrite.addListener(this);
        	}
        }		
	}

	/** {@inheritDoc} */
    public void operationComplete(WriteFuture future) {
        onWriteComplete(future);
    }

}
