/*
 * Converts shared object messages between a binary layout and SharedObjectMessage. The header
 * holds an AMF name, an int version, an int persistence flag where 2 means persistent, and four
 * reserved bytes. Each event follows as a type byte, a four-byte body length and a body whose
 * encoding depends on the type. read walks events until the buffer is empty. write emits the same
 * header and then backfills each event's length after writing its body, with raw ints and AMF
 * values sharing one buffer position.
 */
package com.veldano.rtsp.so;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Input;
import org.red5.io.amf.Output;
import org.red5.io.object.Deserializer;
import org.red5.io.object.Serializer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.net.rtmp.message.SharedObjectTypeMapping;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObjectMessage;
import org.slf4j.Logger;

/**
 * Serialize and deserialize SO for RTSP protocol.
 * 
 */
public class SharedObjectIO {

    protected static Logger log = Red5LoggerFactory.getLogger(SharedObjectIO.class);

    /**
     * Returns null and consumes the rest of the buffer when a type byte has no mapping; otherwise
     * returns a message holding every event read.
     */
    public static SharedObjectMessage read(IoBuffer data) {
        int size = data.remaining();

        log.debug("read shared object {}", size);
        // should be at least 16 bytes
        if (size < 16) {
            // Only logs a warning; parsing continues whatever the size.
            log.warn("shared object message is too small: {}", size);
        }

        // Wraps the same buffer, so AMF reads and data.getInt calls advance one shared position.
        final Input amf3Input = new Input(data);
        String name = amf3Input.getString();
        int version = data.getInt();
        // Any flag value other than 2 is read as not persistent.
        boolean persistent = data.getInt() == 2;
        // skip four reserved bytes
        data.skip(4);

        SharedObjectMessage result = new SharedObjectMessage(null, name, version, persistent);
        while (data.hasRemaining()) {
            ISharedObjectEvent.Type type = SharedObjectTypeMapping.toType(data.get());

            if (type == null) {
                data.skip(data.remaining());
                return null;
            }

            String message = null;
            Object rawBytes = null;
            // Counts the body bytes that follow this field, and the loops below use it as their
            // stop point.
            int byteLength = data.getInt();
            if (type == ISharedObjectEvent.Type.CLIENT_STATUS) {
                message = amf3Input.getString();
                rawBytes = amf3Input.getString();
            } else if (type == ISharedObjectEvent.Type.CLIENT_UPDATE_DATA) {
                message = null;
                Map<String, Object> map = new HashMap<String, Object>();
                int mapPosition = data.position();

                // Reads key/value pairs until the bytes consumed since mapPosition reach
                // byteLength.
                while (data.position() - mapPosition < byteLength) {
                    map.put(amf3Input.getString(), Deserializer.deserialize(amf3Input, Object.class));
                }

                rawBytes = map;
            } else if (type == ISharedObjectEvent.Type.SERVER_SEND_MESSAGE
                    || type == ISharedObjectEvent.Type.CLIENT_SEND_MESSAGE) {
                int start = data.position();

                // The first value is the message name, and the values after it, up to byteLength,
                // are gathered in order as arguments.
                message = (String) Deserializer.deserialize(amf3Input, String.class);
                List<Object> list = new LinkedList<Object>();
                while (data.position() - start < byteLength) {
                    list.add(Deserializer.deserialize(amf3Input, Object.class));
                }
                rawBytes = list;
            } else {
                if (byteLength > 0) {

                    message = amf3Input.getString();

                    // A value is read only when the body is longer than the key's character count
                    // plus 2. For example, key "abc" with byteLength 5 yields no value.
                    if (byteLength > (message.length() + 2)) {
                        rawBytes = Deserializer.deserialize(amf3Input, Object.class);
                    }
                }
            }

            result.addEvent(type, message, rawBytes);
        }
        return result;
    }

    public static void write(String name, int version, boolean persistent, Set<ISharedObjectEvent> events, IoBuffer out) {
        log.debug("write so");
        final Output writer = new Output(out);
        writer.putString(name);
        out.putInt(version);
        out.putInt(persistent ? 2 : 0);
        // Four zero bytes fill the reserved slot that read skips.
        out.putInt(0); // reserved

        events.forEach((event) -> {
            log.info("serialize shared object event  {} {} ", out.position(), event.getType().toString());
            final byte type = SharedObjectTypeMapping.toByte(event.getType());

            switch (event.getType()) {
                case SERVER_CONNECT:
                case CLIENT_INITIAL_DATA:
                case CLIENT_CLEAR_DATA:
                    out.put(type);
                    // These events have no body, so their length field is 0.
                    out.putInt(0);
                    break;
                case SERVER_DELETE_ATTRIBUTE:
                case CLIENT_DELETE_DATA:
                case CLIENT_UPDATE_ATTRIBUTE:
                    out.put(type);
                    // Reserves four bytes for the length, writes the key, then stores at
                    // deleteIndex the count of bytes written after the field and restores the
                    // write position.
                    int deleteIndex = out.position();
                    out.skip(4);
                    writer.putString(event.getKey());
                    int x = out.position();
                    out.putInt(deleteIndex, out.position() - deleteIndex - 4);
                    out.position(x);
                    break;
                case SERVER_SET_ATTRIBUTE:
                case CLIENT_UPDATE_DATA:
                    // A null key means the value is a map of attributes, and each entry is written
                    // as a separate event record with the same type byte.
                    if (event.getKey() == null) {

                        Map<String, Object> map = (Map<String, Object>) event.getValue();
                        for (Object key : map.keySet()) {
                            out.put(type);
                            int index = out.position();
                            out.skip(4);
                            final String keyName = (String) key;
                            writer.putString(keyName);
                            Serializer.serialize(writer, map.get(keyName));
                            int y = out.position();
                            out.putInt(index, out.position() - index - 4);
                            out.position(y);
                        }

                    } else {
                        out.put(type);
                        int index = out.position();
                        out.skip(4);
                        writer.putString(event.getKey());
                        Serializer.serialize(writer, event.getValue());
                        int y = out.position();
                        out.putInt(index, out.position() - index - 4);
                        out.position(y);
                    }
                    break;
                case CLIENT_SEND_MESSAGE:
                case SERVER_SEND_MESSAGE:

                    out.put(type);
                    int index = out.position();
                    out.skip(4);
                    // The key is serialized as the first value, then each parameter; a null list
                    // is written as a single null value.
                    Serializer.serialize(writer, event.getKey());
                    try {
                        List<?> params = (List<?>) event.getValue();
                        if (params != null) {
                            for (Object o : params) {
                                Serializer.serialize(writer, o);
                            }
                        } else {
                            Serializer.serialize(writer, null);
                        }
                    } catch (Exception e) {
                        log.warn("Exception sending message", e);
                    }
                    // Reached even after an exception above, so the length covers whatever was
                    // written before it.
                    int y = out.position();
                    out.putInt(index, out.position() - index - 4);
                    out.position(y);
                    break;
                case CLIENT_STATUS:
                    out.put(type);
                    final String key = event.getKey();
                    final String value = (String) event.getValue();
                    // The length is computed from character counts plus 4 rather than measured
                    // from the bytes written, and the value string is written before the key.
                    out.putInt(value.length() + key.length() + 4);
                    writer.putString(value);
                    writer.putString(key);
                    break;
                default:
                    // Nothing is written for these types, not even the type byte.
                    log.warn("Unhandled message type: {} event: {}", type, event);
            }

        });
        log.info("done  length {} ", out.position());

    }
}
