/*
 * Callback interface that receives a SessionDescription through onSDP.
 */
package com.veldano.rtsp.sdp;

public interface ISDPConsumer {

	public void onSDP(SessionDescription sdp);

}
