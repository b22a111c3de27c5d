/*
 * Contract for a side-stream consumer: it exposes its connection, takes packet groups or
 * pre-framed bytes, holds its delivery MessageJob, accepts an RTCP offset and gets add and switch
 * callbacks.
 */
package com.veldano.rtsp;

import com.veldano.override.ISideStreamSubscriber;
import com.veldano.rtsp.RTSPSideStream.MessageJob;

public interface RTSPSideStreamSubscriber extends ISideStreamSubscriber {
	
	public RTSPMinaConnection getRTSPConnection();
	
	public void consumeSideStream(SideStreamPacketGroup rtpData) throws Exception;
	
	public void consumeSideStream(byte[] data) throws Exception;
	
	public void setSideStream(RTSPSideStream rtspSideStream);
	
	public void switchTo(RTSPSideStream rtspSideStream);
	
	public void onAdded(RTSPSideStream rtspSideStream);

	void setMessageJob(MessageJob messageJob);
	
	public MessageJob getMessageJob();
	
	public void setRtcpOffset(long offset);

}
