/*
 * Picks an RTP codec by encoding name and loads the class of that name from the codec package by
 * reflection. When a track is given, the track and its channel ids are attached to the codec. Any
 * failure gives an UnknownFormat codec instead.
 */
package com.veldano.rtsp.rtp.handlers;

import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;
import com.veldano.rtsp.rtp.handlers.codec.UnknownFormat;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Factory for producing RTP codecs.
 *
 */
public class RTPCodecFactory implements InitializingBean {

	private static Logger log = Red5LoggerFactory.getLogger(RTPCodecFactory.class);
	
	public static RTPCodecFactory factory;
	
	public static RTPCodec getCodec(SDPTrack track) {
		return getCodec(track.getEncoding(), track);
	}
	
	public static RTPCodec getCodec(String encoding, SDPTrack track) {
		// Keeps the text before the first hyphen, so a name such as 'AB-CD' loads class AB. A
		// hyphen at index 0 is left in place.
		if(encoding.indexOf("-") > 0) {
			encoding = encoding.split("-")[0];
		}
		// map the lowercase encoding name onto the Speex codec class
		if(encoding.equals("speex")) {
			encoding = "Speex";
		}
		String className = "com.veldano.rtsp.rtp.handlers.codec."+encoding;
		RTPCodec codec;
		try {
			Class codecClass = RTPCodecFactory.class.getClassLoader().loadClass(className);
			codec = (RTPCodec) codecClass.newInstance();
			if(track != null) {
    			codec.setTrack(track);			
    			codec.setStreamId(track.getMediaChannelId());
    			codec.setControlId(track.getControlChannelId());
			}
		} catch (Throwable e) {
			log.warn("Codec creation exception for {}", className, e);
			codec = new UnknownFormat();
		}
		return codec;
	}
	
	public void afterPropertiesSet() throws Exception {
		// Publishes the Spring-created instance through the static field once its properties are
		// set.
		factory = this;
		log.debug("RTPCodec Factory init");
	}
	
}
