/*
 * Holds one fmtp entry: a payload type and key/value parameters parsed from a semicolon list,
 * written back as an a=fmtp line.
 */
package com.veldano.rtsp.sdp;

import java.util.HashMap;
import java.util.Map;

/**
 * SDP "fmtp" attribute.
 */
public class MediaParameters {

	public String payloadType = "0";
	public Map<String, String> parameters = new HashMap<>();
	
	public MediaParameters(String info) {
		// Splits only at the first space, so the whole parameter list stays in parts[1]; text
		// without a space throws here.
		String[] parts = info.split("( )", 2);
		this.payloadType = parts[0];
		parts = parts[1].split(";");

		for (String entry : parts) {
			// Limit 2 keeps later '=' inside the value, e.g. "cfg=ab==" gives key cfg and value
			// ab==; entries without '=' are skipped.
			String[] mkvp = entry.split("=", 2);
			if (mkvp.length >= 2) {
				String key = mkvp[0].trim();
				String val = mkvp[1].trim();
				parameters.put(key, val);
			}
		}
	}

	public MediaParameters() {
	}

	@Override
	public String toString() {
		if (parameters.isEmpty()) {
			return "";
		}
		String str = "a=fmtp:" + payloadType.trim() + " ";
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// Order follows the HashMap, and every entry, the last one included, ends with "; ".
			str += "" + entry.getKey() + "=" + entry.getValue() + "; ";
		}
		return str;
	}
}
