/*
 * Converts between Gson trees and plain Java values, and builds JSON text for status events,
 * server updates and shared-object updates for the Red5 server. Parsing goes through toMap, which
 * hands each member to the recursive get. Building goes the other way: each toJson method appends
 * fixed text fragments around values that pass through escape, and through the recursive
 * valueToJson for nested data. The class holds no state apart from its logger, so its methods can
 * be called in any order.
 */
package com.veldano.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.red5.io.utils.ObjectMap;
import org.red5.server.net.rtmp.message.SharedObjectTypeMapping;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.ISharedObjectEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONConverter {

	private static Logger logger = LoggerFactory.getLogger(JSONConverter.class);


	/**
	 * Return Java value from JsonElement
	 */
	public static Object get(JsonElement el) {
		// Primitives become Boolean, Number or String; arrays and objects recurse element by
		// element. Anything else, such as JsonNull, reaches the final return as its own text, so
		// JSON null yields the string "null" and not a Java null.
		if (el.isJsonPrimitive()) {
			JsonPrimitive prim = el.getAsJsonPrimitive();
			if (prim.isBoolean()) {
				return prim.getAsBoolean();
			} else if (prim.isNumber()) {
				return prim.getAsNumber();
			} else if (prim.isString()) {
				return prim.getAsString();
			}
		} else if (el.isJsonArray()) {
			JsonArray ar = el.getAsJsonArray();
			// The raw List and Map types let nested lists and maps of any element type share one
			// recursive method.
			List list = new ArrayList();
			for (int i = 0; i < ar.size(); i++) {
				list.add(get(ar.get(i)));
			}
			return list;
		} else if (el.isJsonObject()) {
			JsonObject obj = el.getAsJsonObject();
			Map map = new HashMap();
			for (Map.Entry<String, JsonElement> ent : obj.entrySet()) {
				map.put(ent.getKey(), get(ent.getValue()));
			}
			return map;
		}
		return el.toString();
	}


	/**
	 * Return status event as JSON
	 *
	 * @param name name included in the output
	 * @param status status whose code and description are included
	 * @return JSON string
	 */
	public static String toJson(String name, Status status) {
		// The code and description of the status are inserted without escaping; only the name
		// passes through escape.
		return String.format(NumberUtil$ParsableByteArray.decryptString(""), status.getCode(), status.getDescription(), escape(name));
	}


	/**
	 * Return server updates as JSON
	 *
	 * @param name String name
	 * @param version int version
	 * @param data Map of data
	 * @return JSON string
	 */
	public static String toJson(String name, int version, boolean persistent, Map<?, ?> data) {
		// The name is escaped and the data map is serialized by valueToJson, so nested maps and
		// lists come out as nested JSON.
		StringBuilder sb = new StringBuilder(NumberUtil$ParsableByteArray.decryptString(""));
		sb.append(escape(name));
		sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		sb.append(version);
		sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		// The flag is written as a number: true gives 2 and false gives 0.
		sb.append(persistent ? 0x02 : 0x00);
		sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		sb.append(valueToJson(data));
		sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		return sb.toString();
	}


	/**
	 * Return shared object update as JSON
	 *
	 * @param name shared object name
	 * @param version shared object version
	 * @param newAttributes shared object events to include
	 * @return JSON string
	 */
	public static String toJson(String name, int version, boolean persistent, Set<ISharedObjectEvent> newAttributes) {
		StringBuilder sb = new StringBuilder(NumberUtil$ParsableByteArray.decryptString(""));
		sb.append(escape(name));
		sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		sb.append(version);
		sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		sb.append(persistent ? 0x02 : 0x00);
		sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		// Each event adds its type byte from SharedObjectTypeMapping, followed by fields that
		// depend on its type; types not listed in the switch add only the surrounding fragments.
		for (ISharedObjectEvent event : newAttributes) {
			sb.append(NumberUtil$ParsableByteArray.decryptString(""));
			byte attribType = SharedObjectTypeMapping.toByte(event.getType());
			sb.append(NumberUtil$ParsableByteArray.decryptString(""));
			sb.append(attribType);
			switch (event.getType()) {
				case SERVER_SET_ATTRIBUTE:
				case CLIENT_UPDATE_DATA:
				case CLIENT_UPDATE_ATTRIBUTE:
					// A null key means the value holds a whole group of attributes and is cast to
					// Map, so a value that is not a Map throws ClassCastException here.
					if (event.getKey() == null) {
						// single call to serialize the grouped map
						sb.append(NumberUtil$ParsableByteArray.decryptString(""));
						sb.append(valueToJson((Map) event.getValue()));
					} else {
						// single key/value pair
						sb.append(NumberUtil$ParsableByteArray.decryptString(""));
						sb.append(escape(event.getKey()));
						sb.append(NumberUtil$ParsableByteArray.decryptString(""));
						sb.append(NumberUtil$ParsableByteArray.decryptString(""));
						sb.append(valueToJson(event.getValue()));
					}
					break;

				// Delete events carry only their escaped key; no value is written.
				case SERVER_DELETE_ATTRIBUTE:
				case CLIENT_DELETE_DATA:
					// key only for delete / clear
					sb.append(NumberUtil$ParsableByteArray.decryptString(""));
					sb.append(escape(event.getKey()));
					sb.append(NumberUtil$ParsableByteArray.decryptString(""));
					break;

				case SERVER_SEND_MESSAGE:
				case CLIENT_SEND_MESSAGE:
					sb.append(NumberUtil$ParsableByteArray.decryptString(""));
					sb.append(escape(event.getKey()));
					// A failure while serializing the message value, including a null value
					// failing at getClass, is logged and skipped, so the text is still returned
					// without that value.
					try {
						logger.debug("" + event.getValue().getClass().getName());
						sb.append(NumberUtil$ParsableByteArray.decryptString(""));
						sb.append(valueToJson(event.getValue()));
					} catch (Exception e) {
						logger.warn(NumberUtil$ParsableByteArray.decryptString(""), e);
					}
					break;

				case CLIENT_STATUS:
					sb.append(NumberUtil$ParsableByteArray.decryptString(""));
					sb.append(escape(event.getKey()));
					sb.append(NumberUtil$ParsableByteArray.decryptString(""));
					// The value's class is read outside any try, so a null value here throws
					// NullPointerException out of the method.
					logger.debug(NumberUtil$ParsableByteArray.decryptString(""), event.getKey(), event.getValue().getClass().getName());
					sb.append(valueToJson(event.getValue()));
					sb.append("");
					break;

				default:
					break;

			}
			sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		}
		// Removes the last occurrence of a fixed fragment before the closing text is appended.
		sb.deleteCharAt(sb.lastIndexOf(NumberUtil$ParsableByteArray.decryptString("")));
		sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		return sb.toString();
	}


	/**
	 * Gets a Map from JSON formatted String
	 *
	 * @param json JSON object text
	 * @return Map of attributes / Java objects
	 */
	public static Map<String, Object> toMap(String json) {
		// The input must parse to a JSON object: getAsJsonObject throws IllegalStateException for
		// an array or primitive, and the parser throws on malformed text.
		ObjectMap<String, Object> map = new ObjectMap<String, Object>();
		JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
		for (Map.Entry<String, JsonElement> ent : obj.entrySet()) {
			map.put(ent.getKey(), get(ent.getValue()));
		}
		return map;
	}


	/**
	 * Convert collection, map or object to JSON
	 *
	 * @param value value to convert
	 * @return JSON string
	 */
	private static String valueToJson(Object value) {
		logger.debug(NumberUtil$ParsableByteArray.decryptString(""), value == null ? null : value.getClass().getSimpleName());
		StringBuilder sb = new StringBuilder();
		if (value instanceof String) {
			// A string that starts with "{" and ends with the given fragment is appended as it
			// stands, without quoting or escaping, so it is embedded as ready-made JSON.
			if (((String) value).startsWith("{") && ((String) value).endsWith(NumberUtil$ParsableByteArray.decryptString(""))) {
				sb.append(value);
			} else {
				sb.append(NumberUtil$ParsableByteArray.decryptString(""));
				sb.append(escape(value));
				sb.append(NumberUtil$ParsableByteArray.decryptString(""));
			}
		} else if (value instanceof Number) {
			sb.append(value);
		} else if (value instanceof Map) {
			Map<Object, Object> map = (Map) value;
			sb.append(NumberUtil$ParsableByteArray.decryptString(""));
			int i = 0;
			// The counter writes a separator before every entry but the first, so n entries get
			// n-1 separators. Entry order follows the map's own iteration order.
			for (Map.Entry<Object, Object> entry : map.entrySet()) {
				if (i > 0) {
					sb.append(NumberUtil$ParsableByteArray.decryptString(""));
				}
				sb.append(NumberUtil$ParsableByteArray.decryptString("") + escape(entry.getKey()) + NumberUtil$ParsableByteArray.decryptString(""));
				sb.append(NumberUtil$ParsableByteArray.decryptString(""));
				sb.append(valueToJson(entry.getValue()));
				i++;
			}
			sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		} else if (value instanceof List) {
			List<Object> list = (List<Object>) value;
			sb.append(NumberUtil$ParsableByteArray.decryptString(""));
			int i = 0;
			for (Object object : list) {
				if (i > 0) {
					sb.append(NumberUtil$ParsableByteArray.decryptString(""));
				}
				sb.append(valueToJson(object));
				i++;
			}
			sb.append(NumberUtil$ParsableByteArray.decryptString(""));
		} else if (value instanceof JsonObject) {
			sb.append(((JsonObject) value).toString());
		} else {
			// Other values use String.valueOf: Boolean.TRUE gives true and null gives null.
			sb.append(String.valueOf(value));
		}
		return sb.toString();
	}

	/**
	 * Escapes quotes, backslashes and control characters for text written between JSON quotes
	 */
	private static String escape(Object text) {
		// Gson's JsonPrimitive.toString wraps the text in quotes and escapes it; the substring
		// then drops the two outer quotes. For the text a"b it returns a\"b, and a null argument
		// gives the text null.
		String quoted = new JsonPrimitive(String.valueOf(text)).toString();
		return quoted.substring(1, quoted.length() - 1);
	}

}
