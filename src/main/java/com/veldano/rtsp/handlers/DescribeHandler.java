package com.veldano.rtsp.handlers;

import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.sdp.model.OriginField;
import com.veldano.rtsp.RTSPFeatures;
import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.header.RTSPEntityHeader;
import com.veldano.rtsp.header.RTSPRequestHeader;
import com.veldano.rtsp.header.RTSPResponseHeader;
import com.veldano.rtsp.request.RTSPRequestURI;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.rtsp.util.RTSPIO;
import com.veldano.session.ClientSessionAttributes;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.red5.server.api.IServer;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.api.stream.IStreamFilenameGenerator.GenerationType;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.stream.DefaultStreamFilenameGenerator;
import org.red5.server.util.ScopeUtils;
import org.springframework.core.io.Resource;

/**
 * Handles DESCRIBE by building SDP for a live stream or a VOD file. Replies 200 with the SDP, 404
 * when none is built, or keeps the 551 set for an unsupported Require header.
 */
public class DescribeHandler extends RTSPMethodHandler {
	

	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {

		RTSPMessage message = new RTSPMessage(null);
		handleGeneralHeaders(request, message);
		handleRequestHeaders(request, message);
		handleDescribe(server, connection, request, message);


		return message;
	}
	
	
	
	private void handleDescribe(IServer server, RTMPConnection connection, RTSPMessage request, RTSPMessage response) {
		
		if (!connection.isConnected()) {
			
		}else {
			
			// attempt to grab our session attributes
			ClientSessionAttributes attributes = ClientSessionAttributes.get(connection);
			RTSPRequestURI requestUri = request.getRequestLine().getRequestURI();
			

			String path = requestUri.getPath();
			String targetStreamName = requestUri.getStreamName();

			// The target stream is recorded before any lookup, so it is kept even when the reply
			// is 404.
			attributes.setTargetStream(targetStreamName);

			// remove leading slash, if any
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			// remove trailing slash, if any
			if (path.endsWith("/")) {
				path = path.substring(0,path.length()-1);
			}
			// For example, path "/live/" and stream "cam1" give "live/cam1". The value is only
			// logged.
			String resourcePath = String.format("%s/%s", path, targetStreamName);
			
			if (log.isDebugEnabled()) {
				
				log.debug("Describe {}", resourcePath);
				log.debug("Generate SDP in scope: {}", connection.getScope().getContextPath());
			}

			SessionDescription description = null;
			
			
			// A name without a dot is looked up as a live stream. Any dot, as in "clip.mp4", makes
			// it a VOD file name.
			if (targetStreamName.indexOf(".") < 0) {
				log.debug("Playing live stream if present");
				
				description = RTSPIO.createSDP(connection.getScope(), targetStreamName);
			} else if (!isRelativeName(targetStreamName)) {
				// An absolute name, or one that climbs out with "..", leaves description null, so
				// the reply is 404.
				log.debug("VOD file name does not resolve below the stream directory: {}", targetStreamName);
			} else {
				log.debug("Playing VOD file if present");


				IScope scope = connection.getScope();
				IStreamFilenameGenerator generator = (IStreamFilenameGenerator) ScopeUtils.getScopeService(scope, IStreamFilenameGenerator.class, DefaultStreamFilenameGenerator.class);
				String filename = generator.generateFilename(scope, targetStreamName, GenerationType.PLAYBACK);
				// A relative filename is resolved through the scope's context. An absolute one is
				// loaded with a "file:" prefix.
				Resource theResource = null;
				// Check if we need to use "file:" prefix
				if (!generator.resolvesToAbsolutePath()) {
					theResource = scope.getContext().getResource(filename);
				} else {
					theResource = scope.getResource("file:" + filename);
				}
				log.debug("theResource {}", theResource);

				
				description = RTSPIO.createSDP(scope, theResource);
			}//end if
			
			
			// adding crypto for connection
			if (description != null) {
				// The key management header is added as crypto only when an SDP was built.
				if (request.getHeaders().containsKey(RTSPRequestHeader.KEYMGMT.toString())) {
					description.addCrypto( (String) request.getHeaders().get( RTSPRequestHeader.KEYMGMT.toString() ) );
				}//end if
			}//end if
			
			StringBuffer sdpBuffer = new StringBuffer();
			
			if (description != null) {
				
				// An SDP without an origin gets one built from the stream name, the session id,
				// version 1 and the request host.
				if (description.getOrigin() == null) {
					
					String host = request.getRequestLine().getRequestURI().getHost();
					
					description.setOrigin(new OriginField(targetStreamName, connection.getSessionId(), 1L, host));
				}//end if
				
				sdpBuffer.append(description.toString());
				
				attributes.setSDP(description);
				
				
				// The describe time, SDP and URI are stored only on success. A 404 leaves any
				// earlier values in place.
				attributes.setRTSPDescribeTime(System.currentTimeMillis());
				
				// store the description and request uri on the connection
				connection.setAttribute("sdp", description);

				connection.setAttribute("uri", requestUri);
				
			}//end if
			

			// A 551 set by handleRequestHeaders wins over both 404 and 200.
			if (response.getHeaders().containsKey(RTSPResponseHeader.UNSUPPORTED.toString())) {
				// keep the status set while handling the request headers
			} else if (description == null) {
				response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "404", RTSPStatusCodes.getStatusCodes().get("404")));
			} else {
				response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "200", RTSPStatusCodes.getStatusCodes().get("200")));
			}
			


			// Uses the raw URI path, not the trimmed one, so any leading or trailing slash stays
			// in the URL.
			String contentBase = String.format("rtsp://%s:%s/%s/%s", 
					request.getRequestLine().getRequestURI().getHost(),
					request.getRequestLine().getRequestURI().getPort(),
					request.getRequestLine().getRequestURI().getPath(),
					request.getRequestLine().getRequestURI().getStreamName());

			log.debug("Content base: {}", contentBase);
			
			response.addHeader(RTSPEntityHeader.CONTENT_BASE.toString(), contentBase);
			response.addHeader(RTSPEntityHeader.CONTENT_TYPE.toString(), "application/sdp");
			// The body and headers are sent even for 404 and 551. Content-Length is then 0.
			response.addHeader(RTSPEntityHeader.CONTENT_LENGTH.toString(), sdpBuffer.toString().length());
			response.setMessageBody(sdpBuffer.toString());
		}//end if
		

	}
	

	/**
	 * True only when the normalized name is neither absolute, nor rooted, nor starts with "..".
	 * For example, "a/../b.mp4" passes as "b.mp4" and "../x.mp4" fails. An unparsable name also
	 * fails.
	 */
	private static boolean isRelativeName(String name) {
		try {
			Path normalized = Paths.get(name).normalize();
			return !normalized.isAbsolute() && normalized.getRoot() == null && !normalized.startsWith("..");
		} catch (InvalidPathException e) {
			return false;
		}
	}


	@Override
	protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {
		Map<String, Object> headers = request.getHeaders();
		String headerKey = RTSPRequestHeader.REQUIRE.toString();

		// A Require value must be a known feature. If it is not, the reply gets 551 and echoes the
		// value in Unsupported. If it is, the reply gets 200 and echoes it in Public. Without
		// Require the status is left unset.
		if (headers.containsKey(headerKey)) {
			String headerValue = (String) headers.get(headerKey);
			if (headerValue != null) {
				if (headerValue != null) {
					if (!RTSPFeatures.contains(headerValue)) {

						String message551 = RTSPStatusCodes.getStatusCodes().get("551");
						response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "551", message551));

						response.addHeader(RTSPResponseHeader.UNSUPPORTED.toString(), headerValue);
					} else {

						String message200 = RTSPStatusCodes.getStatusCodes().get("200");
						response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "200", message200));

						response.addHeader(RTSPResponseHeader.PUBLIC.toString(), headerValue);
					}
				}
			}
		}
	}

}// END class DescribeHandler
