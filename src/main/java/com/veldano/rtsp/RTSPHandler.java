/*
 * Bridges RTSP clients into Red5. Each RTSP request goes to a new handler object chosen by its
 * method, and that handler's response is written back. An RTSP RECORD becomes a Red5 broadcast
 * publish, fed by RTP codecs chosen from the session's SDP. RTMP invoke packets go to the stream
 * service or the scope's service invoker, and JSON shared-object commands carried in BMInvoke
 * messages are served as well. Per-connection state lives in IoSession and connection attributes
 * such as the codecs, StreamingState, record.type and rtsp.options. The handler itself keeps the
 * last method handler, broadcast stream and scope in fields, so the publish that
 * setupPublishStream starts is the one closeStreams later stops.
 */
package com.veldano.rtsp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.override.ProStream;
import com.veldano.rtsp.handlers.AnnounceHandler;
import com.veldano.rtsp.handlers.DescribeHandler;
import com.veldano.rtsp.handlers.GetParamaterHandler;
import com.veldano.rtsp.handlers.IRTSPMethodHandler;
import com.veldano.rtsp.handlers.LicenseHandler;
import com.veldano.rtsp.handlers.OptionHandler;
import com.veldano.rtsp.handlers.PauseHandler;
import com.veldano.rtsp.handlers.PlayHandler;
import com.veldano.rtsp.handlers.RecordHandler;
import com.veldano.rtsp.handlers.RedirectHandler;
import com.veldano.rtsp.handlers.SetParameterHandler;
import com.veldano.rtsp.handlers.SetupHandler;
import com.veldano.rtsp.handlers.TCPTransportHandler;
import com.veldano.rtsp.handlers.TeardownHandler;
import com.veldano.rtsp.header.TCPTransportHeader;
import com.veldano.rtsp.plugin.RTSPPlugin;
import com.veldano.rtsp.request.RTSPRequestLine;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.rtsp.rtcp.RTCPPacket;
import com.veldano.rtsp.rtp.DataPacket;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.rtsp.rtp.RTPStreamPacket;
import com.veldano.rtsp.rtp.handlers.RTPCodecFactory;
import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.so.SharedObjectWrapper;
import com.veldano.session.ClientSessionAttributes;
import com.veldano.util.JSONConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.StreamCodecInfo;
import org.red5.io.amf.Output;
import org.red5.io.object.StreamAction;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.BaseConnection;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IContext;
import org.red5.server.api.IServer;
import org.red5.server.api.Red5;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IBasicScope;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.IScopeHandler;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.api.service.IServiceCall;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.api.stream.IStreamService;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.ICommand;
import org.red5.server.net.rtmp.BaseRTMPHandler;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.IRTMPHandler;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.ChunkSize;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.net.rtmp.status.StatusObjectService;
import org.red5.server.so.SharedObjectMessage;
import org.red5.server.stream.IProviderService;
import org.red5.server.stream.StreamService;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;

/**
 * Several RTMP callbacks inherited from the base handler only log here; RTSP traffic enters
 * through the RTSPMarker overload of messageReceived, and RTMP invokes through the Packet
 * overload.
 */
public class RTSPHandler extends BaseRTMPHandler implements IPipeConnectionListener, IRTMPHandler {

	protected static Logger log = Red5LoggerFactory.getLogger(RTSPHandler.class, "veldano");

	/**
	 * Server instance.
	 */
	protected IServer server;

	/**
	 * RTSP Method handler
	 */
	protected IRTSPMethodHandler handler;

	/**
	 * Status object factory / creator
	 */
	protected StatusObjectService statusObjectService;

	/**
	 * RTSP status codes
	 */
	RTSPStatusCodes statusCodes = new RTSPStatusCodes();

	/**
	 * Assigned by setupPublishStream and cleared by closeStreams; being a single field, it refers
	 * only to the most recent publish made through this handler instance.
	 */
	private IClientBroadcastStream broadcastStream;
	private IScope scope;


	/**
	 * Returns the connection's handler cast to RTSPHandler only when the connection is an
	 * RTSPMinaConnection; any other RTMPConnection yields null rather than a failed cast.
	 */
	public static RTSPHandler getHandler(RTMPConnection conn){
		return conn instanceof RTSPMinaConnection ? (RTSPHandler) conn.getHandler() : null;
	}

	/** {@inheritDoc} */
	@Override
	protected void onChunkSize(RTMPConnection conn, Channel channel, Header source, ChunkSize chunkSize) {
		log.info("onChunkSize chunk size request. Not implemented. We should honor 4096 at least.");
	}

	// this handler does not listen for "connect" invokes.
	/** {@inheritDoc} */
	@Override
	protected void onCommand(RTMPConnection conn, Channel channel, Header source, ICommand command) {
		log.info("onCommand SPECIFIC EVENT HANDLER");
	}

	/** {@inheritDoc} */
	@Override
	protected void onPing(RTMPConnection conn, Channel channel, Header source, Ping ping) {
		log.info("onPing SPECIFIC EVENT HANDLER");
	}

	/**
	 * This passes the shared object message to the RTMPConnection.
	 */
	@Override
	public void onSharedObject(RTMPConnection conn, Channel channel, Header header, SharedObjectMessage so) {
		log.debug("onSharedObject - conn: {} {}", conn, so);
		// Forwards the message's name, version, persistence flag and events unchanged to the
		// connection to send.
		conn.sendSharedObjectMessage(so.getName(), so.getVersion(), so.isPersistent(), so.getEvents());
	}

	/**
	 * Reads the name from the "sharedObjectGetRemote" sub-object and reports one of three
	 * statuses: Aquired when a wrapper with that name already exists, Success when a new wrapper
	 * gets its shared object, and Fail otherwise.
	 */
	public void sharedObjectGetRemote(RTSPMinaConnection conn, JsonObject data) {
		final String name = data.get("sharedObjectGetRemote").getAsJsonObject().get("name").getAsString();
		SharedObjectWrapper wrap = conn.getSharedObjectWrapper(name);
		if (wrap != null) {
			// already have SO
			conn.sharedObjectStatus(name, "sharedObjectGetRemote", "GetRemote", "Aquired");
		} else {
			IScope scope = conn.getScope();
			// A new wrapper can be built only when the connection has a scope, is connected, and
			// that scope's handler is a MultiThreadedApplicationAdapter; in every other case
			// control falls through to the Fail status.
			if (scope != null && conn.isConnected()) {
				IScopeHandler handler = scope.getHandler();
				if (handler instanceof MultiThreadedApplicationAdapter) {
					try {
						wrap = SharedObjectWrapper.build(conn, (MultiThreadedApplicationAdapter) handler, name);
						// The wrapper is registered on the connection before the lookup below, so
						// it stays registered even when the lookup fails, and a later request for
						// the same name takes the already-have branch.
						conn.addSharedObjectWrapper(wrap);

						final boolean so = wrap.getSharedObject();
						if (so) {
							
							conn.sharedObjectStatus(name, "sharedObjectGetRemote", "GetRemote", "Success");
							return;
						} else {
							log.warn("No SO available");
						}
					} catch (Exception e) {
						log.warn("Exception accessing shared object {} on {}", name, scope, e);
					}
				}
			}
			// if we get here it failed
			conn.sharedObjectStatus(name, "sharedObjectGetRemote", "GetRemote", "Fail");
		}

	}

	/**
	 * Connects an already acquired wrapper; the Success status is sent first and the serialized
	 * shared-object data follows as an onSharedObjectConnect message, so the client sees the
	 * status before the contents.
	 */
	public void sharedObjectConnect(RTSPMinaConnection conn, JsonObject data) {

		log.info("sharedObjectConnect");
		String name = data.getAsJsonObject("sharedObjectConnect").getAsJsonPrimitive("name").getAsString();
		SharedObjectWrapper wrap = conn.getSharedObjectWrapper(name);
		if (wrap != null) {
			if (wrap.connect() != null) {
				conn.sharedObjectStatus(name, "sharedObjectConnect", "Connect", "Success");
				String jsonText = wrap.serializeData();
				log.info("onSharedObjectConnect {}", jsonText);
				conn.writeSOMessage("onSharedObjectConnect", jsonText);
				return;
			} else {
				log.warn("SO connect failed");
			}
		}

		// Reached both when no wrapper with this name was acquired and when connect() returned
		// null.
		conn.sharedObjectStatus(name, "sharedObjectConnect", "Connect", "Fail");
	}

	/**
	 * Only failure is reported: a missing wrapper or a false result from send() produces a Fail
	 * status, while a successful send produces no status message.
	 */
	public void sharedObjectSend(RTSPMinaConnection conn, JsonObject data) {

		JsonObject so = data.getAsJsonObject("sharedObjectSend");
		String name = so.getAsJsonPrimitive("name").getAsString();

		SharedObjectWrapper wrap = conn.getSharedObjectWrapper(name);
		if (wrap == null || !wrap.send(so)) {
			conn.sharedObjectStatus(name, "sharedObjectSend", "Send", "Fail");
		}

	}

	public void sharedObjectSetProperty(RTSPMinaConnection conn, JsonObject data) {

		// Converts the whole JSON object into plain Java maps, so the property value is passed on
		// as a converted Java object rather than as a Gson element; key and name are taken with
		// toString().
		Map<String, Object> joMap = (Map<String, Object>) JSONConverter.get(data);
		Map<String, Object> so = (Map<String, Object>) joMap.get("sharedObjectSetProperty");
		String name = so.get("name").toString();

		SharedObjectWrapper wrap = conn.getSharedObjectWrapper(name);
		if (wrap != null) {
			wrap.setProperty(so.get("key").toString(), so.get("value"));
			conn.sharedObjectStatus(name, "sharedObjectSetProperty", "SetProperty", "Success");
		} else {
			conn.sharedObjectStatus(name, "sharedObjectSetProperty", "SetProperty", "Fail");
		}

	}

	/**
	 * Removes the wrapper from the connection before closing it, so a repeated close for the same
	 * name finds nothing and reports Fail.
	 */
	public void sharedObjectClose(RTSPMinaConnection conn, JsonObject data) {

		JsonObject so = data.getAsJsonObject("sharedObjectClose");
		String name = so.getAsJsonPrimitive("name").getAsString();

		SharedObjectWrapper wrap = conn.removeSharedObjectWrapper(name);
		if (wrap != null) {
			wrap.close();
			conn.sharedObjectStatus(name, "sharedObjectClose", "Close", "Success");
		} else {
			conn.sharedObjectStatus(name, "sharedObjectClose", "Close", "Fail");
		}
	}

	public void setServer(IServer server) {
		this.server = server;
	}

	/**
	 * Setter for status object service.
	 *
	 * @param statusObjectService
	 */
	public void setStatusObjectService(StatusObjectService statusObjectService) {
		this.statusObjectService = statusObjectService;
	}

	/**
	 * Turns the current RTSP session into a Red5 publish. It checks publish security, builds RTP
	 * codecs from the SDP audio and video tracks, and creates or reuses a broadcast stream for
	 * videoId. It then registers the stream with the provider service, starts it (with optional
	 * recording) and sends metadata and codec config events. It throws if publishing is refused or
	 * another provider already owns the name, and the RECORD case in messageReceived catches
	 * either failure.
	 */
	public void setupPublishStream(final RTMPConnection conn, final int videoId, final String videoName) throws Exception  {
		log.debug("Lets setup a broadcast stream {}", videoName);
		String mode = "live";

		// The mode stays "live" unless the connection carries a record.type attribute and the
		// plugin has recording enabled; the attribute value, such as "record" or "append", then
		// selects saving below.
		if (conn.hasAttribute("record.type") && RTSPPlugin.get().isRecordingEnable()) {
			mode = conn.getAttribute("record.type").toString();
			log.info("Received publish type: {}", mode);
		}
		
		final IScope scope = conn.getScope();
		log.info("Setting publish type: {}", mode);
		
        // Get a reference to the security service
        IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(scope, IStreamSecurityService.class);
        if (security != null) {
            Set<IStreamPublishSecurity> handlers = security.getStreamPublishSecurity();
            // Every registered publish-security handler must allow the name and mode; the first
            // refusal aborts the whole setup with an exception.
            for (IStreamPublishSecurity handler : handlers) {
            	log.trace("Security handler check: {}", handler);
                if (!handler.isPublishAllowed(scope, videoName,  mode)) {
                    throw new Exception("Publish disallowed" );
                }
            }
        }

		// Makes this connection the thread-local current connection, so Red5 calls made later on
		// this thread see it.
		Red5.setConnectionLocal(conn);
		IoSession is = ((RTSPMinaConnection)conn).getIoSession();

		final StreamingState streamingState = this.getStreamingState(is);

		ClientSessionAttributes csa = ClientSessionAttributes.get(conn);

		// Only used for the log line below. For example, path "/default", name "live" and stream
		// "cam1" give "/default/live/cam1", and dropping the first nine characters leaves
		// "live/cam1".
		String scopeName = scope.getPath()+"/"+scope.getName()+"/"+ videoName;
		if (scopeName.contains("/default")){
			scopeName = scopeName.substring(9); // Pull out the "default" String
		}
		log.debug("The path of the stream will be {}", scopeName);

		SessionDescription sdp = csa.getSDP();
		
		Map<Integer, RTPCodec> codecMap = new HashMap<Integer,RTPCodec>();
		// The map is handed to the session attributes before it is filled, so entries added below
		// are visible there under each track's payload id.
		csa.setCodecMap(codecMap);

		IEvent audioConfig = null, videoConfig = null;

		SDPTrack audioTrack = sdp.getAudioTrack();

		if (audioTrack != null) {
			// SETUP AUDIO STUFF
			streamingState.hasStreamingAudio = true;
			// The codec is cached on the IoSession, so it is built from the track only once per
			// session and the map entry is added only when it is built here.
			RTPCodec c = (RTPCodec) is.getAttribute("audio.codec");
			if (c == null) {
				c = RTPCodecFactory.getCodec(audioTrack);
				is.setAttribute("audio.codec", c );
				codecMap.put(audioTrack.getPayloadId(), c );
			}
			// The codec's private data for index 0 is kept as the audio config event and is
			// dispatched into the stream once publishing has started.
			audioConfig = c.getPrivateData(0); // Create the config or whatever is the 1st packet is setup
			
			if(log.isDebugEnabled()){
				log.debug("Audio config event: {}", audioConfig);
				Optional<IoBuffer> bb = Optional.ofNullable( ((AudioData) audioConfig).getData());
				if(bb.isPresent()){
					log.debug("Audio config: {}", bb.get().getHexDump());
				} else {
					log.warn("Audio config was absent");
				}
			}
			
		}
		SDPTrack videoTrack = sdp.getVideoTrack();
		if (videoTrack != null) {
			// SETUP VIDEO
			streamingState.hasStreamingVideo = true;
			// Get the class to process RTSP to RTMP
			RTPCodec c = (RTPCodec) is.getAttribute("video.codec");
			if (c == null) {
				c = RTPCodecFactory.getCodec(videoTrack);
				is.setAttribute("video.codec", c );
				codecMap.put(videoTrack.getPayloadId(), c);
			}

			// As with audio, the video config event is dispatched only after startPublishing, so
			// subscribers receive it at the head of the stream.
			videoConfig = c.getPrivateData(0); // Create the config or whatever is the 1st packet is setup
			
			if(log.isDebugEnabled()){
				log.debug("Video config event: {}", videoConfig);
				Optional<IoBuffer> bb = Optional.ofNullable( ((VideoData) videoConfig).getData());
				if(bb.isPresent()){
					log.debug("Video config: {}", bb.get().getHexDump());
				} else {
					log.warn("Video config was absent");
				}
			}
			
		}
		
		// Now treat this just like a publisher.
		
		IBroadcastScope bsScope = getBroadcastScope(scope, videoName);
		// An existing broadcast scope with any provider means the name is already being published,
		// so setup fails and RECORD answers with its stream-exists handling.
		if (bsScope != null && !bsScope.getProviders().isEmpty()) {
	        throw new Exception("Provider already exists");
	    }
		ProStream stream = null;
		IStreamCapableConnection streamConnection = conn;
		if (streamConnection != null) {
			// check the stream so that it exists
			stream = (ProStream) streamConnection.getStreamById(videoId);
			// An existing stream under this id that is not a client broadcast stream ends setup
			// silently, without publishing; when no stream exists, a new broadcast stream is
			// created for the id.
			if (stream != null && !(stream instanceof IClientBroadcastStream)) {
				log.info("We want both false. returning s{} bs{}", (stream != null), (stream instanceof IClientBroadcastStream) );
				return;
			}
			if (stream == null) {
				stream = (ProStream) streamConnection.newBroadcastStream(videoId);
			}
		}


		broadcastStream = (IClientBroadcastStream)stream;
		this.scope = scope;
		log.info( " {} {}" ,streamConnection.getHost(), this.scope.getName());
		// Stores the scope under the veldano.rtsp.broadcaststream attribute of the connection.
		conn.setAttribute("veldano.rtsp.broadcaststream", scope );
		broadcastStream.setPublishedName(videoName);
		broadcastStream.setBroadcastStreamPublishName(videoName);
		((RTSPMinaConnection)conn).setStream(stream);

		IProviderService providerService = (IProviderService) conn.getScope().getContext().getBean("providerService");
		// Registration succeeds only when no stream is registered under the name; in that case
		// this handler listens on the broadcast scope's pipe and the connection registers that
		// scope.
		if (providerService.registerBroadcastStream(conn.getScope(), videoName, stream)) {
			log.info("The stream {}, did register ", videoName);
			IBroadcastScope bs = scope.getBroadcastScope(videoName);
			bs.addPipeConnectionListener(this);
			bs.setClientBroadcastStream(stream);
			// register the broadcast scope with the connection
			BaseConnection baseConnection = (BaseConnection) conn;
			baseConnection.registerBasicScope(bs);
			log.debug("Registering client to Scope {}", bs.getPath());
			
		}

		log.debug("Broadcast mode: {} server recording enabled: {}", mode, RTSPPlugin.get().isRecordingEnable());
		// start listening for publishing and set stream, if necessary
		stream.start();

		// Saving starts after the stream has started: "record" writes a new file and "append"
		// appends to one. A failure here is logged and the live publish still goes on.
		try {
			if ("record".equals(mode)) {
				stream.saveAs(videoName, false);
			} else if ("append".equals(mode)) {
				stream.saveAs(videoName, true);
			}
		} catch (Exception e) {
			log.warn("Exception in save", e);
		}

		// We need to know audio or video.
		StreamCodecInfo codecInfo = (StreamCodecInfo) stream.getCodecInfo();

		// Codec types come from the flags alone, so any audio track is declared AAC and any video
		// track AVC, whatever the SDP says.
		if (streamingState.hasStreamingAudio) {
			codecInfo.setAudioCodec(new AACAudio());
			codecInfo.setHasAudio(true);
		}
		
		if (streamingState.hasStreamingVideo) {
			codecInfo.setVideoCodec(new AVCVideo());
			codecInfo.setHasVideo(true);
		}
		
		stream.startPublishing();

		// When the SDP carries metadata it is encoded as an AMF onMetaData data message with
		// timestamp 0 and sent to both the session's connection and the stream. Type 18 is the
		// RTMP AMF0 data message type.
		Map sdpMeta = sdp.getMetadata();
		if(sdpMeta != null){
			IoBuffer result = IoBuffer.allocate(64);
			result.setAutoExpand(true);
			Output output = new Output(result);
			output.writeString("onMetaData");
			output.writeMap(sdpMeta);
			output.buf().flip();
			
			Notify metaData = new Notify(output.buf());
			metaData.retain();
			metaData.setAction("onMetaData");
			metaData.setHeader(new Header());
			metaData.getHeader().setDataType((byte) 18);
			metaData.getHeader().setStreamId(videoId);
			metaData.setTimestamp(0);

			
			RTMPConnection rtmpConn = (RTMPConnection)csa.getConnection();
			rtmpConn.notifyEvent(metaData);	
			stream.dispatchEvent(metaData);
		}

		// Config dispatch failures are swallowed, and they are logged only when debug logging is
		// on.
		if(audioConfig != null){
			try {
				stream.dispatchEvent(audioConfig);
			} catch (Exception e2) {
				if(log.isDebugEnabled()) log.warn("Exception in audio dispatch", e2);
			}
		}
		if(videoConfig != null){
			try {
				stream.dispatchEvent(videoConfig);
			} catch (Exception e2) {
				if(log.isDebugEnabled()) log.warn("Exception in video dispatch", e2);
			}
		}
		// do this at the very end so all the new keyframes are caught up. 
		csa.getConnection().getMuxAgent().discontinuity();
		
		
	}

	/**
	 * Returns the broadcast-type basic scope registered under the name in the given scope, or null
	 * when there is none or it is not an IBroadcastScope.
	 */
	public IBroadcastScope getBroadcastScope(IScope scope, String name) {
		log.debug("Looking for existing BroadcastScope");
		IBasicScope basicScope = scope.getBasicScope(ScopeType.BROADCAST, name);
		if (basicScope instanceof IBroadcastScope) {
			log.debug("Returning BroadcastScope");
			return (IBroadcastScope) basicScope;
		} 
		log.debug("BroadcastScope was not found");
		return null;
	}


	/**
	 * Handles one parsed RTSP message. It picks a method handler, runs it, and writes its
	 * response, then does the per-method follow-up after the write. That follow-up sets up the
	 * SRTP wrapper for RECORD and PLAY, sends initial RTCP packets for PLAY, and starts the play
	 * thread for non-live PLAY. Interleaved RTP, RTCP and transport-header markers are ignored
	 * here.
	 */
	public void messageReceived(RTMPConnection conn, RTSPMarker marker) {

		// Transport and data packets are not RTSP requests
		if( marker instanceof DataPacket ||
		    marker instanceof RTPPacket ||
			marker instanceof RTPStreamPacket ||
			marker instanceof RTCPPacket ||
			marker instanceof TCPTransportHeader
				){
			return;
		}
		if (conn != null) {
			log.debug("messageReceived conn: {}", conn);
			final RTSPMessage rtspMsg = (RTSPMessage) marker;
			if (rtspMsg != null) {
				final RTSPMessage req = rtspMsg;
				// Only messages with a request line are dispatched; responses from the client are
				// just logged.
				if (req.getRequestLine() instanceof RTSPRequestLine) {
					if (req.getHeaders().containsKey("User-Agent")) {
						log.debug("User Agent {}", req.getHeaders().get("User-Agent"));
						ClientSessionAttributes.get(conn).setUserAgent(req.getHeaders().get("User-Agent").toString());
					}
					RTSPMethod method = req.getRequestLine().getMethod();
					log.debug("Method: {} message body: {}", method, req.getMessageBody());
					
					// Set the next handler based on method.
					Number streamId = null;
					RTSPMessage returnMessage = null; 
					// The rtsp.options attribute gates RECORD and ANNOUNCE by substring match; for
					// example, a value of "OPTIONS, ANNOUNCE" allows ANNOUNCE but makes a RECORD
					// request close the connection.
					Object ro = conn.getAttribute("rtsp.options");
				
					switch (method) {
					case DESCRIBE:
						handler = new DescribeHandler();
						break;
					case SETUP:
						handler = new SetupHandler();
						break;
					case LICENSE:						
						handler = new LicenseHandler();
						break;
					case PLAY:
						handler = new PlayHandler();
						break;
					case PAUSE:
						handler = new PauseHandler();
						break;
					case TEARDOWN:
						handler = new TeardownHandler();
						break;
					case OPTIONS:
						handler = new OptionHandler(server);
						break;
					case REDIRECT:
						handler = new RedirectHandler();
						break;
					case RECORD:
						// Recording requires the options attribute to list RECORD
						if(ro == null || ro.toString().indexOf("RECORD") < 0 ){
							conn.close();
							return;
						}
						// A fresh stream id is reserved and set on the connection before
						// publishing, so setupPublishStream and the RecordHandler use the same id.
						streamId = conn.reserveStreamId().intValue();
						conn.setStreamId(streamId);
						
						// Here we are going to try to parse the streamType.
						
						if(req.getHeaders().containsKey("Type")){
							// The request's Type header, trimmed, becomes record.type; without it
							// the publish is live. setupPublishStream honours this value only when
							// recording is enabled.
							conn.setAttribute("record.type", req.getHeaders().get("Type").toString().trim());
						} else {
							conn.setAttribute("record.type", "live");
						}
						
						// Setup the stream
						String videoName = req.getRequestLine().getRequestURI().getStreamName();
						boolean streamExists = false; 
						try {	
							setupPublishStream(conn, streamId.intValue(), videoName);
						}
						catch(Exception e){
							log.debug("", e);
							// Any setup exception, such as refused publish security or an existing
							// provider, is treated as the stream already existing, which makes the
							// handler's response get written and the connection closed.
							streamExists = true;
						}
						
						handler = new RecordHandler(streamId.intValue(), streamExists);
						
						break;
					case SET_PARAMETER:
						handler = new SetParameterHandler();
						break;
					case GET_PARAMETER:
						handler = new GetParamaterHandler();
						break;
					case ANNOUNCE:
						// ANNOUNCE without ANNOUNCE in the options gets a 400 Bad Request response
						// and no handler runs.
						if( ro == null || ro.toString().indexOf("ANNOUNCE") < 0){
							RTSPMessage n = new RTSPMessage(RTSPMessage.MessageType.RESPONSE);
							RTSPStatusLine statusLine = new RTSPStatusLine(RTSPVersion.version, RTSPStatusCodes.BAD_REQUEST,
									RTSPStatusCodes.getStatusCodes().get(RTSPStatusCodes.BAD_REQUEST));
							n.setStatusLine(statusLine);
							((RTSPMinaConnection)conn).write( n, true);
							return;
						}
						handler = new AnnounceHandler();
						break;
					default:
					}
					
					// DO Actual work
					returnMessage = handler.handle(server, conn, req);
					// For a RECORD whose stream already exists, the response is written with false
					// and the connection is closed before any SRTP setup.
					if (handler instanceof RecordHandler) {
						if (((RecordHandler) handler).isStreamExists()) {
							((RTSPMinaConnection)conn).write(returnMessage, false);
							conn.close();
							return;
						}
					}

					((RTSPMinaConnection)conn).write(returnMessage, true);

					if(handler instanceof RecordHandler){
						((RTSPMinaConnection)conn).setSRTPSessionWrapper();
					}
					
					if( handler instanceof PlayHandler ){
						((RTSPMinaConnection)conn).setSRTPSessionWrapper();
						((PlayHandler)handler).writeInitialRTCPPackets((RTSPMinaConnection)conn);
						
						if(!((PlayHandler)handler).isLive()){
							((PlayHandler)handler).getPlayThread().start();
						}
					}
					
				} else {
					log.debug("request?  {}", req.toString());
				}
			}
		}
	}

	/** {@inheritDoc} */
	public void messageReceived(RTMPConnection conn, org.red5.server.net.rtmp.message.Packet packet) {
		log.trace("Message received: {}", packet);
		if( packet.getMessage() instanceof Invoke){
			Invoke invoke = (Invoke) packet.getMessage();
			IServiceCall call = invoke.getCall();
			String action = call.getServiceMethodName();
			StreamAction sa = StreamAction.getEnum(action);
			log.debug("Invoke call: {} action: {}", call, action);
			// Stream-related actions are invoked on the scope's IStreamService, with StreamService
			// as the fallback class; every other action goes through the scope handler's
			// serviceCall check before invocation.
			switch (sa) {
				case CREATE_STREAM:
				case PUBLISH:
				case INIT_STREAM:
				case CLOSE_STREAM:
				case RELEASE_STREAM:
				case DELETE_STREAM:
				case PLAY:
				case PLAY2:
				case SEEK:
				case PAUSE:
				case PAUSE_RAW:
				case RECEIVE_VIDEO:
				case RECEIVE_AUDIO:
					IStreamService service = (IStreamService) ScopeUtils.getScopeService(conn.getScope(), IStreamService.class, StreamService.class);
					try {
						log.debug("Invoking {} from {} with service: {}", call, conn, service);
						if (invokeCall(conn, call, service)) {
							if (call instanceof IPendingServiceCall) {
								IPendingServiceCall pendingCall = (IPendingServiceCall) call;
								log.debug("Stream Action {}", action );
								switch (sa) {
									// The result of a successful createStream call is stored as
									// the connection's streamId attribute.
									case CREATE_STREAM:
										Object r = pendingCall.getResult();
										log.debug("result {}", r);
										conn.setAttribute("streamId",  r );
										break;
									default:
										break;
								}
							}
						}
					} catch (Throwable t) {
						// Errors are logged and not rethrown, so a failing stream action does not
						// end packet processing.
						log.error("Error while invoking {} on stream service. {}", action, t);
					}
					break;
				default:
					invokeCall(conn, call);
					break;
			}
		}
	}

	/**
	 * Invokes a method on the client connection, if there is one.
	 */
	public void invoke(RTMPConnection conn, String method, Object[] params) {
		log.trace("invoke method: {} params {} ",  method,  params);
		if (conn != null)
			conn.invoke(method, params);
	}

	/**
	 * Invokes a method on the client connection, if there is one, with a callback for the result.
	 */
	public void invoke(RTMPConnection conn, String method, Object[] params, IPendingServiceCallback callback) {
		log.trace("invoke method: {} params {} callback {}",  method,  params,  callback);
		if (conn != null)
			conn.invoke(method, params, callback);
	}


	/**
	 * Invokes the call on the given service through the scope's service invoker.
	 * 
	 * @param conn
	 * @param call
	 * @param service
	 * @return
	 */
	protected boolean invokeCall(RTMPConnection conn, IServiceCall call, Object service) {
		// Resolves the service invoker from the connection's scope context and returns its result,
		// which tells whether the call was invoked on the given service.
		IScope scope = conn.getScope();
		IContext context = scope.getContext();
		log.debug("Scope: {} Context: {}", scope, context);
		log.debug("Service: {}", service);
		return context.getServiceInvoker().invoke(call, service);
	}

	/**
	 * Invokes the call on the connection's scope, unless the scope handler rejects it.
	 * 
	 * @param conn
	 * @param call
	 */
	protected void invokeCall(RTMPConnection conn, IServiceCall call) {
		// When the scope has a handler, a false result from serviceCall stops the call; otherwise
		// the call is invoked with the scope itself as the target service.
		IScope scope = conn.getScope();
		if (scope.hasHandler()) {
			IScopeHandler handler = scope.getHandler();
			log.debug("Scope: {} handler: {}", scope, handler);
			if (!handler.serviceCall(conn, call)) {
				// serviceCall returned false don't invoke the call
				return;
			}
		}
		IContext context = scope.getContext();
		log.debug("Context: {}", context);
		context.getServiceInvoker().invoke(call, scope);
	}
	
	
	/**
	 * Returns and, if not existing, creates StreamingState associated with the session.
	 * @param is the IoSession associated with this connection.
	 * @return StreamingState object
	 */
	public StreamingState getStreamingState(IoSession is) {
		// Creates the StreamingState on first use and stores it on the IoSession, so later calls
		// for the same session return the same object.
		if (!is.containsAttribute("streamingState")) {
			is.setAttribute("streamingState", new StreamingState());
		}
		StreamingState ss = (StreamingState) is.getAttribute("streamingState");
		return ss;
	}
	
    /**
     * Closes the TCP transport handler stored under the session's "TCP" attribute, if any, and
     * then stops the broadcast stream. The field is cleared, so a second call does nothing to the
     * stream.
     */
    public void closeStreams(RTSPMinaConnection conn) {
		log.debug("Close streams {}", conn);
		TCPTransportHandler transportHandler = (TCPTransportHandler)conn.getIoSession().getAttribute("TCP");
		if(transportHandler != null){
			transportHandler.close();
		}

		String videoName = "";
		
		if(broadcastStream != null){
			log.debug("Stop ProStream");
			broadcastStream.stop();
			broadcastStream = null;
			log.debug("Closed broadcast stream {}", videoName);
		}
		log.debug("Close streams completed {} {}", conn, videoName);

    }
	


	/**
	 * Pipe connection events are currently ignored.
	 * @param event 
	 */
	public void onPipeConnectionEvent(PipeConnectionEvent event) {
		// No event type is acted on; every event falls to the default branch.
		switch (event.getType()) {
		default:
			break;
		}		
	}

	public void onException() {
	}

	/**
	 * Unpacks a BMInvoke. Its first parameter's value is a JSON string, and anything from the last
	 * ';' onward is cut off before parsing; for example, {"sharedObjectSend":{"name":"chat"}};
	 * parses as the object without the trailing semicolon. The method name then selects the
	 * shared-object operation, and unknown names are ignored.
	 */
	public void onSharedObject(RTSPMinaConnection conn, BMExternalisable so) {
		JsonParser parser = new JsonParser();
		log.debug("onSharedObject: {}", so);
		if (so instanceof BMInvoke) {
			BMInvoke invoke = (BMInvoke) so;
			String command = invoke.getMethodName();
			String json = invoke.getParams()[0].getValue().toString();
			int idx = json.lastIndexOf(";");
			if (idx>-1) {
				json = json.substring(0,idx);
			}
			switch (command) {
			case "sharedObjectGetRemote":
				sharedObjectGetRemote(conn, parser.parse(json).getAsJsonObject());
				break;
			case "sharedObjectConnect":
				sharedObjectConnect(conn, parser.parse(json).getAsJsonObject());
				break;
			case "sharedObjectSend":
				sharedObjectSend(conn, parser.parse(json).getAsJsonObject());
				break;
			case "sharedObjectSetProperty":
				sharedObjectSetProperty(conn, parser.parse(json).getAsJsonObject());
				break;
			case "sharedObjectClose":
				sharedObjectClose(conn, parser.parse(json).getAsJsonObject());
				break;
			}
		}
	}

	/**
	 * Maintains state for the streaming client connection.
	 * Kept in the I/O session so its lifetime matches the connection.
	 */
	public static class StreamingState {

		/**
		 * Set by setupPublishStream from the SDP tracks and read there to choose the codec types
		 * declared on the stream.
		 */
		public boolean hasStreamingAudio, hasStreamingVideo;
		public int delta;
	}

}
