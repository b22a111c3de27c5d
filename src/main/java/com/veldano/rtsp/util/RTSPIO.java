/*
 * Builds SDP session descriptions for RTSP clients, either from a stored media resource or from a
 * live broadcast, and keeps one static registry of file parsers. For a resource, createSDP pulls
 * messages from the VOD provider input until the codec configuration of every detected track is
 * seen, then adds AAC, Speex or H.264 tracks; if a registered parser handles the file's extension,
 * that parser's own description is returned instead. For a live stream it takes metadata, an
 * average bitrate and the decoder configurations from the broadcast stream. getReader hands out
 * fresh parser instances from the same registry.
 */
package com.veldano.rtsp.util;

import com.veldano.media.codec.AACCodec;
import com.veldano.rtsp.sdp.SDPFactory;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SDPUserAgent;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.sdp.model.BandwidthField;
import com.veldano.rtsp.sdp.model.MediaField;
import com.veldano.rtsp.sdp.model.OriginField;
import com.veldano.rtsp.sdp.model.SessionField;
import com.veldano.override.ProStream;
import com.veldano.rtsp.parser.AVCFileParser;
import com.veldano.rtsp.parser.IVeldaNoParser;
import com.veldano.rtsp.parser.MP3FileParser;
import com.veldano.server.stream.VeldaNoIO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.iharder.Base64;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.IAudioStreamCodec;
import org.red5.codec.IStreamCodecInfo;
import org.red5.codec.IVideoStreamCodec;
import org.red5.codec.SpeexAudio;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IContext;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.messaging.IMessage;
import org.red5.server.messaging.IMessageInput;
import org.red5.server.messaging.IMessageOutput;
import org.red5.server.messaging.IProvider;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.stream.IProviderService;
import org.red5.server.stream.message.RTMPMessage;
import org.slf4j.Logger;
import org.springframework.core.io.Resource;

/**
 * 
 * Contains methods to create SDP files and holds the list of available parsers.
 *
 */
public class RTSPIO {

	private static Logger logger = Red5LoggerFactory.getLogger(RTSPIO.class);

	/**
	 * The shared instance whose parser list getReader and both createSDP paths consult; setParsers
	 * or getParsers on any other instance does not affect those lookups.
	 */
	private static RTSPIO instance = new RTSPIO();

	static {
		// Runs after instance is assigned on the line above, and the parsers field is initialised
		// in the constructor, so the list already exists here.
		instance.parsers.add(new AVCFileParser());
		instance.parsers.add(new MP3FileParser());
	}

	private List<IVeldaNoParser> parsers = new ArrayList<IVeldaNoParser>();

	/**
	 * Set the list of available readers.
	 * @param parsers
	 */
	public void setParsers(List<IVeldaNoParser> parsers) {
		this.parsers = parsers;
	}

	/**
	 * Get the parsers.
	 * @return
	 */
	public List<IVeldaNoParser> getParsers() {
		return parsers;
	}

	/**
	 * Get an appropriate reader for the protocol and extension.
	 * @param protocol
	 * @param extension
	 * @return IVeldaNoParser
	 */
	public static IVeldaNoParser getReader(String protocol, String extension) {
		logger.debug("getReader for {}  {}", protocol, extension);
		// Parsers are tried in list order and the first one whose protocol and extension both
		// match exactly, case included, wins.
		for (IVeldaNoParser parser : instance.parsers) {
			logger.debug("Parser {}", parser.getClass().getName());
			for (String pr : parser.getProtocolClasses()) {
				logger.debug("Handles {}", pr);
				if (pr.equals(protocol)) {
					for (String ext : parser.getFileExtensions()) {
						logger.debug("Supports {}", ext);
						if (ext.equals(extension)) {
							IVeldaNoParser reader = null;
							try {
								logger.debug("Found parser {} {} ", protocol, extension);
								// Each call gets a new parser of the matching class, which needs
								// an accessible no-argument constructor; if creating it fails the
								// warning is logged and the search moves on to later entries.
								reader = parser.getClass().newInstance();
								return reader;
							} catch (Exception e) {
								logger.warn("Exception", e);
							}
						}
					}
				}
			}
		}
		logger.debug("Did not find parser for {} {} ", protocol, extension);
		// Null when no parser matches or every matching one failed to instantiate, so callers must
		// check for it.
		return null;
	}

	/**
	 *
	 *Create an SDP file given a Resource (Media file)
	 *
	 * @param scope
	 * @param resource
	 * @return SessionDescription
	 */
	public static SessionDescription createSDP(IScope scope, Resource resource) {

		SessionDescription sd = null;
		try {
			byte[] sps = null;
			byte[] pps = null;
			byte[] decoderBytes = null;
			logger.debug("Create SDP for {}", resource.getFile());

			sd = SDPFactory.createSessionDescription(SDPUserAgent.veldano);
			String streamName = resource.getFile().getName();

			// The origin carries a random 13-digit numeric session id, version 1 and the address
			// 0.0.0.0.
			sd.setOrigin(new OriginField(streamName, SDPFactory.randomNumericStringGenerator.generate(13), 1, "0.0.0.0"));
			sd.setSession(new SessionField(streamName));

			//look up the provider service
			IContext context = scope.getContext();
			logger.debug("{}", context.toString());
			IProviderService providerService = (IProviderService) context.getBean("providerService");
			logger.debug("Provider service {}", providerService);
			//get the message source
			IMessageInput msgIn = providerService.getVODProviderInput(scope, resource.getFilename());
			logger.debug("msgIn {}", msgIn);
			if (msgIn == null) {
				logger.info("Requested resource: {} was not found", resource.getFilename());
				// With no provider input the description holds only origin and session lines, no
				// media tracks, and the parser lookup below is skipped.
				return sd;
			}
			int audioCodecId = -1;
			int videoCodecId = -1;

			boolean gotVideoConfig = false;
			boolean gotAudioConfig = false;
			boolean hasVideo = false;
			boolean hasAudio = false;

			IRTMPEvent message = null;
			IMessage msg = null;
			try {
			// Ends when the input runs dry or when the check after each message sees every
			// detected track configured.
			while (true) {
				msg = msgIn.pullMessage();
				if (msg == null) {
					break;
				}
				try {
					if (msg instanceof RTMPMessage) {
						RTMPMessage rtmpMessage = (RTMPMessage) msg;
						message = rtmpMessage.getBody();

						if (logger.isDebugEnabled()) logger.debug("Message class: {}", message.getClass().getName());

						switch (message.getDataType()) {
							case Constants.TYPE_AUDIO_DATA: //audio
								if (!hasAudio) {
									hasAudio = true;
									gotAudioConfig = false;
									AudioData audio = ((AudioData) message);
									IoBuffer body = audio.getData();
									// The codec id sits in the upper nibble of the first audio
									// byte, for example 0xAF gives 0xAF >> 4 = 10 (AAC) and 0xB2
									// gives 11 (Speex); the rewind restores the buffer for the
									// reads below.
									audioCodecId = (body.get() & 0x000000ff) >> 4;
									audio.getData().rewind();
								}

								if (hasAudio != false && !gotAudioConfig) {
									if (audioCodecId == 10) { //AAC
										AudioData audio = ((AudioData) message);
										IoBuffer body = audio.getData();
										// First byte is the sound format byte; the second is the
										// AAC packet type, where 0 marks the sequence header whose
										// remaining bytes are the decoder configuration copied out
										// below.
										byte frameType = body.get();
										byte aacType = body.get();
										if (aacType == (byte) 0x00) {
											gotAudioConfig = true;
											if (logger.isDebugEnabled()) logger.debug("found specific config , length: {}", audio.getData().remaining());
											decoderBytes = new byte[audio.getData().remaining()];
											int i = 0;
											while (audio.getData().hasRemaining()) {
												decoderBytes[i++] = audio.getData().get();
											}
										}
										audio.getData().rewind();
									} else
									if (audioCodecId == 11) { //speex
										// Speex needs no configuration bytes, so seeing any Speex
										// packet completes audio detection.
										gotAudioConfig = true;
									}
								}
								break;
							case Constants.TYPE_VIDEO_DATA: //video
								if (!hasVideo) {
									VideoData video = (VideoData) message;
									byte frameType;
									frameType = video.getData().get();
									// The lower nibble of the first video byte is the codec id,
									// for example 0x17 gives 7 (AVC); any other codec leaves
									// hasVideo false, so no video track is produced for it.
									videoCodecId = frameType & 0x0f;
									if (videoCodecId == 7) { //avc
										hasVideo = true;
										gotVideoConfig = false;
									}
									video.getData().rewind();
								}

								if (hasVideo != false && !gotVideoConfig) {
									VideoData video = (VideoData) message;
									if (video.getFrameType().equals(FrameType.KEYFRAME)) {
										logger.debug("key frame video @: {} {}", video.getTimestamp(), video.getData().remaining());

										// Skips the frame/codec byte; the next byte is the AVC
										// packet type, where 0 is the sequence header holding SPS
										// and PPS.
										video.getData().get();
										byte avcType = video.getData().get();
										if (avcType == (byte) 0x00) {
											logger.debug("codec config found");
											//skip the composition time and the configuration record header up to the SPS length
											video.getData().get();
											video.getData().get();
											video.getData().get();
											video.getData().get();
											video.getData().get();
											video.getData().get();
											video.getData().get();
											video.getData().get();
											video.getData().get();
											// Two big-endian length bytes, for example 0x00 0x19
											// give an SPS of 25 bytes; a single PPS is read the
											// same way after the count byte.
											int spsSize = ((video.getData().get() & 0x00ff) << 8) | (video.getData().get() & 0x00ff);
											sps = new byte[spsSize];
											video.getData().get(sps, 0, spsSize);
											byte numPPS = video.getData().get();
											int ppsSize = ((video.getData().get() & 0x00ff) << 8) | (video.getData().get() & 0x00ff);
											pps = new byte[ppsSize];
											video.getData().get(pps, 0, ppsSize);

											gotVideoConfig = true;
										}
									}
								}
								break;
							case Constants.TYPE_NOTIFY: //notify
								// Metadata can announce codecs before any media packet, so tracks
								// are marked as expected here and the loop keeps reading until
								// their configuration arrives.
								Map<Object, Object> metaData = VeldaNoIO.parseMetaData((Notify) message);

								if (!metaData.isEmpty()) {
									if (!hasVideo && metaData.containsKey("videocodecid")) {

										String videoCodec = metaData.get("videocodecid").toString();
										if ("avc1".equals(videoCodec)) {
											hasVideo = true;
											gotVideoConfig = false;
										} else
										if ("7".equals(videoCodec)) {
											hasVideo = true;
											gotVideoConfig = false;
										}
									}
									if (!hasAudio && metaData.containsKey("audiocodecid")) {
										String audioCodec = metaData.get("audiocodecid").toString();
										if ("mp4a".equals(audioCodec) || "10".equals(audioCodec)) {
											audioCodecId = 10;
										} else
										if ("11".equals(audioCodec)) {
											logger.debug("Speex audio");
											audioCodecId = 11;
										}
										// Only ids 10 and 11 set audioCodecId above, so other
										// announced audio codecs do not make the loop wait for
										// audio.
										if (audioCodecId > 0) {
											hasAudio = true;
											gotAudioConfig = false;
										}
									}
									if (metaData.containsKey("orientation")) {
										logger.debug("Orientation: {}", metaData.get("orientation"));
									}
									// The first non-empty metadata map is kept; later notify
									// messages do not replace it.
									if (!sd.hasMetadata()) {
										sd.setMetadata(metaData);
									}
								}
								break;
						}

					}
				} catch (Exception ex) {
					// Any failure while decoding a message returns the description without tracks
					// or parser lookup; the finally below still releases the input.
					logger.warn("", ex);
					return sd;
				}
				// With nothing detected yet this is already true, so a first message that is
				// neither metadata nor audio nor AVC video ends the scan; for a video-only AVC
				// file it ends at the first sequence header.
				if ((!hasVideo || gotVideoConfig) && (!hasAudio || gotAudioConfig)) {
					//both audio and video have been detected
					break;
				}
			}
			} finally {
				// Done in finally so the provider subscription is dropped on every exit, including
				// the early return on a decoding error.
				releaseInput(msgIn);
			}

			//need to check CC later
			if (audioCodecId == 10) {
				// The guard ensures at least two configuration bytes and a frequency index inside
				// the sample rate table.
				if (decoderBytes != null && aacFrequencyIndex(decoderBytes, 0) >= 0) {
					// objectType holds the same four bits aacFrequencyIndex reads at offset 0, so
					// indexing AAC_SAMPLERATES with it stays in range after the guard.
					int objectType = (decoderBytes[0] & 0x7) << 1;
					objectType = objectType | ((decoderBytes[1] >> 7) & 0x1);
					int channelCount = ((decoderBytes[1] & 0x78) >> 3);
					logger.debug("adding audio to SDP {} hz, {} chan ", AACCodec.AAC_SAMPLERATES[objectType], channelCount);
					SDPTrack audioTrack = SDPFactory.createTrack(sd, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
					audioTrack.setFormat("MPEG4-GENERIC", AACCodec.AAC_SAMPLERATES[objectType], channelCount);
					audioTrack.addParameter("profile-level-id", "1");
					audioTrack.addParameter("mode", "AAC-hbr");
					audioTrack.addParameter("sizelength", "13");
					audioTrack.addParameter("indexlength", "3");
					audioTrack.addParameter("indexdeltalength", "3");
					audioTrack.addParameter("constantDuration", "1024");

					String config = "";
					for (byte b : decoderBytes) {
						// Each byte becomes two lowercase hex digits; masking after the shift
						// handles negative bytes, for example 0x90 gives 9 then 0, so the string
						// is "90".
						String next = Integer.toHexString((b >> 4) & 0xf);
						config += next;
						next = Integer.toHexString(b & 0xf);
						config += next;
					}

					audioTrack.addParameter("MPS-asc", config);
					audioTrack.addParameter("config", config);

					audioTrack.finalizeParameters();
				}
			} else
			if (audioCodecId == 11) {
				SDPTrack audioTrack = SDPFactory.createTrack(sd, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
				// Speex is always described as 16000 Hz mono with 40 ms packets.
				audioTrack.setFormat("speex", 16000, 1);
				audioTrack.addParameter("ptime", "40");
				audioTrack.finalizeParameters();
			}
			// gotVideoConfig true means sps was filled from a sequence header; at least four bytes
			// are needed because profile-level-id uses bytes 1 to 3.
			if (hasVideo && gotVideoConfig && sps.length >= 4) {
				SDPTrack videoTrack = SDPFactory.createTrack(sd, SessionDescription.VIDEO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
				videoTrack.setFormat(AVCFileParser.FOUR_CC, 90000);
				videoTrack.addParameter("packetization-mode", "1");

				String tmp;
				// Builds six hex digits one nibble at a time, for example sps bytes 0x42 0xC0 0x1E
				// give "42c01e".
				String profileLevelID = Integer.toString((sps[1] >> 4) & 0x0f, 16);
				tmp = Integer.toString(sps[1] & 0x0f, 16);
				profileLevelID += tmp;
				tmp = Integer.toString((sps[2] >> 4) & 0x0f, 16);
				profileLevelID += tmp;
				tmp = Integer.toString(sps[2] & 0x0f, 16);
				profileLevelID += tmp;
				tmp = Integer.toString((sps[3] >> 4) & 0x0f, 16);
				profileLevelID += tmp;
				tmp = Integer.toString(sps[3] & 0x0f, 16);
				profileLevelID += tmp;

				videoTrack.addParameter("profile-level-id", profileLevelID);

				String spsString = Base64.encodeBytes(sps);
				String ppsString = Base64.encodeBytes(pps);
				// sprop-parameter-sets holds the Base64 SPS and PPS separated by a comma.
				videoTrack.addParameter("sprop-parameter-sets", spsString + "," + ppsString);

				videoTrack.finalizeParameters();
			}
		} catch (IOException err) {
			logger.warn("", err);
			return sd;
		}

		// Second stage: a parser registered for the file's extension supplies the returned
		// description, replacing the one built above; without such a parser that description is
		// returned.
		Iterator<IVeldaNoParser> i = instance.parsers.iterator();
		try {
			String pathToFile = resource.getFile().getAbsolutePath();
			int dotPosition = pathToFile.lastIndexOf(".");
			if (dotPosition < 0) {
				return sd;
			}
			// The extension is everything after the last dot and is compared case-sensitively, so
			// "clip.MP4" does not match "mp4".
			String extension = pathToFile.substring(dotPosition + 1);
			while (i.hasNext()) {
				IVeldaNoParser reader = i.next();
				for (String ext : reader.getFileExtensions()) {
					if (ext.equals(extension)) {
						logger.debug("Found parser {}", reader.getClass().getName());
						return reader.createSDP(resource.getFile());
					}
				}
			}
		} catch (IOException err) {
			// An I/O failure here is reported and the description built from the stream is
			// returned.
			VeldaNoIO.error("" + err);
		}
		return sd;
	}

	/**
	 *Create the SDP file given a live stream broadcaster.
	 *
	 * @param scope
	 * @param streamName
	 * @return
	 */
	public static SessionDescription createSDP(IScope scope, String streamName) {

		SessionDescription sd = SDPFactory.createSessionDescription(SDPUserAgent.veldano);

		IStreamCodecInfo codecs = null;

		double bitrate = 0.0;
		if (codecs == null) {
			IBroadcastScope bs = scope.getBroadcastScope(streamName);

			if (bs == null) {
				logger.debug("Stream {} not found in {}", streamName, scope.getContextPath());
				return null;
			}
			//connect to the stream to keep the stream alive during configuration
			ProStream rs = (ProStream) bs.getClientBroadcastStream();
			if (rs == null) {
				logger.debug("Stream {} not found in {}", streamName, scope.getContextPath());
				return null;
			}
			rs.tapForKeepAlive();
			long bytes = rs.getStatistics().getBytesReceived();
			long now = System.currentTimeMillis();
			long delta = rs.getCreationTime();
			// Average bits per second since the stream was created, for example 1,000,000 bytes
			// over 4 seconds gives 8,000,000 / 4 = 2,000,000 b/s.
			bitrate = ((double) bytes) * 8.0 / ((double) (now - delta) / 1000.0);
			logger.debug("Kbp/s  {}", bitrate / 1000.0);

			//check meta data
			Notify metaData = rs.getMetaData();
			if (metaData != null) {
				try {
					// Rewinds the metadata buffer so parseMetaData reads it from the start even if
					// it was read before.
					metaData.getData().rewind();
					Map<Object, Object> metaMap = VeldaNoIO.parseMetaData(metaData);

					if (!metaMap.isEmpty()) {
						if (metaMap.containsKey("orientation")) {
							logger.debug("Orientation: {}", metaMap.get("orientation"));
						}
						sd.setMetadata(metaMap);
					}
				} finally {
					metaData.getData();
				}
			}

			// Codec info is read after metadata; without it no tracks can be built, so the method
			// returns null.
			codecs = bs.getClientBroadcastStream().getCodecInfo();

			if (codecs == null) {
				logger.debug("Codecs {} not found in {}", streamName, scope.getContextPath());
				return null;
			}
		}

		sd.setOrigin(new OriginField(streamName, SDPFactory.randomNumericStringGenerator.generate(13), 1, "0.0.0.0"));

		sd.setSession(new SessionField(streamName));

		// The cast applies before the division, so 2,500,000.7 b/s becomes 2500000 / 1000 = 2500.
		sd.setBandwidth(new BandwidthField((int) bitrate / 1000));
		//need to check CC
		IAudioStreamCodec aCodec = codecs.getAudioCodec();
		if (aCodec != null) {
			logger.debug(" audio {}", aCodec.getName());

			if (aCodec.getName().startsWith("AAC")) {
				IoBuffer configBytes = null;
				if (aCodec.getDecoderConfiguration() != null) {
					aCodec.getDecoderConfiguration().rewind();

					configBytes = aCodec.getDecoderConfiguration();
				}

				// The live AAC configuration carries two leading bytes before the audio specific
				// config, hence offset 2 here and in the parsing and hex loop below.
				if (configBytes != null && aacFrequencyIndex(configBytes.array(), 2) >= 0) {
					configBytes.rewind();
					byte[] config = configBytes.array();
					configBytes.rewind();
					logger.debug("aac config {}", configBytes.getHexDump());
					// For example config[2] = 0x12 and config[3] = 0x10 give object type 2,
					// frequency index 4 and 2 channels.
					int objectType = (config[2] >> 3) & 0x1f;
					int freqIndex = (config[2] & 0x07) << 1;
					freqIndex = freqIndex | ((config[3] >> 7) & 0x01);
					int channels = ((config[3] & 0x78) >> 3);

					logger.debug("aac objectType " + objectType + " freqIndex  " + freqIndex + " channels " + channels);

					SDPTrack audioTrack = SDPFactory.createTrack(sd, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
					audioTrack.setFormat("MPEG4-GENERIC", AACCodec.AAC_SAMPLERATES[freqIndex], channels);
					audioTrack.addParameter("mode", "AAC-hbr");
					audioTrack.addParameter("sizelength", "13");
					audioTrack.addParameter("indexlength", "3");
					audioTrack.addParameter("indexdeltalength", "3");
					audioTrack.addParameter("constantDuration", "1024");

					logger.debug("spec config length" + config.length);
					String configuration = "";
					if (config != null) {
						for (int i = 2; i < config.length; i++) {
							byte b = config[i];
							String next = Integer.toHexString((b >> 4) & 0xf);
							configuration += next;
							next = Integer.toHexString(b & 0xf);
							configuration += next;
						}

						audioTrack.addParameter("MPS-asc", configuration);
						audioTrack.addParameter("config", configuration);
					}
					audioTrack.finalizeParameters();
				}
			} else
			if (aCodec instanceof SpeexAudio) {
				SDPTrack audioTrack = SDPFactory.createTrack(sd, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
				audioTrack.setFormat("speex", 16000, 1);
				audioTrack.addParameter("ptime", "40");
				audioTrack.finalizeParameters();
			}
		} else
		if (codecs.hasAudio()) {
			// Audio present without a codec object is described as Speex at 16000 Hz mono.
			SDPTrack audioTrack = SDPFactory.createTrack(sd, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
			audioTrack.setFormat("speex", 16000, 1);
			audioTrack.addParameter("ptime", "40");
			audioTrack.finalizeParameters();
		}

		IVideoStreamCodec vCodec = codecs.getVideoCodec();
		if (vCodec != null && vCodec.getDecoderConfiguration() != null) {
			logger.debug(" video {}", vCodec.getName());
			if (vCodec.getName().equals("AVC")) {
				IoBuffer configuration = vCodec.getDecoderConfiguration();
				// Thirteen bytes are the minimum to reach the first SPS length: offset 9 for the
				// length size byte, one byte for the SPS count and two length bytes.
				if (configuration.limit() < 13) {
					logger.warn("H264 decoder configuration too short: {}", configuration.limit());
					return sd;
				}
				configuration.position(9);
				// Position 9 is the length-size byte of the AVC configuration record after the
				// five leading bytes; low bits of 3 mean four-byte NAL lengths, the only size
				// accepted.
				int naluSize = ((int) configuration.get()) & 0x0003;
				if (naluSize != 3) {
					logger.warn("H264 implimentation does not support size field {}", naluSize);
					return sd;
				}
				byte tmp = configuration.get();

				int spsSize = ((configuration.get() & 0x00ff) << 8) | (configuration.get() & 0x00ff);
				// Besides the SPS itself, three more bytes must remain for the PPS count and the
				// two PPS length bytes; each rejection rewinds the buffer and returns without a
				// video track.
				if (spsSize < 4 || configuration.remaining() < spsSize + 3) {
					logger.warn("H264 decoder configuration has invalid SPS size {}", spsSize);
					configuration.rewind();
					return sd;
				}
				byte[] sps = new byte[spsSize];
				for (int a = 0; a < spsSize; a++) {
					tmp = configuration.get();
					sps[a] = tmp;
				}
				byte numPPS = configuration.get();

				byte[] pps = new byte[0];
				// Exactly one PPS is read; numPPS is consumed only to advance the position.
				int ppsCount = 1;

				while (ppsCount-- > 0) {
					int ppsSize = ((configuration.get() & 0x00ff) << 8) | (configuration.get() & 0x00ff);
					if (ppsSize > configuration.remaining()) {
						logger.warn("H264 decoder configuration has invalid PPS size {}", ppsSize);
						configuration.rewind();
						return sd;
					}
					pps = new byte[ppsSize];
					for (int a = 0; a < ppsSize; a++) {
						tmp = configuration.get();
						pps[a] = tmp;
					}
				}

				// Rewinds so the codec's shared configuration buffer can be read from the start by
				// its next user.
				configuration.rewind();

				SDPTrack videoTrack = SDPFactory.createTrack(sd, SessionDescription.VIDEO, 0, MediaField.PROTOCOL_AVP, sd.getDynamicPayloadId());
				videoTrack.setFormat(AVCFileParser.FOUR_CC, 90000);
				videoTrack.addParameter("packetization-mode", "1");

				//profile_idc | constraint_setX_flag | level_idc
				String profileLevelID = "";

				// Each byte becomes two hex digits with a zero pad, for example 0x42, 0xC0 and
				// 0x0A give "42c00a".
				profileLevelID += Integer.toString(sps[1] & 0x00ff, 16);
				if (profileLevelID.length() == 1) {
					profileLevelID = "0" + profileLevelID;
				}

				String profileCompat = Integer.toString(sps[2] & 0x00ff, 16);
				if (profileCompat.length() == 1) {
					profileCompat = "0" + profileCompat;
				}
				profileLevelID += profileCompat;

				String levelStr = Integer.toString(sps[3] & 0x00ff, 16);
				if (levelStr.length() == 1) {
					levelStr = "0" + levelStr;
				}
				profileLevelID += levelStr;

				videoTrack.addParameter("profile-level-id", profileLevelID);

				String spsString = Base64.encodeBytes(sps);
				String ppsString = Base64.encodeBytes(pps);
				videoTrack.addParameter("sprop-parameter-sets", spsString + "," + ppsString);

				videoTrack.finalizeParameters();
			}
		} else
		if (codecs.hasVideo()) {
			logger.debug("SCV1 or sorenson video");
		} else {
			logger.debug("No video");
		}
		return sd;
	}

	/**
	 * Returns the sampling frequency index of an AAC audio specific config starting at offset,
	 * or -1 if the config is too short or the index is not in the sample rate table.
	 */
	private static void releaseInput(IMessageInput msgIn) {
		// Unsubscribes the input from every provider it is attached to, which only applies when
		// the input also acts as an output; the provider list is copied first so unsubscribing
		// does not change the collection being iterated.
		if (msgIn instanceof IMessageOutput) {
			IMessageOutput out = (IMessageOutput) msgIn;
			for (IProvider provider : new ArrayList<IProvider>(out.getProviders())) {
				out.unsubscribe(provider);
			}
		}
	}

	/**
	 * The sampling frequency index spans the low three bits of one byte and the top bit of the
	 * next, for example 0x12 0x10 give (2 << 1) | 0 = 4; shorter input or an index outside the
	 * table gives -1.
	 */
	private static int aacFrequencyIndex(byte[] config, int offset) {
		if (config == null || config.length < offset + 2) {
			return -1;
		}
		int freqIndex = ((config[offset] & 0x07) << 1) | ((config[offset + 1] >> 7) & 0x01);
		return freqIndex < AACCodec.AAC_SAMPLERATES.length ? freqIndex : -1;
	}
}
