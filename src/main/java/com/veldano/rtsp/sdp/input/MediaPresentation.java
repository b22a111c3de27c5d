package com.veldano.rtsp.sdp.input;

import com.veldano.media.MediaPresentationEvent;
import com.veldano.rtsp.sdp.ISDPConsumer;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.sdp.input.output.IPresentationOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides an abstract class intended to be extended by specific implementations of reading media from different sources.  It abstracts communications and event listening
 * between re-packetizing components and outputs
 */

public abstract class MediaPresentation implements ISDPConsumer, IMediaEventListener {
	
	/**
	 * Last description received through onSDP; null until one arrives.
	 */
	public SessionDescription sdp;
	/**
	 * Outputs are kept in insertion order, and events are passed to them in that order.
	 */
	protected List<IPresentationOutput> outputs = new ArrayList<IPresentationOutput>();
	
	/**
	 * Starts the media presentation
	 */
	public void start() {

	}
	/**
	 * Stops the media presentation
	 */
	public void stop() {
		
	}
	
	/**
	 * Each output added before this call gets the description; one added later does not get it
	 * until the next onSDP.
	 */
	@Override
	public void onSDP(SessionDescription sdp) {
		this.sdp = sdp;
		for (IPresentationOutput output :outputs) {
			output.setSessionDescription(sdp);
		}		
	}
	
	/**
	 * Every event is passed on, unchanged, to all current outputs.
	 */
	@Override
	public void onMediaEvent(MediaPresentationEvent event) {
		for (IPresentationOutput output : outputs) {
			output.addEvent(event);
		}
	}
	
	/**
	 * The same output can be added twice, and then it gets each event twice.
	 */
	public void addOutput(IPresentationOutput output) {
		outputs.add(output);
	}
	
	public void removeOutput(IPresentationOutput output) {
		outputs.remove(output);
	}
}
