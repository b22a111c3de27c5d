package com.veldano.rtsp.request;

/**
 * 
 * Exception for issues processing RTSP requests and responses. 
 *
 */
public class RTSPRequestException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances compatible between builds.
	 */
	private static final long serialVersionUID = -4629858554286589059L;

	public RTSPRequestException() {
		super();
	}
	
	public RTSPRequestException(String message) {
		super(message);
	}
	
}
