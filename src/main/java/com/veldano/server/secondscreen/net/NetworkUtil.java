/*
 * Static helpers that find or check an address for this server. The helpers read it from network
 * interfaces, the environment or system properties, or an external command. Every lookup falls
 * back to a fixed default string instead of throwing, and the prefix and regex checks classify
 * address strings.
 */
package com.veldano.server.secondscreen.net;


import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.PatternSyntaxException;

public class NetworkUtil {

	/**
	 * Scans every interface twice, and the result depends on the order the platform enumerates
	 * interfaces and addresses. A SocketException in the first pass just moves on to the second.
	 */
	public static String getLocalIpAddress() {
		// first pass: return the first address not matching any of the skipped patterns
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// An address is taken only if it contains the first marker and starts with
					// none of the four prefixes.
					if (inetAddress.getHostAddress().indexOf(StringDecryptor.decrypt("")) > -1)
						continue;
					if (inetAddress.getHostAddress().startsWith(StringDecryptor.decrypt(""))) 
						continue;
					if (inetAddress.getHostAddress().startsWith(StringDecryptor.decrypt("")))
						continue;
					if (inetAddress.getHostAddress().startsWith(StringDecryptor.decrypt("")))
						continue;
					if (inetAddress.getHostAddress().startsWith(StringDecryptor.decrypt(""))) 
						continue;
					return inetAddress.getHostAddress().toString();
				}
			}
		} catch (SocketException ex) {
			// ignored
		}
		// second pass: accept addresses with one of the fallback prefixes
		try {
			// Fallback pass that returns the first address starting with either of two prefixes.
			// If neither pass matches, the default below is returned.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.getHostAddress().startsWith(StringDecryptor.decrypt(""))) 
						return inetAddress.getHostAddress().toString();
					else if (inetAddress.getHostAddress().startsWith(StringDecryptor.decrypt(""))) 
						return inetAddress.getHostAddress().toString();
				}
			}
		} catch (SocketException ex) {
			// ignored
		}
		return StringDecryptor.decrypt("");
	}

	/**
	 * Rejects any address containing the given substring. A null address throws
	 * NullPointerException.
	 */
	public static boolean validAddress(String address) {
		if (address.indexOf(StringDecryptor.decrypt("")) > -1)
			return false;
		return true;
	}

	public static boolean validIpAddress(String address) {
		return true;		
	}
	
	/**
	 * Runs a two-argument external command and joins every output line without separators, so
	 * lines "a" and "b" give "ab". Any Throwable, such as the command failing to start, yields the
	 * default value.
	 */
	public static String getEC2PrivateIP() {
		String ipAddress = StringDecryptor.decrypt("");
		ProcessBuilder pb = new ProcessBuilder(StringDecryptor.decrypt(""), StringDecryptor.decrypt("")); 
		try {
			Process p = pb.start();
			InputStream inputStream = p.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line = null;
			StringBuilder output = new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {
				output.append(line);
			}
			String result = output.toString();
			if (validIpAddress(result)) {
				ipAddress = result;
			}
		} catch (Throwable t) {
			// ignored
		}
		return ipAddress;		
	}
	
	/**
	 * The environment variable wins over the system property. The default is used only when both
	 * are unset, so a set but empty value is returned as is.
	 */
	public static String getEnvIP() {

		// read the environment variable first
		String address = System.getenv(StringDecryptor.decrypt(""));

		if (address == null) {
			// fall back to the system property
			address = System.getProperty(StringDecryptor.decrypt(""));
		}

		return (address == null) ? StringDecryptor.decrypt("") : address;

	}
	
	/**
	 * The first matching prefix decides, and its regex gives the answer, except the last prefix,
	 * which counts as private outright. No matching prefix, or a PatternSyntaxException, gives
	 * false.
	 */
	public static boolean isPrivate(String ipaddr) {
		boolean ret = false;
		try {
			if (ipaddr.startsWith(StringDecryptor.decrypt(""))) {}
			// match the address against the private ranges
			if (ipaddr.startsWith(StringDecryptor.decrypt("")))
				ret = (ipaddr.matches(StringDecryptor.decrypt("")));
			else if (ipaddr.startsWith(StringDecryptor.decrypt("")))
				ret = (ipaddr.matches(StringDecryptor.decrypt("")));
			else if (ipaddr.startsWith(StringDecryptor.decrypt("")))
				ret = (ipaddr.matches(StringDecryptor.decrypt("")));
			else if (ipaddr.startsWith(StringDecryptor.decrypt("")))
				ret = true;
		} catch (PatternSyntaxException ex) {
			//ignore
		}
		return ret;
	}	
	
	public static  String getPrivateNetworkIP(String host) {
		// keep everything up to the last dot and append the suffix
		String ip = host.substring(0, host.lastIndexOf('.') + 1).concat(StringDecryptor.decrypt(""));	
		return ip;
	}
	
}
