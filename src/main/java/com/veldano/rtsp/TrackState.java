package com.veldano.rtsp;

/**
 * Channel, payload type, SSRC, clock and sequence of the audio and video tracks a connection sends.
 */
class TrackState {

	final RTSPMinaConnection connection;

	int audioChannelId, audioPayloadId, audioSsrc, audioClockRate, audioSequence;

	/**
	 * Unlike audio, video keeps no clock rate here.
	 */
	int videoChannelId, videoPayloadId, videoSsrc, videoSequence;

	TrackState(RTSPMinaConnection connection) {
		this.connection = connection;
	}

}
