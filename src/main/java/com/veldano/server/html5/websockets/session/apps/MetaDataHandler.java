/*
 * Pushes stream metadata to one websocket session as JSON. start() takes a scope name and a stream
 * name from the session's context path. It then searches every global scope of the server for a
 * matching child scope that has that broadcast. For each match it sends the stream's current
 * metadata once, if there is any, and registers the handler as a stream listener. Later Notify
 * packets reach packetReceived, which sends each update in the same JSON shape. The attributes are
 * the only state: they supply the path and the connection, and a null connection means messages
 * are built but never sent.
 */
package com.veldano.server.html5.websockets.session.apps;

import com.google.gson.JsonObject;
import com.veldano.server.html5.websockets.Websockets;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.stream.VeldaNoIO;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.Notify;
import org.slf4j.Logger;

/**
 * Sends the metadata of a stream to a websocket session.
 */
public class MetaDataHandler implements IStreamListener {

    protected static Logger log = Red5LoggerFactory.getLogger(MetaDataHandler.class);

    /**
     * Supplies the context path read by start() and the connection that both send paths write to,
     * and is the only field behind equals and hashCode.
     */
    private WebsocketsSessionAttributes attributes;

    public MetaDataHandler(WebsocketsSessionAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * @return the attributes
     */
    public WebsocketsSessionAttributes getAttributes() {
        return attributes;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(WebsocketsSessionAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Reads attributes at once, so it must be set before this is called. Each global scope that
     * has the scope and the broadcast gets its own listener registration, so one handler can be
     * attached more than once.
     */
    public void start() {
        @SuppressWarnings("unchecked")
        Iterator<IGlobalScope> globalScopes = Websockets.getRed5Server().getGlobalScopes();

        String websocketsContextPath = attributes.getWebsocketsContextPath();
        // The stream part is the tail starting at the last occurrence of a decoded marker, with
        // the marker included; the stream name below drops that first character.
        String streamNameDotExt = websocketsContextPath.substring(websocketsContextPath.lastIndexOf(StringDecryptor.decrypt("")));
        String scopeAndAppContextPath = websocketsContextPath.substring(websocketsContextPath.lastIndexOf(StringDecryptor.decrypt("")) + 1);
        // The scope name runs from nine characters past the first occurrence of a decoded marker
        // up to where the stream tail begins. If the tail is not found, or that end falls before
        // the start, substring throws StringIndexOutOfBoundsException and start() fails.
        String scopeName = scopeAndAppContextPath.substring(scopeAndAppContextPath.indexOf(StringDecryptor.decrypt("")) + 9, scopeAndAppContextPath.lastIndexOf(streamNameDotExt));

        String streamName = streamNameDotExt.substring(1);

        log.debug(StringDecryptor.decrypt(""), scopeName, streamName);

        // Reassigned on each matching global scope and used only within the iteration that set it.
        IScope streamScope = null;
        while (globalScopes.hasNext()) {
            IGlobalScope globalScope = globalScopes.next();
            if (globalScope.hasChildScope(scopeName)) {
                log.debug(StringDecryptor.decrypt(""), scopeName);
                streamScope = globalScope.getScope(scopeName);
            } else {
                continue;
            }
            // A scope without this broadcast is skipped before any metadata lookup or listener
            // registration.
            if (streamScope.getBroadcastScope(streamName) == null) {
                log.debug(StringDecryptor.decrypt(""), streamName, globalScope.getContextPath());
                continue;
            }
            log.debug(StringDecryptor.decrypt(""), streamName);

            Map<?, ?> metaData = VeldaNoIO.getMetaData(streamScope, streamName);
            log.debug(StringDecryptor.decrypt(""), metaData);

            // With no current metadata nothing is sent, but the listener is still registered
            // below, so later updates still arrive.
            if (metaData != null) {
                JsonObject message = new JsonObject();
                message.addProperty(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));

                JsonObject metaDataJson = new JsonObject();

                Set<? extends Map.Entry<?, ?>> entrySet = metaData.entrySet();
                for (Map.Entry<?, ?> entry : entrySet) {
                    Object key = entry.getKey();

                    // Each value is turned into text first and then typed by pattern. Decimal
                    // matches become doubles, numeric values containing a decoded marker stay
                    // strings, other numeric values become ints, and anything else stays a string.
                    // Integer.valueOf throws NumberFormatException for text outside the int range,
                    // and here that exception leaves start().
                    String value = String.valueOf(entry.getValue());
                    if (isNumeric(value)) {
                        if (isDecimal(value)) {
                            metaDataJson.addProperty(String.valueOf(key), Double.valueOf(value));
                        } else if (value.indexOf(StringDecryptor.decrypt("")) > -1) {
                            metaDataJson.addProperty(String.valueOf(key), value);
                        } else {
                            metaDataJson.addProperty(String.valueOf(key), Integer.valueOf(value));
                        }
                    } else {
                        metaDataJson.addProperty(String.valueOf(key), value);
                    }
                }
                message.add(StringDecryptor.decrypt(""), metaDataJson);

                log.debug(StringDecryptor.decrypt(""), String.valueOf(attributes));

                // A null connection drops the message without any log.
                if (attributes.getConnection() != null) {
                    attributes.getConnection().writeToSession(message);
                }
            }

            // Registering after the snapshot means only metadata published from this point on
            // reaches packetReceived.
            VeldaNoIO.addStreamDataListener(streamScope, streamName, this);
        }
    }

    /**
     * Handle callback from source stream.
     *
     * @param stream
     * @param packet the packet we received
     */
    @Override
    public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
        // Packets that are not Notify events are ignored.
        if (packet instanceof Notify) {
            Notify metadata = (Notify) packet;

            String action = metadata.getAction();

            JsonObject message = new JsonObject();
            // The Notify action name fills the slot where start() puts a fixed decoded value.
            message.addProperty(StringDecryptor.decrypt(""), action);

            log.debug(StringDecryptor.decrypt(""), action);

            // Any failure in parsing or conversion, including an int out of range, is logged as a
            // warning and the update is dropped instead of being thrown back to the stream.
            try {
                Map<?, ?> metaData = VeldaNoIO.parseMetaData(metadata);
                JsonObject metaDataJson = new JsonObject();

                Set<? extends Map.Entry<?, ?>> entrySet = metaData.entrySet();
                for (Map.Entry<?, ?> entry : entrySet) {
                    Object key = entry.getKey();

                    String value = String.valueOf(entry.getValue());
                    if (isNumeric(value)) {
                        if (isDecimal(value)) {
                            metaDataJson.addProperty(String.valueOf(key), Double.valueOf(value));
                        } else if (value.indexOf(StringDecryptor.decrypt("")) > -1) {
                            metaDataJson.addProperty(String.valueOf(key), value);
                        } else {
                            metaDataJson.addProperty(String.valueOf(key), Integer.valueOf(value));
                        }
                    } else {
                        metaDataJson.addProperty(String.valueOf(key), value);
                    }
                }
                message.add(StringDecryptor.decrypt(""), metaDataJson);

                if (attributes.getConnection() != null) {
                    attributes.getConnection().writeToSession(message);
                }
            } catch (Exception e) {
                log.warn(StringDecryptor.decrypt(""), e);
            }
        }
    }

    /**
     * The pattern is decoded on every call and String.matches compiles it each time, so each value
     * costs one decode and one regex compile per check.
     */
    private static boolean isNumeric(String str) {
        return str.matches(StringDecryptor.decrypt(""));
    }

    private static boolean isDecimal(String str) {
        return str.matches(StringDecryptor.decrypt(""));
    }

    /**
     * Hash and equality depend only on attributes, so two handlers built for equal attributes are
     * treated as the same.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
        return result;
    }

    /**
     * Matches hashCode: a null attributes equals only another null attributes, and comparing
     * getClass keeps subclasses from ever being equal to this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MetaDataHandler other = (MetaDataHandler) obj;
        if (attributes == null) {
            if (other.attributes != null) {
                return false;
            }
        } else if (!attributes.equals(other.attributes)) {
            return false;
        }
        return true;
    }

}
