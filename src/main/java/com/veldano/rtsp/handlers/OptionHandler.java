/*
 * Answers an RTSP OPTIONS request and, for a connection not yet connected, ties it to a Red5 scope
 * resolved from the request URI. handle copies the general and request headers into the response
 * and stores any Conn-Params header in the client session attributes. It then connects through
 * connectToScope, checks the Require header, and picks the Public method list from the stream name
 * and whether a live broadcast already feeds that stream. The chosen list is also saved on the
 * connection under rtsp.options. Scope failures answer 400 from handle, with connectToScope
 * writing its own 403 in some cases; an unsupported Require gets 551.
 */
package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPFeatures;
import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPMinaConnection;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.header.RTSPRequestHeader;
import com.veldano.rtsp.header.RTSPResponseHeader;
import com.veldano.rtsp.request.RTSPRequestURI;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.session.ClientSessionAttributes;

import java.util.HashMap;
import java.util.Map;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IContext;
import org.red5.server.api.IServer;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.exception.ScopeNotFoundException;
import org.red5.server.exception.ScopeShuttingDownException;
import org.red5.server.net.rtmp.RTMPConnection;
import org.slf4j.Logger;

public class OptionHandler extends RTSPMethodHandler {

    private static Logger log = Red5LoggerFactory.getLogger(OptionHandler.class, "plugins");

    private IServer server;

    /**
     * Defaults to false, so connectToScope refuses a scope of depth 0 with 403.
     */
    private boolean allowRootScope;


    public OptionHandler(IServer server) {
        this.server = server;
    }

    @Override
    public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage message) {

        RTSPMessage resp = new RTSPMessage(null);

        handleGeneralHeaders(message, resp);

        handleRequestHeaders(message, resp);

        // Parsed before the scope connect below; for example, Conn-Params "a=1;b=2" is stored as
        // the array {"a=1","b=2"}.
        if (message.getHeaders().containsKey("Conn-Params")) {

            String strParams = message.getHeaders().get("Conn-Params").toString();

            log.info(strParams);

            Object[] objParams = parseConnParams(strParams);

            ClientSessionAttributes client_session_attributes = ClientSessionAttributes.get(connection);

            client_session_attributes.setConParams(objParams);
        }

        // Scope setup runs only while the connection does not report itself connected; once it
        // does, later requests skip this block.
        if (!connection.isConnected()) {
            log.info("Here comes a newly connecting device");

            if (!connectToScope(connection, message)) {
                log.error("Connect to scope failed");

                String status = RTSPStatusCodes.getStatusCodes().get(RTSPStatusCodes.BAD_REQUEST);
                resp.setStatusLine(new RTSPStatusLine(RTSPVersion.version, RTSPStatusCodes.BAD_REQUEST, status));

                return resp;
            }


            log.debug("Connected to scope: {}", connection.getScope());
        }


        // The whole Require value is checked against RTSPFeatures; on a mismatch the reply is 551,
        // and the value is echoed in Unsupported.
        String require = (String) message.getHeaders().get(RTSPRequestHeader.REQUIRE.toString());

        if (require != null && !RTSPFeatures.contains(require)) {

            String status = RTSPStatusCodes.getStatusCodes().get("551");
            resp.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "551", status));
            resp.addHeader(RTSPResponseHeader.UNSUPPORTED.toString(), require);
            return resp;

        }

        // With no stream name, ANNOUNCE is offered but not RECORD.
        if (message.getRequestLine().getRequestURI().getStreamName() == null || message.getRequestLine().getRequestURI().getStreamName().isEmpty()) {

            resp.addHeader(RTSPResponseHeader.PUBLIC.toString(), "OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, ANNOUNCE");
            connection.setAttribute("rtsp.options", "OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, ANNOUNCE");
            log.debug("Nameless Stream. Options limited.");

        } else {

            IBroadcastScope bc = connection.getScope().getBroadcastScope(message.getRequestLine().getRequestURI().getStreamName());
            // Each link of the chain is null-checked. Only a broadcast whose publishing connection
            // is still connected drops ANNOUNCE and RECORD, leaving play-side methods; otherwise
            // the client is offered publishing as well.
            if (bc != null && bc.getClientBroadcastStream() != null && bc.getClientBroadcastStream().getConnection() != null && bc.getClientBroadcastStream().getConnection().isConnected()) {

                resp.addHeader(RTSPResponseHeader.PUBLIC.toString(), "OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY");
                connection.setAttribute("rtsp.options", "OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY");
                log.debug("Broadcast connection active. Play option allowed.");
            } else {

                resp.addHeader(RTSPResponseHeader.PUBLIC.toString(), "OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, ANNOUNCE, RECORD");
                connection.setAttribute("rtsp.options", "OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, ANNOUNCE, RECORD");
                log.debug("Broadcast connection inactive. Record option allowed.");
            }

        }

        log.debug("Sending options response");
        String status = RTSPStatusCodes.getStatusCodes().get("200");
        resp.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "200", status));
        return resp;
    }

    /**
     * Resolves the scope from the URI host and path and connects conn to it, returning true only
     * when conn.connect succeeds. A null path, no global scope, a root scope or a scope exception
     * all give false.
     */
    private boolean connectToScope(RTMPConnection conn, RTSPMessage request) {
        boolean success = false;
        // get the scope from the path
        RTSPRequestURI uri = request.getRequestLine().getRequestURI();
        String host = uri.getHost();
        String path = uri.getPath();
        log.debug("path {}", path);
        if (path != null) {
            // A path containing a dot has its last segment trimmed; for example, /live/cam.sdp
            // becomes /live.
            if (path.contains(".")) {
                int pos = path.lastIndexOf("/");
                if (pos != -1) {
                    path = path.substring(0, pos);
                }
            }

            Map params = new HashMap();
            // A query string is split off with its '?' kept; for example, /live?key=1 gives
            // queryString ?key=1 and path /live.
            if (path.indexOf("?") != -1) {
                int pos = path.indexOf("?");
                params.put("queryString", path.substring(pos));
                path = path.substring(0, pos);
            }
            params.put("path", path);
            params.put("request", request);
            if (log.isTraceEnabled()) {
                log.trace("path: {}\nrequest: {}", path, request);
            }

            conn.setup(host, path, params);
            IGlobalScope gscope = server.lookupGlobal(host, path);
            log.info("Global lookup result: {} : {}", path, gscope);
            if (gscope != null) {
                IContext ctx = gscope.getContext();
                IScope scope = null;
                try {
                    scope = ctx.resolveScope(gscope, path);
                    log.debug("Connect to scope: {}", scope);
                    // Depth below 1 means the root scope. The 403 is written straight to the
                    // connection rather than returned, which needs conn to be an
                    // RTSPMinaConnection.
                    if (scope.getDepth() < 1 && !allowRootScope) {
                        // root scope is not allowed, send a forbidden response
                        RTSPMessage response = new RTSPMessage(null);
                        response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "403", RTSPStatusCodes.getStatusCodes().get("403")));
                        ((RTSPMinaConnection) conn).write(response, true);
                        return false;
                    }
                    if (scope != null) {
                        if (log.isTraceEnabled()) {
                            log.trace("Connecting to: {}", scope);
                        } else {
                            log.debug("Connecting to: {}", scope.getName());
                        }
                    }
                    ClientSessionAttributes session_attributes = ClientSessionAttributes.get(conn);

                    log.info("params are {}", session_attributes.getParams());

                    // Session params, when present, replace the default argument, which is the
                    // params map wrapped in a one-element array.
                    if (session_attributes.getParams() != null) {
                        success = conn.connect(scope, session_attributes.getParams());
                    } else {
                        success = conn.connect(scope, new Object[]{params});
                    }
                } catch (ScopeNotFoundException e) {
                    log.warn("Scope not found", e);
                    RTSPMessage response = new RTSPMessage(null);
                    response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "403", RTSPStatusCodes.getStatusCodes().get("403")));
                    ((RTSPMinaConnection) conn).write(response, true);
                    log.info("Scope {} not found on {}", path, host);
                } catch (ScopeShuttingDownException e) {
                    log.warn("Scope shutting down", e);
                    RTSPMessage response = new RTSPMessage(null);
                    response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "403", RTSPStatusCodes.getStatusCodes().get("403")));
                    ((RTSPMinaConnection) conn).write(response, true);
                    log.info("Application at {} currently shutting down on {}", path, host);
                }
            }
        }
        return success;
    }

    /**
     * Splits on ';' and keeps the non-empty pieces in order, counting them first to size the
     * array. For example, "a=1;;b=2;" gives {"a=1","b=2"}, while an empty string or only
     * separators give null, which handle stores as is.
     */
    private Object[] parseConnParams(String raw_params) {
        String[] array = raw_params.split(";");

        int counter = 0;

        for (String pair : array) {

            if(pair.toString().length() > 0) {
                ++counter;
            }
        }

        if(counter == 0) {
            return null;
        }

        String[] array_cleaned = new String[counter];

        int position = 0;

        for (String pair : array) {

            if(pair.toString().length() > 0) {
                array_cleaned[position] = pair.toString();
                ++position;
            }
        }

        return array_cleaned;

    }

}
