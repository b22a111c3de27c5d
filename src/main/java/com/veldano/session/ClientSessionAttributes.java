package com.veldano.session;

import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.RTSPMinaConnection;
import com.veldano.rtsp.Transport;
import com.veldano.rtsp.handlers.MobileLiveWrapper;
import com.veldano.rtsp.rtcp.RTCPPacket;
import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;
import com.veldano.rtsp.srtp.SRTPKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.stream.PlaylistSubscriberStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-client RTSP session state, stored as an attribute on the connection and its io session.
 */
public class ClientSessionAttributes {

    private static final Logger log = LoggerFactory.getLogger(ClientSessionAttributes.class);

    /**
     * One key is used for both the connection attribute and the io session attribute, which keeps
     * the two lookups pointing at the same instance.
     */
    public static final String ATTRIBUTE_NAME = "veldano.rtsp.session";

    private String targetStream;

    private long audioSsrc;

    private long videoSsrc;
    
    // stream
    private PlaylistSubscriberStream playlistSubscriberStream;

    private SessionDescription sdp;
    
    private SRTPKeys keyInfo;
    
    /**
     * Remains UNKNOWN until setTransport is called.
     */
    private Transport transport = Transport.UNKNOWN;
    
    private List<Integer> rtpServerPorts;
    
    private List<NioDatagramConnector> connectors;
    
    private List<NioDatagramAcceptor> acceptors;
    
    private RTSPMinaConnection connection;
    
    private String recordStreamName;
    
    /**
     * Only set for live playback; unsubscribe uses it to detach this connection and then clears
     * it.
     */
    private IBroadcastScope liveSubscriberScope;
    
    private RTCPPacket audioSenderReportPacket;
    
    private RTCPPacket videoSenderReportPacket;
    
    private Object[] params;

    /**
     * A non-null default, so the user agent checks work before any agent is recorded.
     */
    private String userAgent = "unknown";
    
    /**
     * Held as given, not copied, so later changes to the caller's map are visible here.
     */
    private Map<Integer, RTPCodec> codecMap;

    private MultiThreadedApplicationAdapter appAdapter;
    
    /**
     * Kept only so unsubscribe can pass it to the adapter's subscriber close.
     */
    private MobileLiveWrapper livePlayEngineWrapper;
    
    private long rtspDescribeTime;

    /**
     * Returns the stored packet itself, not a copy; not thread safe.
     * @return Audio Packet
     */
    public RTCPPacket getRtcpPacketAudio() {
        // Callers get the stored instance, so changes they make are seen by later readers.
        return this.audioSenderReportPacket;
    }

    /**
     * Safe in that it returns a copy.
     * @return Video Packet
     */
    public RTCPPacket getRtcpPacketVideo() {
        // A new packet is built on each call, so callers can modify the result without touching
        // the stored sender report.
        return new RTCPPacket(this.videoSenderReportPacket);
    }

    /**
     *  gets attribute from session
     * 
     * @param session  io session
     * @return  client session attributes, or null if not set
     */
    public static ClientSessionAttributes get(IoSession session) {
        // Unlike the connection variant, this lookup never creates an instance; callers must
        // handle null.
        if (session.containsAttribute(ClientSessionAttributes.ATTRIBUTE_NAME)) {
            return (ClientSessionAttributes) session.getAttribute(ClientSessionAttributes.ATTRIBUTE_NAME);
        }
        return null;
    }
    
    public static void set(ClientSessionAttributes attributes, IoSession session) {
        session.setAttribute(ClientSessionAttributes.ATTRIBUTE_NAME, attributes);
    }
    
    /**
     * gets attribute from connection, creating and storing a new one if absent
     * 
     * @param connection connection
     * @return client session attributes
     */
    public static ClientSessionAttributes get(IConnection connection) {
        if (connection.hasAttribute(ClientSessionAttributes.ATTRIBUTE_NAME)) {
            ClientSessionAttributes casp = ((ClientSessionAttributes) connection.getAttribute(ClientSessionAttributes.ATTRIBUTE_NAME));
            // if null set a blank
            if (casp == null) {
                // The new instance is stored on both the connection and its io session, so
                // get(IoSession) finds this same object.
                casp = new ClientSessionAttributes(connection instanceof RTSPMinaConnection ? (RTSPMinaConnection) connection : null);
                // set it back
                connection.setAttribute(ClientSessionAttributes.ATTRIBUTE_NAME, casp);
                // set on ioSession
                if (connection instanceof RTSPMinaConnection) {
                    ((RTSPMinaConnection) connection).getIoSession().setAttribute(ATTRIBUTE_NAME, casp);
                }
            }
            return casp;
        } else {
            ClientSessionAttributes casp = new ClientSessionAttributes(connection instanceof RTSPMinaConnection ? (RTSPMinaConnection) connection : null);
            // set it back
            connection.setAttribute(ClientSessionAttributes.ATTRIBUTE_NAME, casp);
            // set on ioSession
            if (connection instanceof RTSPMinaConnection) {
                ((RTSPMinaConnection) connection).getIoSession().setAttribute(ATTRIBUTE_NAME, casp);
            }
            return casp;
        }
    }

    /**
     * Creates a ClientSessionAttributes.
     * 
     * @param connection
     */
    public ClientSessionAttributes(RTSPMinaConnection connection) {
        // The lists start empty so the add methods need no null check. Their getters hand out
        // these same lists, so callers' changes show up here.
        rtpServerPorts = new ArrayList<Integer>();
        connectors = new ArrayList<NioDatagramConnector>();
        acceptors = new ArrayList<NioDatagramAcceptor>();
        this.connection = connection;
    }
    
    /**
     * Returns a list of acceptors.
     * 
     * @return
     */
    public List<NioDatagramAcceptor> getAcceptors() {
        return acceptors;
    }

    /**
     * Returns the sdp
     * 
     * @return
     */
    public SessionDescription getSDP() {
        return sdp;
    }
    
    /**
     * Sets the sdp
     * 
     * @param sdp
     */
    public void setSDP(SessionDescription sdp) {
    	this.sdp = sdp;
    }

    public void setKeyInfo(SRTPKeys keyInfo) {
        this.keyInfo = keyInfo;
    }
    
    public SRTPKeys getKeyInfo() {
        return keyInfo;
    }
    
    /**
     * Sets the transport type
     * 
     * @param transport
     */
    public void setTransport(Transport transport) {
    	this.transport = transport;
    }
    
    /**
     * Returns the transport type
     * 
     * @return
     */
    public Transport getTransport() {
    	return this.transport;
    }

	/**
	 * Adds RTP server port
	 * 
	 * @param serverPort
	 */
	public void addRTPServerPort(Integer serverPort) {
		rtpServerPorts.add(serverPort);
	}
	
	/**
	 * Returns the server ports where we're receiving media
	 * @return List Integer
	 */
	public List<Integer> getRTPServerPorts() {
		return rtpServerPorts;
	}
	
	/**
	 * Adds a connector to the list
	 * 
	 * @param connector
	 */
	public void addConnector(NioDatagramConnector connector) {
		connectors.add(connector);
	}

	/**
	 * Returns list of connectors
	 * 
	 * @return
	 */
	public List<NioDatagramConnector> getConnectors() {
		return connectors;
	}
	
	/**
	 * Adds an acceptor to the list
	 * 
	 * @param acceptor
	 */
	public void addAcceptor(NioDatagramAcceptor acceptor) {
		acceptors.add(acceptor);
	}
	
	/**
	 * Returns the connection
	 * 
	 * @return
	 */
	public RTSPMinaConnection getConnection() {
		return connection;
	}
	
	public void setRecordStreamName(String recordedStreamName) {
		this.recordStreamName = recordedStreamName;
	}

	public String getRecordStreamName() {
		return recordStreamName;
	}
	
	public void setTargetStream(String targetStream) {
		this.targetStream = targetStream;
	}

	/**
	 * Returns the stream name targeted for this SETUP
	 */
	public String getTargetStream() {
		return targetStream;
	}

	/**
	 * 
	 * @return audioSsrc
	 */
	public long getAudioSsrc() {
		return audioSsrc;
	}
	
	/**
	 * Helper method for storing ssrc values (used in the RTCP generation)
	 * 
	 * @param ssrc
	 */
	public void setAudioSsrc(long ssrc) {
		audioSsrc = ssrc;
	}

	public void setVideoSsrc(long ssrc) {
		videoSsrc = ssrc;
	}
	
	/**
	 * 
	 * @return videoSsrc
	 */
	public long getVideoSsrc() {
		return videoSsrc;
	}
	
	/**
	 * @return playListSubscriberStream
	 */
	public PlaylistSubscriberStream getPlaylistSubscriberStream() {
		return playlistSubscriberStream;
	}
	
	/**
	 * @param playListSubscriberStream
	 */
	public void setPlaylistSubscriberStream(PlaylistSubscriberStream playListSubscriberStream) {
		this.playlistSubscriberStream = playListSubscriberStream;
	}
	
	/**
	 * Sets live subscriber scope
	 * 
	 * @param scope broadcast scope
	 */
	public void setLiveSubscriberScope(IBroadcastScope scope) {
		this.liveSubscriberScope = scope;
	}
	
	
	/**
	 * Tear down any subscriber scopes or play engines
	 */
	public void unsubscribe() {
		//set the local connection for every call to unsubscribe since we're not calling this from the scope
		IConnection currentConnection = Red5.getConnectionLocal();
		// Swaps this client's connection into the thread-local so the scope and adapter calls
		// below run against it rather than whatever the calling thread holds; the previous value
		// is put back at the end.
		Red5.setConnectionLocal(connection);
		if (liveSubscriberScope != null) {
			liveSubscriberScope.unsubscribe(connection);
			// Clearing the scope makes a repeated unsubscribe skip the live teardown, so the
			// unsubscribe and close are not issued twice.
			liveSubscriberScope = null;
			// The adapter close only runs when a live scope was set, and needs both the adapter
			// and the wrapper; its exceptions are logged so the playlist stream below is still
			// stopped.
			if(appAdapter != null && livePlayEngineWrapper != null){
				try {
					appAdapter.streamSubscriberClose(livePlayEngineWrapper);
				} catch (Exception e) {
					log.warn("Exception", e);
				}
			}
		}
		if (playlistSubscriberStream != null) {
			playlistSubscriberStream.stop();
			// Cleared after stopping so a later unsubscribe does not stop the same stream again.
			playlistSubscriberStream = null;
		}
		//put the local connection back to the original
		Red5.setConnectionLocal(currentConnection);
	}

	public void setAudioSenderReportPacket(RTCPPacket rtcpPacket) {
		audioSenderReportPacket = rtcpPacket;
	}
	
	public void setVideoSenderReportPAcket(RTCPPacket rtcpPacket) {
		videoSenderReportPacket = rtcpPacket;
	}
	
	/**
	 * Writes the same field as setParams; whichever is called last wins.
	 */
	public void setConParams(Object[] params) {
		this.params = params;
	}
	
	/**
	 * Returns arguments specified from url
	 * @return params
	 */
	public Object[] getParams() {
		return params;
	}
	
	/**
	 * 
	 * @param params arguments to store
	 */
	public void setParams(Object[] params) {
		this.params = params;
	}
	
	/**
	 * Whether the user agent is an LAVF or libvlc client.
	 * 
	 * 
	 * @return boolean is avf
	 */
	public boolean isLAVF() {
		// Case-insensitive substring match, so "Lavf58" and "LibVLC/3" both count. The user agent
		// starts as "unknown", but setting it to null would make this throw.
		return (this.userAgent.toLowerCase().contains("lavf") || this.userAgent.toLowerCase().contains("libvlc"));
	}
	
	/**
	 * Whether the user agent is the Red5 Pro server.
	 * 
	 * @return boolean is pro
	 */
	public boolean isPro() {
		// Exact, case-sensitive match on the whole string; a user agent with a version suffix does
		// not count.
		return this.userAgent.equals("Red5-Pro");
	}

	/**
	 * 
	 * @param userAgent string to store
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * 
	 *@return userAgent string
	 */
	public String getUserAgent() {
		return this.userAgent;
	}

	public boolean hasAudio() {
		// Before an SDP is set, the session reports neither audio nor video.
		if (sdp == null)
			return false;
		return sdp.hasAudio();
	}

	public boolean hasVideo() {
		if (sdp == null)
			return false;
		return sdp.hasVideo();
	}
	
	/**
	 * Sets the codec mapping for this RTPsession.
	 * 
	 * @param codecMap Map of codecs
	 */
	public void setCodecMap(Map<Integer, RTPCodec> codecMap) {
		this.codecMap = codecMap;
	}
	
	/**
	 * Returns the codec mapping for this RTPSession.
	 * 
	 * @see #setCodecMap(Map)
	 * @return Map of codecs
	 */
	public Map<Integer, RTPCodec> getCodecMap() {
		return this.codecMap;
	}
	
	public void setAppAdapter(MultiThreadedApplicationAdapter appAdapter) {
		this.appAdapter = appAdapter;
	}
	
	/**
	 * @return appAdapter
	 */
	public MultiThreadedApplicationAdapter getAppAdapter() {
		return appAdapter;
	}
	
	/**
	 * Store a reference to the livePlayEngineWrapper for releasing in unsubscribe
	 * @param livePlayEngineWrapper
	 */
	public void setLivePlayEngineWrapper(MobileLiveWrapper livePlayEngineWrapper) {
		this.livePlayEngineWrapper = livePlayEngineWrapper;
	}
	
	/**
	 * 
	 * @return livePlayEngineWrapper
	 */
	public MobileLiveWrapper getLivePLayEngineWrapper() {
		return livePlayEngineWrapper;
	}
	
	/**
	 * Sets rtsp describe time
	 * 
	 * @param time
	 */
	public void setRTSPDescribeTime(long time) {
		this.rtspDescribeTime = time;
	}

	/**
	 * Returns the rtspDescribe time
	 * 
	 * @return
	 */
	public long getRtspDescibeTime() {
		return rtspDescribeTime;
	}
	
}
