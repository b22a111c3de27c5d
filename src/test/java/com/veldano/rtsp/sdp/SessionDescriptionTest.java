/*
 * Checks SDP reading and writing through SDPFactory. A two-track body is parsed both in one piece
 * and line by line through the decoder, and the same track fields must come out each way. A
 * description built in code is turned to text, matched against expected lines, and parsed back.
 * Short media and rtpmap lines must not stop parsing.
 */
package com.veldano.rtsp.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.veldano.rtsp.sdp.model.BandwidthField;
import com.veldano.rtsp.sdp.model.MediaField;
import com.veldano.rtsp.sdp.model.OriginField;
import com.veldano.rtsp.sdp.model.SessionField;

public class SessionDescriptionTest {

    /**
     * The value must come back unchanged from the fmtp parameters.
     */
    private static final String SPROP = "Z0LAHtkDxWhAAAADAEAAAAwDxYuS,aMuMsg==";

    /**
     * fmtp parameters are separated by "; " with a space, so each parsed key and value must come
     * out without it.
     */
    private static final String BODY = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=cam\r\nt=0 0\r\na=control:*\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1; sprop-parameter-sets=" + SPROP + "\r\na=control:track1\r\n"
            + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/44100/2\r\n"
            + "a=fmtp:97 streamtype=5; mode=AAC-hbr; config=1210; sizelength=13\r\na=control:track2\r\n";

    /**
     * Both paths have to yield this same set of fields, and only the control values differ.
     */
    private static void assertTracks(SessionDescription sd, String videoControl, String audioControl) {
        assertEquals(2, sd.getTracks().size());
        SDPTrack video = sd.getVideoTrack();
        assertTrue(video.isVideo());
        assertEquals(96, video.getPayloadId());
        assertEquals("H264", video.getEncoding());
        assertEquals("90000", video.getClockRate());
        assertEquals(videoControl, video.getControl());
        assertEquals(SPROP, video.getParameters().get("sprop-parameter-sets"));
        SDPTrack audio = sd.getAudioTrack();
        assertTrue(audio.isAudio());
        assertEquals(97, audio.getPayloadId());
        assertEquals("MPEG4-GENERIC", audio.getEncoding());
        assertEquals("44100", audio.getClockRate());
        assertEquals("2", audio.getChannels());
        assertEquals(audioControl, audio.getControl());
        assertEquals("1210", audio.getParameters().get("config"));
    }

    /** ANNOUNCE body through the factory, DESCRIBE answer of a camera line by line as the camera client feeds it. */
    @Test
    public void decodesTwoTrackBody() {
        assertTracks(SDPFactory.createSessionDescription(SDPUserAgent.veldano, BODY), "track1", "track2");

        SessionDescriptionProtocolDecoder decoder = SDPFactory.createSessionDescriptionDecoder();
        for (String line : BODY.split("\r\n")) {
            // split drops the CRLF, so it is added back to each line before readLine.
            decoder.readLine(line + "\r\n");
        }
        assertTracks(decoder.decode(), "track1", "track2");
    }

    /** Live stream description as the DESCRIBE answer writes it; a client decoding it gets both tracks back. */
    @Test
    public void writesLiveStreamDescription() {
        SessionDescription sd = SDPFactory.createSessionDescription(SDPUserAgent.veldano);
        sd.setOrigin(new OriginField("stream1", SDPFactory.randomNumericStringGenerator.generate(13), 1, "0.0.0.0"));
        sd.setSession(new SessionField("stream1"));
        sd.setBandwidth(new BandwidthField(512));
        // getDynamicPayloadId gives 96 here and 97 for the audio track, as assertTracks checks
        // after the round trip.
        SDPTrack video = SDPFactory.createTrack(sd, SessionDescription.VIDEO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
        video.setFormat("H264", 90000);
        video.addParameter("sprop-parameter-sets", SPROP);
        video.finalizeParameters();
        SDPTrack audio = SDPFactory.createTrack(sd, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
        audio.setFormat("MPEG4-GENERIC", 44100, 2);
        audio.addParameter("config", "1210");
        audio.finalizeParameters();

        String text = sd.toString();
        // The written text has a trailing space after v=0 and after the session name. The origin
        // carries a 13-digit random session id, and the bandwidth is written as b=as:512.
        assertTrue(text, text.matches("(?s)v=0 \r\no=stream1 \\d{13} 1 IN IP4 0\\.0\\.0\\.0\r\ns=stream1 \r\n.*b=as:512\r\n.*"));
        // Each fmtp parameter is written as key=value followed by "; ".
        assertTrue(text, text.contains("a=fmtp:97 config=1210; "));
        assertTrue(sd.hasVideo() && sd.hasAudio());

        SessionDescription decoded = SDPFactory.createSessionDescription(SDPUserAgent.veldano, text);
        // The written session name keeps its trailing space, hence the trim.
        assertEquals("stream1", decoded.sessionName.trim());
        // Tracks written without a control get trackID= plus their index.
        assertTracks(decoded, "trackID=0", "trackID=1");
    }

    /** A short media line adds no track; a short rtpmap leaves its track without a format; no channel count is one. */
    @Test
    public void skipsMalformedLines() {
        String body = "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264\r\na=control:track1\r\nm=audio 0\r\n"
                + "m=audio 0 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\n";
        SessionDescription sd = SDPFactory.createSessionDescription(SDPUserAgent.veldano, body);
        assertEquals(2, sd.getTracks().size());
        SDPTrack video = sd.getVideoTrack();
        assertEquals(96, video.getPayloadId());
        assertNull(video.getEncoding());
        assertEquals("track1", video.getControl());
        // The audio track is the PCMA one on payload 8, since the line "m=audio 0" added none.
        assertEquals("1", sd.getAudioTrack().getChannels());
    }
}
