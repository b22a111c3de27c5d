/*
 * Turns parsed Gson trees into plain Java values and prints two sample shared-object messages, one
 * send and one set-property, before and after conversion.
 */
package com.veldano.rtsp.so;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjectRTSPReceiveTest {

	/**
	 * Recurses through the tree: primitives become Boolean, Number or String, arrays become
	 * ArrayLists in order, and objects become HashMaps, which do not keep key order. Anything
	 * else, such as JSON null, falls back to el.toString(). Example: {"hello":0.1} becomes a map
	 * from "hello" to the number 0.1.
	 */
	public static Object get(JsonElement el) {
		if (el.isJsonPrimitive()) {
			JsonPrimitive pri = el.getAsJsonPrimitive();
			if (pri.isBoolean()) {
				return pri.getAsBoolean();
			} else if (pri.isNumber()) {
				return pri.getAsNumber();
			} else if (pri.isString()) {
				return pri.getAsString();
			}
		} else if (el.isJsonArray()) {
			JsonArray array = el.getAsJsonArray();
			List<Object> al = new ArrayList<Object>();
			for (int i = 0; i < array.size(); i++) {
				al.add(get(array.get(i)));
			}
			return al;
		} else if (el.isJsonObject()) {
			JsonObject o = el.getAsJsonObject();
			Map<String, Object> ol = new HashMap<String, Object>();
			for (Map.Entry<String, JsonElement> e : o.entrySet()) {

				ol.put(e.getKey(), get(e.getValue()));
			}
			return ol;

		}
		return el.toString();

	}

	public static void main(String[] args) {

		// "params" holds a list inside a list around an object, so get returns nested lists with a
		// map at the centre.
		String message = "{\"sharedObjectSend\" : {\"name\" : \"sharedChatTest\",\"params\" : [[{\"hello\":{\"hello\":0.1}}]],\"call\" : \"messageTransmit\"}}";

		JsonParser parser = new JsonParser();
		// parse the JSON String
		System.out.println(parser.parse(message));
		JsonElement el = parser.parse(message);

		Object obj = get(el);
		System.out.println(obj.toString());

		System.out.println("------");

		// Here "value" is an object, so it converts to a nested map rather than a primitive.
		message = "{\"sharedObjectSetProperty\" : {\"name\" : \"sharedChatTest\", \"value\" : {\"hello\":0.1}, \"key\" : \"myprop\"}}";

		parser = new JsonParser();
		// parse the JSON String
		System.out.println(parser.parse(message));
		el = parser.parse(message);

		obj = get(el);
		System.out.println(obj.toString());

	}

}
