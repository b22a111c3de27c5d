/*
 * Parses an RTP-Info header value split on semicolons, keeping the text after the first '=' of
 * each part that starts with url or rtptime. getFPS reads an fps query parameter from that url and
 * returns -1.0 when there is none.
 */
package com.veldano.rtsp.rtp;

public class RTPInfo {

	private String url;
	private String rtptime;
	
	public RTPInfo(String rtpInfo) {
		String[] parts = rtpInfo.split("(;)");
		for(String part:parts) {
			if(part.trim().indexOf("url") == 0) {
				url = part.split("(=)", 2)[1].trim();
			} else if(part.trim().indexOf("rtptime") == 0) {
				rtptime = part.split("(=)", 2)[1].trim();
			}
		}
	}
	
	public double getFPS() { 
		int urlmark = url.indexOf("?");
		String attributes = url.substring(urlmark+1);
		String[] params = attributes.split("(&)");
		for(String param:params) {
			if(param.trim().indexOf("fps") == 0) {
				return Double.valueOf(param.split("(=)")[1].trim());
			}
		}
		return -1.0;
	}
	
	public String getUrl(){
		return this.url;
	}
	
	public String getRtptime() {
		return this.rtptime;
	}
}
