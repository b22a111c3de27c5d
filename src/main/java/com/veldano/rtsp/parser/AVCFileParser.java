/*
 * Builds the SDP description of an H.264/AAC file from the decoder configuration tags at the start
 * of the file. The reader is picked by file name. The tags are scanned until the first media tag
 * that is not a configuration, and the last AVC and AAC configurations seen are kept. The
 * description is named after the file. It gets an MPEG4-GENERIC audio track when an AAC
 * configuration of at least two bytes was found, and an H264 video track when the AVC record holds
 * a usable SPS and PPS. A file with neither gets no tracks.
 */
package com.veldano.rtsp.parser;

import com.veldano.media.codec.AACCodec;
import com.veldano.rtsp.sdp.SDPFactory;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SDPUserAgent;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.sdp.model.MediaField;
import com.veldano.rtsp.sdp.model.OriginField;
import com.veldano.rtsp.sdp.model.SessionField;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import net.iharder.Base64;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.ITag;
import org.red5.io.ITagReader;
import org.red5.io.flv.impl.FLVReader;
import org.red5.io.mp4.impl.MP4Reader;

/**
 * H.264/AAC files (.flv through the host's FLV reader, .mp4/.f4v/.mov/.m4v through its MP4 reader): the session
 * description comes from the decoder configurations the file carries ahead of its frames.
 */
public class AVCFileParser implements IVeldaNoParser {

	public static final String FOUR_CC = "H264";

	public String[] getProtocolClasses() {
		return new String[] { "rtsp" };
	}

	public String[] getFileExtensions() {
		return new String[] { "flv", "mp4", "f4v", "mov", "m4v" };
	}

	public SessionDescription createSDP(File file) throws IOException {
		// The test is case-sensitive: only names ending in lowercase ".flv" use the FLV reader,
		// and every other name goes to the MP4 reader.
		ITagReader reader = file.getName().endsWith(".flv") ? new FLVReader(file) : new MP4Reader(file);
		byte[] avcConfig = null;
		byte[] aacConfig = null;
		try {
			// the decoder configurations come before the first frame
			while (reader.hasMoreTags()) {
				ITag tag = reader.readTag();
				if (tag == null || (tag.getDataType() != ITag.TYPE_VIDEO && tag.getDataType() != ITag.TYPE_AUDIO)) {
					continue;
				}
				IoBuffer body = tag.getBody();
				// Byte 1 of an FLV audio or video body is the AAC or AVC packet type, which is 0
				// for a configuration. The first body with another value, or with fewer than 2
				// bytes, ends the scan.
				if (body.limit() < 2 || body.get(1) != 0) {
					break;
				}
				byte[] bytes = new byte[body.limit()];
				body.get(bytes).rewind();
				if (tag.getDataType() == ITag.TYPE_VIDEO && (bytes[0] & 0x0f) == 7) {
					// Skips the codec byte, the packet type and the three-byte composition time,
					// leaving the AVCDecoderConfigurationRecord.
					avcConfig = Arrays.copyOfRange(bytes, 5, bytes.length);
				} else if (tag.getDataType() == ITag.TYPE_AUDIO && ((bytes[0] & 0xff) >> 4) == 10) {
					// Skips the sound format byte and the packet type, leaving the
					// AudioSpecificConfig.
					aacConfig = Arrays.copyOfRange(bytes, 2, bytes.length);
				}
			}
		} finally {
			reader.close();
		}
		SessionDescription sd = SDPFactory.createSessionDescription(SDPUserAgent.veldano);
		sd.setOrigin(new OriginField(file.getName(), SDPFactory.randomNumericStringGenerator.generate(13), 1, "0.0.0.0"));
		sd.setSession(new SessionField(file.getName()));
		if (aacConfig != null && aacConfig.length >= 2) {
			// The 4-bit sampling frequency index spans the low 3 bits of byte 0 and the top bit of
			// byte 1, and the channel count takes the next 4 bits. For config bytes 0x12 0x10 the
			// index is 4 and the channel count is 2.
			int freqIndex = ((aacConfig[0] & 0x07) << 1) | ((aacConfig[1] >> 7) & 0x01);
			int channels = (aacConfig[1] & 0x78) >> 3;
			String config = Hex.encodeHexString(aacConfig);
			SDPTrack audioTrack = SDPFactory.createTrack(sd, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
			audioTrack.setFormat("MPEG4-GENERIC", AACCodec.AAC_SAMPLERATES[freqIndex], channels);
			audioTrack.addParameter("mode", "AAC-hbr");
			// These widths make the 16-bit AU header that AAC.addData writes and that
			// AAC.addPacket reads with its defaults.
			audioTrack.addParameter("sizelength", "13");
			audioTrack.addParameter("indexlength", "3");
			audioTrack.addParameter("indexdeltalength", "3");
			audioTrack.addParameter("constantDuration", "1024");
			audioTrack.addParameter("MPS-asc", config);
			audioTrack.addParameter("config", config);
			audioTrack.finalizeParameters();
		}
		// AVCDecoderConfigurationRecord: version, profile, compatibility, level, length size, SPS count, SPS
		// length and SPS, PPS count, PPS length and PPS
		if (avcConfig != null && avcConfig.length > 8) {
			int spsSize = ((avcConfig[6] & 0xff) << 8) | (avcConfig[7] & 0xff);
			// Steps past the SPS and the one-byte PPS count. For example, spsSize 25 puts the SPS
			// at bytes 8..32 and the PPS length at 34..35. Only the first SPS and the first PPS
			// are used.
			int ppsAt = 8 + spsSize + 1;
			// At least 4 SPS bytes are needed for profile-level-id, and the length check makes
			// sure both PPS length bytes exist. The PPS itself is cut off at the end of the array.
			if (spsSize >= 4 && avcConfig.length >= ppsAt + 2) {
				byte[] sps = Arrays.copyOfRange(avcConfig, 8, 8 + spsSize);
				int ppsSize = ((avcConfig[ppsAt] & 0xff) << 8) | (avcConfig[ppsAt + 1] & 0xff);
				byte[] pps = Arrays.copyOfRange(avcConfig, ppsAt + 2, Math.min(avcConfig.length, ppsAt + 2 + ppsSize));
				SDPTrack videoTrack = SDPFactory.createTrack(sd, SessionDescription.VIDEO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
				videoTrack.setFormat(FOUR_CC, 90000);
				videoTrack.addParameter("packetization-mode", "1");
				videoTrack.addParameter("profile-level-id", Hex.encodeHexString(Arrays.copyOfRange(sps, 1, 4)));
				videoTrack.addParameter("sprop-parameter-sets", Base64.encodeBytes(sps) + "," + Base64.encodeBytes(pps));
				videoTrack.finalizeParameters();
			}
		}
		return sd;
	}

}
