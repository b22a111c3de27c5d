package com.veldano.rtsp.sdp.input.avp.codecs;

import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.input.IMediaEventBroadcaster;

/**
 * A codec takes RTP packets for one SDP track and broadcasts the media events it builds from them.
 */
public interface IAVPCodec extends IMediaEventBroadcaster {

	

	void setTrack(SDPTrack track);
	
	SDPTrack getTrack();
	
	// presentation will add data from the RTP out here
	void addPacket(Packet packet);

}
