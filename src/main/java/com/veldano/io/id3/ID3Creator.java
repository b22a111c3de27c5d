package com.veldano.io.id3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mpatric.mp3agic.ID3v24Tag;
import com.veldano.server.util.StreamLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Input;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.stream.message.RTMPMessage;
import org.slf4j.Logger;

public class ID3Creator {

	private static Logger log = Red5LoggerFactory.getLogger(ID3Creator.class, StringDecoder.I(""));
    /** List of names we allow to be used to create ID3 tags. */
	private final static List<String> allowedNames = new StringList();

	/**
	 * Return an ID3 tag given an RTMP message; If the message does not provide any proprietary ID3 data null will be returned.
	 *
	 * @param message
	 * @return ID3v24Tag or null
	 */
	public static ID3v24Tag createID3FromRTMPMessage(RTMPMessage message) {
		IRTMPEvent event = message.getBody();
		if (event instanceof Notify) {
			Notify notify = (Notify) event;
			return createID3FromNotify(notify);
		}
		log.debug(StringDecoder.I(""));
		return null;
	}

    /**
     * Return an ID3 tag given a notify; If the notify does not provide any proprietary ID3 data null will be returned.
     * 
     * @param notify incoming notify event
     * @return ID3v24Tag or null
     */
	public static ID3v24Tag createID3FromNotify(Notify notify) {
		ID3v24Tag tag = null;
		IoBuffer buf = notify.getData();
		if (log.isDebugEnabled()) {
			log.debug(StringDecoder.I(""), Hex.encodeHexString(buf.array()));
		}
		if (buf.hasRemaining()) {
			// expect the handler name as a string (data type 4)
			Input input = new Input(buf);
			byte dataType = input.readDataType();
			log.debug(StringDecoder.I(""), dataType);
			if (dataType == 4) {
				String key = input.readString();
				if (allowedNames.contains(key)) {
					dataType = input.readDataType();
					// next we check for the switch from amf0 to amf3
					if (dataType == -17) {
						log.debug(StringDecoder.I(""));
						input = new org.red5.io.amf3.Input(buf);
						// force AMF3 decoding on the switched input
						((org.red5.io.amf3.Input) input).enforceAMF3();
						// after switching we need to update the current type to make sure we have the correct type id
						dataType = input.readDataType();
					}
					log.debug(StringDecoder.I(""), dataType);
					// storage for our metadata / values
					Map<String, Object> props = new HashMap<String, Object>();
					switch (dataType) {
						// ecma has similar structure to Map but has a length property and property key/value pairs
						case 7:
							props = (Map<String, Object>) input.readMap();
							log.debug(StringDecoder.I(""), props.toString());
							break;
						// the array is expected to decode as a map
						case 6:
							props = (Map<String, Object>) input.readArray(Object[].class);
							log.debug(StringDecoder.I(""), props);
							break;
						case 4:
							// this is a string value; we must try to parse it into json and build a proper object from the elements
							final String jsonString = input.readString();
							log.debug(StringDecoder.I(""), jsonString);
							JsonParser parser = new JsonParser();
							JsonElement json = parser.parse(jsonString);
							if (json.isJsonObject()) {
								JsonObject jsonObj = json.getAsJsonObject();
								for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
									props.put(entry.getKey(), entry.getValue().getAsString());
								}
							}
							break;						
						default:
							log.debug(StringDecoder.I(""));
							// any other type is read as an object and treated as a map
							props = (Map<String, Object>) input.readObject();
							log.debug(StringDecoder.I(""), props.toString());
							break;						
					}
					
					if (!props.isEmpty()) {
						IConnection conn = Red5.getConnectionLocal();
						// create our ID3 tag
						tag = new ID3v24Tag();
						String album = (String) props.get(StringDecoder.I(""));
						if (album == null || album.isEmpty()) {
							album = (conn != null) ? conn.getScope().getName() : StringDecoder.I("");
						}
						tag.setAlbum(album);
						// the artist is only set when provided
						String artist = (String) props.get(StringDecoder.I(""));
						if (artist != null && !artist.isEmpty()) {
							tag.setAlbumArtist(artist);
						}
						String date = (String) props.get(StringDecoder.I(""));
						if (date == null || date.isEmpty()) {
                            TimeZone tz = TimeZone.getTimeZone(StringDecoder.I(""));
                            DateFormat df = new SimpleDateFormat(StringDecoder.I(""));
                            df.setTimeZone(tz);
							date = df.format(new Date());
						}
						tag.setDate(date);
						String name = (String) props.get(StringDecoder.I(""));
						if (name != null && !name.isEmpty()) {
							tag.setTitle(name);
						}
						// assign the metadata to the text field
						JsonObject json = new JsonObject();
                        if (StringDecoder.I("").equals(key)) {
                            key = StringDecoder.I("");
                            // use the nested map's value when present, otherwise fall back to top-level values
                            Map<String, Object> nestedProps = (Map<String, Object>) props.get(StringDecoder.I(""));
                            if (nestedProps != null && nestedProps.containsKey(StringDecoder.I(""))) {
                                Object nestedValue = nestedProps.get(StringDecoder.I(""));
                                String valueText = (nestedValue instanceof Number) ? ((Number) nestedValue).toString() : (String) nestedValue;
                                log.debug(StringDecoder.I(""), valueText);
                                json.addProperty(StringDecoder.I(""), valueText);
                            } else {
                                json.addProperty(StringDecoder.I(""), props.get(StringDecoder.I("")).toString());
                                json.addProperty(StringDecoder.I(""), 0);
                                json.addProperty(StringDecoder.I(""), props.get(StringDecoder.I("")).toString());
                            }
                        }
                        for (Map.Entry<String, Object> entry : props.entrySet()) {
                            String k = entry.getKey().toString();
                            Object entryValue = entry.getValue();
                            if (entryValue instanceof Number) {
                                Number v = (Number) entryValue;
                                json.addProperty(k, v.doubleValue());
                                log.debug(StringDecoder.I(""), k, v);
                            } else if (entryValue instanceof Boolean) {
                                Boolean v = (Boolean) entryValue;
                                json.addProperty(k, v.booleanValue());
                                log.debug(StringDecoder.I(""), k, v);
                            } else if (!(entryValue instanceof Map)) {
                                String v = (String) entryValue;
                                json.addProperty(k, v);
                                log.debug(StringDecoder.I(""), k, v);
                            }
                        }
						// get the json as a string
						String textFrame = json.toString();
						if (log.isDebugEnabled()) {
							log.debug(StringDecoder.I(""), textFrame);
						}
						tag.setText(textFrame);
					} else {
						// only log the case when its not common
						if (StreamLogger.logStream(StringDecoder.I("")+key, 60000)) {
                            log.warn(StringDecoder.I(""));
						}
					}
				} else {
					// log the unsupported name, at most once per interval
					if (StreamLogger.logStream(StringDecoder.I("")+key, 60000)) {
						log.warn(StringDecoder.I(""), key);
					}
				}
			}
		}
		return tag;
	}
	
}
