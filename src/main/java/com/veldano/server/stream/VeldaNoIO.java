/*
 * Static helpers for Red5 RTMP streams published in a scope: building AMF notify events, adding
 * and removing listeners on a scope's client broadcast stream, reading a stream's metadata notify
 * into a map, formatting such a map as a short string, and copying audio, video, aggregate and
 * notify packets. getMetaData finds the stream through the scope and hands its metadata notify to
 * parseMetaData, which rewinds the buffer when done so the notify can be read again. Every helper
 * logs through one static logger, which saveException also locks on while writing an exception to
 * a file. Log texts and file names come from VeldaNoIO$StreamingMode.decrypt.
 */
package com.veldano.server.stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.veldano.override.event.ProAMFAudioData;
import com.veldano.override.event.ProAMFVideoData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.red5.io.amf.Output;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.Aggregate;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.stream.IStreamData;
import org.slf4j.Logger;

public class VeldaNoIO {

	/**
	 * Shared by every method here; saveException synchronizes on it, so its file writes run one at
	 * a time.
	 */
	private static Logger logger = Red5LoggerFactory.getLogger(VeldaNoIO.class, VeldaNoIO$StreamingMode.decrypt(""));

	public static Notify createNotify(String action, Map<Object, Object> params) {
		// Starts at 128 bytes and grows as the action name and params are written as AMF0.
		IoBuffer buf = IoBuffer.allocate(128);
		buf.setAutoExpand(true);
		Output out = new Output(buf);
		out.writeString(action);
		out.writeMap(params);
		// Sets the limit to what was written and the position to 0, so the notify reads from the
		// start.
		out.buf().flip();
		// build and return the notify object
		Notify notifyEvent = new Notify(out.buf());
		notifyEvent.setHeader(new Header());
		notifyEvent.setAction(action);
		notifyEvent.getHeader().setStreamId(1);
		// Stream id 1 and data type 18, the RTMP AMF0 data message type.
		notifyEvent.getHeader().setDataType((byte) 18);
		return notifyEvent;
	}

	public static void addStreamDataListener(IScope scope, String streamId, IStreamListener streamListener) {
		// A missing broadcast scope is logged at debug and ignored; a scope without a client
		// stream, or a null listener, is skipped without logging.
		IBroadcastScope bs = scope.getBroadcastScope(streamId);
		if (bs == null) {
			logger.debug(VeldaNoIO$StreamingMode.decrypt(""), streamId, scope.getContextPath());
			return;
		}
		IClientBroadcastStream cbs = bs.getClientBroadcastStream();
		if (cbs != null && streamListener != null) {
			cbs.addStreamListener(streamListener);
		}
	}

	public static void removeStreamDataListener(IScope scope, String streamId, IStreamListener streamListener) {
		// Mirrors addStreamDataListener, including its debug log when the broadcast scope is
		// missing.
		IBroadcastScope bs = scope.getBroadcastScope(streamId);
		if (bs == null) {
			logger.debug(VeldaNoIO$StreamingMode.decrypt(""), streamId, scope.getContextPath());
			return;
		}
		IClientBroadcastStream cbs = bs.getClientBroadcastStream();
		if (cbs != null && streamListener != null) {
			cbs.removeStreamListener(streamListener);
		}

	}

	@SuppressWarnings("rawtypes")
	public static Map<Object, Object> getMetaData(IScope scope, String streamId) {
		IBroadcastScope bs = scope.getBroadcastScope(streamId);
		if (bs == null) {
			logger.debug(VeldaNoIO$StreamingMode.decrypt(""), streamId, scope.getContextPath());
			return null;
		}
		IClientBroadcastStream cbs = bs.getClientBroadcastStream();
		if (cbs == null) {
			logger.debug(VeldaNoIO$StreamingMode.decrypt(""), streamId, scope.getContextPath());
			return null;
		}
		Map<Object, Object> meta = null;
		Notify streamMeta = cbs.getMetaData();
		if (streamMeta != null) {
			// The metadata buffer may already have been read, so it is rewound before parsing.
			streamMeta.getData().rewind();
			meta = parseMetaData(streamMeta);
			if (meta.isEmpty()) {
				meta = null;
			}
		}

		return meta;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map<Object, Object> parseMetaData(Notify notify) {
		// Returns an empty map when notify or its data is null. Otherwise the buffer is read as a
		// type byte, the event name, then the payload's type; the event name replaces the notify's
		// action when they differ, and is stored in the result at the end.
		Map<Object, Object> metadata = new HashMap<Object, Object>();
		if (notify != null && notify.getData() != null) {
			String action = notify.getAction();
			IoBuffer buf = notify.getData();
			org.red5.io.amf.Input input = new org.red5.io.amf.Input(buf);
			byte dt = input.readDataType();
			String onMetaData = input.readString();
			if (!onMetaData.equals(action)) {
				notify.setAction(onMetaData);
			}
			logger.debug(VeldaNoIO$StreamingMode.decrypt(""), onMetaData);

			dt = input.readDataType();
			// switch to AMF3 decoding
			if (dt == -17) {
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
				// The AMF3 reader continues on the same buffer, so the next type is read from
				// where the AMF0 reader stopped.
				input = new org.red5.io.amf3.Input(buf);
				((org.red5.io.amf3.Input) input).enforceAMF3();
				dt = input.readDataType();
			}

			// Each case reads the payload with the Input method matching its type; any other type
			// is logged and leaves the map empty apart from the event name added below.
			switch (dt) {
			case 4:
				String js = input.readString();
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""), js);
				//convert to object
				JsonElement element = new JsonParser().parse(js);
				// Only a JSON object is used, each top-level value stored through getAsString;
				// other JSON text adds nothing.
				if (element.isJsonObject()) {
					for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
						metadata.put(entry.getKey(), entry.getValue().getAsString());
					}
				}
				break;
			case 6:
				// get a stream metadata: the array's values under their indices
				Object[] values = (Object[]) input.readArray(Object[].class);
				for (int i = 0; i < values.length; i++) {
					metadata.put(i, values[i]);
				}
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""), metadata);
				break;
			case 7:
				// get the stream metadata
				metadata = (Map) input.readMap();
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""), metadata.toString());
				break;
			case 9:
				Object value = input.readObject();
				// A value decoded as an ArrayList becomes an index-keyed map, as in case 6; any
				// other value is cast to Map and used as is.
				if (value instanceof ArrayList) {
					ArrayList list = (ArrayList) value;
					metadata = new HashMap<Object, Object>();
					for (int i = 0; i < list.size(); i++) {
						Object o = list.get(i);
						metadata.put(i, o);
					}
				} else {
					metadata = (Map) value;
				}
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""), metadata);
				break;
			default:
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""), dt);
				break;
			}

			if (logger.isDebugEnabled())
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""), metadata);

			// Keys are collected first and removed after the loop, because removing from the map
			// while iterating its entry set would break the iterator. Entries with null values, or
			// whose trimmed text contains either of two decrypted substrings, are dropped.
			List<Object> removals = new ArrayList<>();
			for (Map.Entry<Object, Object> entry : metadata.entrySet()) {
				Object v = entry.getValue();
				if (v == null) {
					removals.add(entry.getKey());
				} else {
					String str = v.toString().trim();
					if (str.indexOf(VeldaNoIO$StreamingMode.decrypt("")) > -1 || str.indexOf(VeldaNoIO$StreamingMode.decrypt("")) > -1) {
						removals.add(entry.getKey());
					}
				}
			}
			for (Object key : removals) {
				metadata.remove(key);
			}

			// Leaves the buffer at position 0 for the next reader.
			notify.getData().rewind();

			// Added after the filtering, so this entry is not removed by it.
			metadata.put(VeldaNoIO$StreamingMode.decrypt(""), onMetaData);
		}

		return metadata;
	}

	/**
	 * Appends the formatted key and value of at most 8 entries, skipping null values and two
	 * excluded keys; the count drops only when an entry is appended. Order follows the map's
	 * iteration, so for a HashMap which 8 are kept is unspecified; an empty map gives an empty
	 * string.
	 */
	public static String scrubMetaData(Map<Object, Object> meta) {
		StringBuffer sb = new StringBuffer();
		int maxElements = 8;
		for (Map.Entry<Object, Object> entry : meta.entrySet()) {
			String k = entry.getKey().toString().trim();
			String v = entry.getValue() == null ? null : entry.getValue().toString().trim();
			if (v != null && !k.equals(VeldaNoIO$StreamingMode.decrypt("")) && !k.equals(VeldaNoIO$StreamingMode.decrypt(""))) {
				sb.append(String.format(VeldaNoIO$StreamingMode.decrypt(""), k, v));
				--maxElements;
				if (maxElements <= 0) {
					break;
				}
			}
		}

		return sb.toString();
	}

	public static IRTMPEvent copy(IRTMPEvent event) throws ClassNotFoundException, IOException {
		IRTMPEvent result = null;
		byte dt = event.getDataType();
		IoBuffer original = ((IStreamData<?>) event).getData();
		// A read-only or non-array-backed buffer takes the shallow path: a new event is built on
		// the same buffer, the header is cloned, and source type, source and timestamp are copied.
		// Otherwise the type's own deepCopy or duplicate is used.
		boolean shallow = original.isReadOnly() ? true : !original.hasArray();
		switch (dt) {
		case 8:
			//audio
			if (!shallow) {
				result = ProAMFAudioData.deepCopy((AudioData) event);
			} else {
				result = new ProAMFAudioData(original, true);
				Header head = event.getHeader();
				if (head != null) {
					result.setHeader(head.clone());
				}
				result.setSourceType(event.getSourceType());
				result.setSource(event.getSource());
				result.setTimestamp(event.getTimestamp());
			}
			break;
		case 9:
			//video
			if (!shallow) {
				result = ProAMFVideoData.deepCopy((VideoData) event);
			} else {
				result = new ProAMFVideoData(original, true);
				Header head = event.getHeader();
				if (head != null) {
					result.setHeader(head.clone());
				}
				result.setSourceType(event.getSourceType());
				result.setSource(event.getSource());
				result.setTimestamp(event.getTimestamp());
			}
			break;
		case 0x16:
			//aggregate
			if (!shallow) {
				result = ((Aggregate) event).duplicate();
			} else {
				result = new Aggregate(original, true);
				Header head = event.getHeader();
				if (head != null) {
					result.setHeader(head.clone());
				}
				result.setSourceType(event.getSourceType());
				result.setSource(event.getSource());
				result.setTimestamp(event.getTimestamp());
			}
			break;
		default:
			//other packets
			if (!shallow) {
				result = ((Notify) event).duplicate();
			} else {
				//prepare buffer
				byte[] byteArr = new byte[original.remaining()];
				original.get(byteArr);
				original.rewind();
				IoBuffer copy = IoBuffer.wrap(byteArr);
				//create packet
				Notify copiedPacket = new Notify(copy);
				//inject name(type) of notification method
				if (event instanceof Notify) {
					final String type = ((Notify) event).getAction();
					copiedPacket.setAction(type);
				}
				Header head = event.getHeader();
				if (head != null) {
					copiedPacket.setHeader(head.clone());
				}
				copiedPacket.setSourceType(event.getSourceType());
				copiedPacket.setSource(event.getSource());
				copiedPacket.setTimestamp(event.getTimestamp());
				//use copied packet
				result = copiedPacket;
			}
			break;
		}
		return result;
	}

	/**
	 * Copies like copy(IRTMPEvent), except that a packet with no data is returned itself, and the
	 * buffer is rewound first, so a shallow Notify copy holds the whole buffer from position 0.
	 */
	public static IStreamPacket copy(IStreamPacket packet) throws ClassNotFoundException, IOException {
		IRTMPEvent rtmpEvent = null;
		IRTMPEvent result = null;
		byte dt = packet.getDataType();
		IoBuffer original = ((IStreamData<?>) packet).getData();
		if (original == null) {
			return packet;
		}
		original.rewind();
		boolean shallow = original.isReadOnly() ? true : !original.hasArray();
		switch (dt) {
		case 8:
			//audio
			rtmpEvent = (AudioData) packet;
			if (!shallow) {
				result = ProAMFAudioData.deepCopy((AudioData) rtmpEvent);
			} else {
				result = new ProAMFAudioData(original, true);
				Header head = rtmpEvent.getHeader();
				if (head != null) {
					result.setHeader(head.clone());
				}
				result.setSourceType(rtmpEvent.getSourceType());
				result.setSource(rtmpEvent.getSource());
				result.setTimestamp(rtmpEvent.getTimestamp());
			}
			break;
		case 9:
			//video
			rtmpEvent = (VideoData) packet;
			if (!shallow) {
				result = ProAMFVideoData.deepCopy((VideoData) rtmpEvent);
			} else {
				result = new ProAMFVideoData(original, true);
				Header head = rtmpEvent.getHeader();
				if (head != null) {
					result.setHeader(head.clone());
				}
				result.setSourceType(rtmpEvent.getSourceType());
				result.setSource(rtmpEvent.getSource());
				result.setTimestamp(rtmpEvent.getTimestamp());
			}
			break;
		case 0x16:
			//aggregate
			rtmpEvent = (Aggregate) packet;
			if (!shallow) {
				result = ((Aggregate) rtmpEvent).duplicate();
			} else {
				result = new Aggregate(original, true);
				Header head = rtmpEvent.getHeader();
				if (head != null) {
					result.setHeader(head.clone());
				}
				result.setSourceType(rtmpEvent.getSourceType());
				result.setSource(rtmpEvent.getSource());
				result.setTimestamp(rtmpEvent.getTimestamp());
			}
			break;
		default:
			//other packets
			rtmpEvent = (Notify) packet;
			// The action is read before copying so the shallow path can set it on the new Notify.
			String type = null;
			if (packet instanceof Notify) {
				type = ((Notify) rtmpEvent).getAction();
			}
			if (!shallow) {
				result = ((Notify) rtmpEvent).duplicate();
			} else {
				//prepare buffer
				byte[] byteArr = new byte[original.remaining()];
				original.get(byteArr);
				original.rewind();
				IoBuffer copy = IoBuffer.wrap(byteArr);
				//create packet
				Notify copiedPacket = new Notify(copy);
				//inject name(type) of notification method
				if (type != null) {
					copiedPacket.setAction(type);
				}
				Header head = rtmpEvent.getHeader();
				if (head != null) {
					copiedPacket.setHeader(head.clone());
				}
				copiedPacket.setSourceType(rtmpEvent.getSourceType());
				copiedPacket.setSource(rtmpEvent.getSource());
				copiedPacket.setTimestamp(rtmpEvent.getTimestamp());
				//use copied packet
				result = copiedPacket;
			}
			break;
		}
		return (IStreamPacket) result;
	}

	public static void error(Class<?> cls, String message) {
		// The class-tagged variants pass the class name and the message as the two format
		// arguments.
		logger.error(VeldaNoIO$StreamingMode.decrypt(""), cls.getName(), message);
	}

	public static void trace(Class<?> cls, String message) {
		logger.trace(VeldaNoIO$StreamingMode.decrypt(""), cls.getName(), message);
	}

	public static void debug(Class<?> cls, String message) {
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), cls.getName(), message);
	}

	public static void error(Object message) {
		logger.error(message.toString());
	}

	public static void trace(String message) {
		if (logger.isTraceEnabled()) {
			logger.trace(message);
		}
	}

	public static void debug(String message) {
		if (logger.isDebugEnabled()) {
			logger.debug(message);
		}
	}

	public static boolean isTrace() {
		return logger.isTraceEnabled();
	}

	public static boolean isDebug() {
		return logger.isDebugEnabled();
	}

    /**
     * Writes the exception's stack trace plus a trailing text to a new file named from a decrypted
     * prefix, the session id when a session is given, and the current time in milliseconds. A
     * failure to create or open the file is logged, not thrown: the inner catch covers opening the
     * PrintStream, and the outer one covers createNewFile.
     */
    public static void saveException(Exception ex, IoSession ioSession) {
    	synchronized (logger) {
    		PrintStream ps = null;
    		File file = null;
    		if(ioSession!=null){
    			file = new File(VeldaNoIO$StreamingMode.decrypt("")+ioSession.getId()+VeldaNoIO$StreamingMode.decrypt("")+System.currentTimeMillis());
    		}else{
    			file = new File(VeldaNoIO$StreamingMode.decrypt("")+System.currentTimeMillis());
    		}
    		try {
    			// The result of createNewFile is ignored; if the file already exists, PrintStream
    			// truncates and rewrites it.
    			file.createNewFile();
				try {
					ps = new PrintStream(file);
					ex.printStackTrace(ps);
					ps.append(VeldaNoIO$StreamingMode.decrypt(""));
					ps.flush();
					ps.close();
				} catch (FileNotFoundException e) {
					logger.error(VeldaNoIO$StreamingMode.decrypt(""),e);
				}
			} catch (IOException e) {
				logger.error(VeldaNoIO$StreamingMode.decrypt(""),e);
			}
		}
    }

}
