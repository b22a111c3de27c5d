package com.veldano.rtsp.handlers;

import java.io.IOException;

import org.red5.codec.IStreamCodecInfo;
import org.red5.server.api.IConnection;
import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.ISubscriberStream;
import org.red5.server.api.stream.OperationNotSupportedException;
import org.red5.server.api.stream.StreamState;
import org.red5.server.stream.ClientBroadcastStream;

/**
 * Subscriber stream wrapper around a live broadcast stream.
 */
public  class MobileLiveWrapper implements ISubscriberStream {
	

	// The associated connection
	private IConnection connection;
	
	private int clientBufferDuration;

	private String broadcastStreamPublishName;

	private IBroadcastStream broadcastStream;
	
	private IStreamCodecInfo codecInfo;
	
	private long creationTime;

	private int streamStart;

	private long startTime;


	/**
	 * Create mobile wrapper
	 * @param connection Connection
	 * @param broadcastStream
	 */
	public MobileLiveWrapper(IConnection connection, ClientBroadcastStream broadcastStream) {
		// The broadcast's current timestamp and codec info reference are captured once.
		// creationTime is wall-clock milliseconds.
		this.connection = connection;
		this.broadcastStream = broadcastStream;
		this.streamStart = broadcastStream.getCurrentTimestamp();
		this.codecInfo = broadcastStream.getCodecInfo();
		this.creationTime = System.currentTimeMillis();
	}//end constructor

	
	@Override
	public Number getStreamId() {
		// The stream id is always 1, whatever the connection.
		return 1;
	}//end getStreamId

	@Override
	public IStreamCapableConnection getConnection() {
		// Throws ClassCastException if the connection is not stream-capable.
		return (IStreamCapableConnection) connection;
	}//end getConnection

	@Override
	public void setClientBufferDuration(int clientBufferDuration) {
		this.clientBufferDuration = clientBufferDuration;
	}//end setClientBufferDuration

	@Override
	public int getClientBufferDuration() {
		return clientBufferDuration;
	}//end getClientBufferDuration

	public void setBroadcastStreamPublishName(String broadcastStreamPublishName) {
		this.broadcastStreamPublishName = broadcastStreamPublishName;
	}//end setBroadcastStreamPublishName

	public String getBroadcastStreamPublishName() {
		return broadcastStreamPublishName;
	}//end getBroadcastStreamPublishName

	@Override
	public String getName() {
		// The name is null until setBroadcastStreamPublishName is called.
		return broadcastStreamPublishName;
	}//end getName


	@Override
	public IStreamCodecInfo getCodecInfo() {
		return codecInfo;
	}//end getCodecInfo


	@Override
	public IScope getScope() {
		// The scope comes from the broadcast stream, not from the connection.
		return broadcastStream.getScope();
	}//end getScope

	@Override
	public void start() {
		// startTime stays 0 until start() is called.
		this.startTime = System.currentTimeMillis();
	}//end start

	@Override
	public void close() {
		// close() and stop() both close the whole connection, not just this stream.
		connection.close();
	}//end close


	public long getCreationTime() {
		return creationTime;
	}//end getCreationTime


	@Override
	public void play() throws IOException {
		
	}//end play

	@Override
	public void pause(int position) {
		
	}//end pause

	@Override
	public void resume(int position) {
		
	}//end resume

	@Override
	public void stop() {
		connection.close();
	}//end stop

	@Override
	public void seek(int position) throws OperationNotSupportedException {
		
	}//end seek

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public void receiveVideo(boolean receive) {
		
	}//end receiveVideo

	@Override
	public void receiveAudio(boolean receive) {
		
	}//end receiveAudio

	@Override
	public StreamState getState() {
		// State is always PLAYING. setState and onChange ignore their input.
		return StreamState.PLAYING;
	}//end getState

	@Override
	public void setState(StreamState state) {
		
	}//end setState

	@Override
	public void onChange(StreamState state, Object... changed) {
		
	}//end onChange

	@Override
	public String scheduleOnceJob(IScheduledJob job) {
		// No jobs are scheduled. Both scheduling methods return null and cancelJob does nothing.
		return null;
	}//end scheduleOnceJob

	@Override
	public String scheduleWithFixedDelay(IScheduledJob job, int delay) {
		return null;
	}//end scheduleWithFixedDelay

	@Override
	public void cancelJob(String jobName) {
		
	}//end cancelJob

	/**
	 * The broadcast timestamp captured when the wrapper was built.
	 */
	public int getStreamStart() {
		return streamStart;
	}//end getStreamStart


	@Override
	public long getStartTime() {
		return startTime;
	}//end getStartTime


}//END class MobileLiveWrapper
