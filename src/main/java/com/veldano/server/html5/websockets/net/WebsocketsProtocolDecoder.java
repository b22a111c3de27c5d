/*
 * Decodes bytes from a MINA session into WebSocket handshake objects and, once the handshake is
 * done, into application packets. CumulativeProtocolDecoder calls doDecode with the bytes gathered
 * so far; returning false leaves them in place until more arrive. doDecode normalises the remote
 * address, loads the per-session attributes and picks the handshake or the frame path depending on
 * whether the session version is still 0. The frame path reads the header, unmasks the payload,
 * answers pings with pong frames, and turns text or binary payloads into JSON and then, through
 * processPacket and buildInvokePacket, into BMPacket objects; method names that match no branch
 * are invoked directly on a scope handler and answered over the connection. Registration calls
 * store a BMRegistryInfo in the session attributes, and the other calls read device id, name and
 * type from it.
 */
package com.veldano.server.html5.websockets.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.server.html5.websockets.net.frame.FrameHeader;
import com.veldano.server.html5.websockets.net.handshake.WebSocketProtocolHandshake;
import com.veldano.server.html5.websockets.net.handshake.WebsocketProtocolHandshake6455;
import com.veldano.server.html5.websockets.net.response.PingAppDataResponse;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.BMPacketType;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.io.object.PingMessage;
import com.veldano.server.secondscreen.net.NetworkUtil;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.util.JSONConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class WebsocketsProtocolDecoder extends CumulativeProtocolDecoder {

	/**
	 * The opcode sits in the low four bits of the first header byte.
	 */
	private static final int OPCODE_MASK = 0x000F;

	/**
	 * The low seven bits of the second header byte hold the payload length; the values 126 and 127
	 * mean an extended length field follows.
	 */
	private static int PAYLOAD_LEN_MASK = 0x7F;

	/**
	 * The high bit of the second header byte says whether the payload is XOR-masked with a
	 * four-byte key.
	 */
	private static final int MASK_BIT = 0x80;	
	
    /**
     * Command numbers that processPacket compares with the integer command field of an incoming
     * JSON object; VERSION yields no packet.
     */
    public static final int VERSION = 31;
    public static final int INVOKE = 32;
    
    public static final int PING = 35;
    public static final int ECHO = 36;


	protected static Logger log = Red5LoggerFactory.getLogger(WebsocketsProtocolDecoder.class);
	
	/**
	 * Reloaded from the session on every doDecode call and read by the helper methods during that
	 * call.
	 */
	private WebsocketsSessionAttributes sessionAttributes;
	
	/**
	 * Remote address text with one leading character removed when it matches the decrypted prefix,
	 * cut at the first decrypted separator, and replaced by a fixed decrypted value for private
	 * addresses; registration copies it into the registry info.
	 */
	private String remoteAddress;

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		remoteAddress = session.getRemoteAddress().toString();
		if (remoteAddress.startsWith(WebsocketsCipher.decryptString(""))) {
			remoteAddress = remoteAddress.substring(1);
		}
		remoteAddress = remoteAddress.split(WebsocketsCipher.decryptString(""))[0];
		if (NetworkUtil.isPrivate(remoteAddress)) {
			remoteAddress = WebsocketsCipher.decryptString("");
		}
		
		// A version of 0 means the handshake has not finished, so the bytes are parsed as an HTTP
		// upgrade request rather than as frames.
		sessionAttributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		if (sessionAttributes.getVersion() == 0) {
			return decodeHandshake(session, in, out);
		} else {	
			return decodeFrame(session, in, out);
		}
	}

	/**
	 * Needs at least two bytes for the base header; with fewer it returns false so the cumulative
	 * decoder waits for more data.
	 */
	private boolean decodeFrame(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
		log.debug(WebsocketsCipher.decryptString(""));
		if (in.remaining() > 1) {
			FrameHeader frameHeader = parseFrameHeader(in.array(), in.arrayOffset() + in.position());
			// 8 = close, 9 = ping, 10 = pong
			if (frameHeader.opCode == 8) {
				log.debug(WebsocketsCipher.decryptString(""));
				// The session is closed at once, but the code still goes on to check for and
				// consume the rest of the close frame.
				session.closeNow();
			} else if (frameHeader.opCode == 9) {
				log.debug(WebsocketsCipher.decryptString(""));
			} else if (frameHeader.opCode == 10) {
				log.debug(WebsocketsCipher.decryptString(""));
			}
			
			// The mask key and any extended length field are added to the header size so that the
			// completeness check below covers the whole frame; a masked frame with a 7-bit length
			// of 126 gains 4 plus 2 bytes.
			if (frameHeader.isMasked) {
				frameHeader.headerSize += 4;
 			}
			if (frameHeader.payloadLen == 126) {
				frameHeader.headerSize += 2;
			} else if (frameHeader.payloadLen == 127) {
				frameHeader.headerSize += 8;
			}
			// Reads straight from the backing array without moving the buffer position, so an
			// incomplete frame leaves the buffer untouched for the next call.
			readExtendedHeader(frameHeader, in);
			int len = frameHeader.payloadLen;
			// Only a fully arrived frame is consumed; otherwise false is returned and the bytes
			// stay buffered.
			if (in.remaining() >= frameHeader.payloadLen + frameHeader.headerSize) {
				byte[] arr = new byte[frameHeader.payloadLen];
				int i = 0;
				in.skip(frameHeader.headerSize);
				while(len-- > 0) {
					// Each byte is XORed with key byte i % 4, so byte 5 uses key byte 1; for
					// example 0x48 ^ 0x21 gives 0x69. Unmasked frames XOR with 0 and stay as they
					// are.
					arr[i] = (byte) (in.get() ^ (frameHeader.isMasked ? frameHeader.maskingVal[i % 4] : 0));
					i++;
				} 
				
				// A ping's payload is sent back unchanged as a pong frame with opcode 10, and no
				// packet is produced.
				if (frameHeader.opCode == 9) {
					//handle ping
					
					byte[] pong = encodeFrame(10, arr);
					out.write(new PingAppDataResponse(pong));
					return true;
				} else if (frameHeader.opCode == 10) {
					//handle pong
					return true;
				}
				
				
				// Null for any opcode other than 1 or 2, for example a close frame; true is still
				// returned because the frame's bytes have been consumed.
				String jsonStr = decodePayloadText(frameHeader, arr);
				if (jsonStr != null) {
					// Gson's getAsJsonObject throws if the payload is valid JSON but not an
					// object.
					JsonObject message = new JsonParser().parse(jsonStr).getAsJsonObject();
					BMPacket packet = processPacket(message); 
					if (packet != null) {
						out.write(packet);
					}
				} 
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null for a null object, a missing command field, VERSION or any unmatched number.
	 * INVOKE reads the method name, the return method name and the parameter array and hands them
	 * to buildInvokePacket; PING builds a PingMessage on channel 0 from the registry info stored
	 * earlier.
	 */
	public BMPacket processPacket(JsonObject messageCommand) {
		if (messageCommand == null) {
			return null;
		}
		if (!messageCommand.has(WebsocketsCipher.decryptString(""))) {
			return null;
		}
		switch (messageCommand.get(WebsocketsCipher.decryptString("")).getAsInt()) {
			case VERSION:
				//do nothing
				break;
			case INVOKE:
				String methodName = messageCommand.get(WebsocketsCipher.decryptString("")).getAsString();
				String returnMethodName = messageCommand.get(WebsocketsCipher.decryptString("")).getAsString();
				JsonArray params = messageCommand.get(WebsocketsCipher.decryptString("")).getAsJsonArray();
				
				log.debug(WebsocketsCipher.decryptString("") + returnMethodName);
				return buildInvokePacket(methodName, returnMethodName, params);
			case PING:
				PingMessage ping = new PingMessage(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId(), sessionAttributes.getBMRegistryInfo().getDeviceAddress());
				BMPacket ret = new BMPacket();
				fillPacketDefaults(ret, 0);
				ret.setMessage(ping);
				return ret;

		}
		
		return null;
	}

	/**
	 * Device id and name are filled from the stored registry info only when the packet has no id
	 * yet; channel and timestamp are set every time.
	 */
	private void fillPacketDefaults(BMPacket packet, int channel) {
		if (packet.getDeviceId() == null) {
			packet.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			packet.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
		}
		
		packet.setChannel(channel);
		packet.setTimestamp(System.currentTimeMillis());
	}

	/**
	 * Picks a branch by comparing methodName with decrypted names. Each named branch returns a
	 * DATA-style packet on channel 3, and two of them store new registry info in the session. The
	 * final branch invokes the method in place and returns null, so decodeFrame writes nothing
	 * downstream.
	 */
	private BMPacket buildInvokePacket(String methodName, String returnMethodName, JsonArray params) {
		BMPacket ret = new BMPacket();
		if (methodName.equals(WebsocketsCipher.decryptString(""))) {
			JsonArray oldParams = params;
			// The first parameter is a registry object with a nested device object;
			// BMDeviceType.valueOf throws IllegalArgumentException unless the text matches a
			// constant name exactly.
			JsonObject registryInfo = oldParams.get(0).getAsJsonObject();
			JsonObject device = registryInfo.get(WebsocketsCipher.decryptString("")).getAsJsonObject();
			String deviceId = device.get(WebsocketsCipher.decryptString("")).getAsString();
			String deviceName = device.get(WebsocketsCipher.decryptString("")).getAsString();
			BMDeviceType deviceType = BMDeviceType.valueOf(device.get(WebsocketsCipher.decryptString("")).getAsString());
			BMRegistryInfo reg = parseRegistryInfo(registryInfo);
			
			// If the remote address cannot be set, the error is logged and registration carries on
			// without it.
			try {
				reg.setRemoteAddress(remoteAddress);
			} catch (Exception e) {
				log.warn(WebsocketsCipher.decryptString(""), e);
			}
			
			ret.setChannel(3);
			ret.setDeviceId(deviceId);
			ret.setDeviceName(deviceName);
			ret.setDeviceType(deviceType);
			ret.setPacketType(BMPacketType.DATA);
			ret.setTimestamp(System.currentTimeMillis());
			// Stored so that later calls in this session can take the device id, name and type
			// from it.
			sessionAttributes.setRegistryInfo(reg);
			
			BMInvoke registerAppServer = new BMInvoke(methodName, new BMParameter[] { new BMParameter(reg) } );
			registerAppServer.setReturnMethodName(returnMethodName);
			ret.setMessage(registerAppServer);
			
			return ret;
		} else if (methodName.equals(WebsocketsCipher.decryptString(""))) {
			// Defaults used when fewer than two parameters arrive; with two or more, each value is
			// read from a boolean field of the first and second parameter objects.
			boolean visible = false;
			boolean reliable = true;
			log.debug(WebsocketsCipher.decryptString("") + params.toString());
			if (params.size() > 1) {
					visible = params.get(0).getAsJsonObject().get(WebsocketsCipher.decryptString("")).getAsBoolean();
					reliable = params.get(1).getAsJsonObject().get(WebsocketsCipher.decryptString("")).getAsBoolean();
			}
			
			BMInvoke updateVisibilitySwitch = new BMInvoke(methodName, new BMParameter[] { new BMParameter(visible), new BMParameter(reliable)} );
			ret.setChannel(3);
			ret.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			ret.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
			ret.setDeviceType(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceType());
			// The stored device's visibility is updated as well as being forwarded in the packet.
			sessionAttributes.getBMRegistryInfo().getDevice().setVisible(visible);
			
			ret.setMessage(updateVisibilitySwitch);
			ret.setTimestamp(System.currentTimeMillis());
			return ret;
		} else if (methodName.equals(WebsocketsCipher.decryptString(""))) {
			// Defaults to false when the parameter array is empty.
			boolean reliable = false;
			if (params.size() > 0) {
				JsonObject paramBool = params.get(0).getAsJsonObject();
				reliable = paramBool.get(WebsocketsCipher.decryptString("")).getAsBoolean();
			}
			BMInvoke namespaceCall = new BMInvoke(methodName, new BMParameter[] { new BMParameter(reliable) } );
			namespaceCall.setReturnMethodName(returnMethodName);
			ret.setChannel(3);
			ret.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			ret.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
			ret.setDeviceType(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceType());
			ret.setMessage(namespaceCall);
			ret.setTimestamp(System.currentTimeMillis());
			return ret;
		} else if (methodName.equals(WebsocketsCipher.decryptString(""))) {
			// The stored registry info itself is sent as the only parameter.
			BMInvoke namespaceCall = new BMInvoke(methodName, new BMParameter[] { new BMParameter(sessionAttributes.getBMRegistryInfo()) });
			ret.setChannel(3);
			ret.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			ret.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
			ret.setDeviceType(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceType());
			ret.setMessage(namespaceCall);
			ret.setTimestamp(System.currentTimeMillis());
			return ret;
		} else if (methodName.equals(WebsocketsCipher.decryptString(""))) {
			// Parameter 0 describes the sender; parameter 1 is an inner call whose array's first
			// element is the client registry and whose name field names the inner method, which is
			// wrapped in an outer invoke along with the originator.
			JsonObject senderJson = params.get(0).getAsJsonObject();
			JsonObject innerCall = params.get(1).getAsJsonObject();
			BMRegistryInfo originator = parseRegistryInfo(senderJson);
			BMRegistryInfo client = parseRegistryInfo(innerCall.get(WebsocketsCipher.decryptString("")).getAsJsonArray().get(0).getAsJsonObject());
			BMInvoke innerCallObj = new BMInvoke(innerCall.get(WebsocketsCipher.decryptString("")).getAsString(), new BMParameter[] { new BMParameter(client)} );

			BMInvoke clientCallUnreliable = new BMInvoke(WebsocketsCipher.decryptString(""), new BMParameter[] { new BMParameter(originator), new BMParameter(innerCallObj)} );
			ret.setChannel(3);
			ret.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			ret.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
			ret.setDeviceType(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceType());
			ret.setMessage(clientCallUnreliable);
			ret.setTimestamp(System.currentTimeMillis());
			return ret;
		} else if (methodName.equals(WebsocketsCipher.decryptString(""))) {
			JsonObject senderJson = params.get(0).getAsJsonObject();
			// fails early when the sender has no device object
			senderJson.get(WebsocketsCipher.decryptString("")).getAsJsonObject();
			
			// The default app id is used unless a second parameter supplies a name.
			String appName = SecondScreen.getDefaultAppId();
			
			if (params.size() > 1) {
				appName = params.get(1).getAsJsonObject().get(WebsocketsCipher.decryptString("")).getAsString();
			}
			BMRegistryInfo reg = parseRegistryInfo(senderJson);
			
			try {
				reg.setRemoteAddress(remoteAddress);
			} catch (Exception e) {
				log.warn(WebsocketsCipher.decryptString(""), e);
			}
			
			sessionAttributes.setRegistryInfo(reg);
			ret.setDeviceType(BMDeviceType.WEBSOCKET);
			ret.setChannel(3);
			ret.setDeviceId(reg.getDevice().getDeviceId());
			ret.setDeviceName(reg.getDevice().getDeviceName());
			ret.setDeviceType(reg.getDevice().getDeviceType());
			ret.setPacketType(BMPacketType.DATA);
			ret.setTimestamp(System.currentTimeMillis());
			
			BMInvoke innerCallObj = new BMInvoke(WebsocketsCipher.decryptString(""), new BMParameter[] { new BMParameter(reg), new BMParameter(appName) } );
			innerCallObj.setReturnMethodName(returnMethodName);
			ret.setMessage(innerCallObj);
			return ret;
		} else {
			// When the name contains the decrypted separator after its first character, the part
			// before it picks a service handler by name, falling back to the scope handler, and
			// the part one character past it becomes the method name. A separator at index 0
			// leaves the name unsplit.
			Object target = null;
			
			BMInvoke generic = new BMInvoke();
			
			if (methodName.indexOf(WebsocketsCipher.decryptString("")) > 0) {
				String scopeName = methodName.substring(0, methodName.indexOf(WebsocketsCipher.decryptString("")));
				methodName = methodName.substring(methodName.indexOf(WebsocketsCipher.decryptString("")) + 1);
				log.debug(WebsocketsCipher.decryptString("") + scopeName + WebsocketsCipher.decryptString("") + methodName);
				// Walks the scope's service handler names only to log them at debug level.
				Iterator<String> iter = sessionAttributes.getConnection().getScope().getServiceHandlerNames().iterator();
				log.debug(WebsocketsCipher.decryptString("") + sessionAttributes.getConnection().getScope().getName());
				while(iter.hasNext()) {
					log.debug(WebsocketsCipher.decryptString("") + iter.next());
				}
				
				target = sessionAttributes.getConnection().getScope().getServiceHandler(scopeName);
				if (target == null) {
					target = sessionAttributes.getConnection().getScope().getHandler();
				}
			}
			generic.setReturnMethodName(returnMethodName);
			generic.setMethodName(methodName);
			
			// Names without a separator, or without a matching service, are invoked on the scope
			// handler.
			if (target == null) {
				target = sessionAttributes.getConnection().getScope().getHandler();
			}
			
			// the client's arguments, as Java values
			for (JsonElement param : params) {
				generic.addParameter(new BMParameter(JSONConverter.get(param)));
			}
			generic.setTarget(target);
			generic.invoke();
			// When the invoke produces a returnable call, its parameters are serialised with
			// writeValue and sent straight to the session as a JSON invoke instead of through the
			// decoder output.
			if (generic.getReturnableInvoke() != null) {				
				JsonArray methodParamArray = new JsonArray();
				BMParameter[] bmParams = generic.getReturnableInvoke().getParams();
				for (BMParameter p : bmParams) {					
					methodParamArray.add(WebsocketsMinaConnection.writeValue(p.getValue(), true));
				}
				JsonObject responseJson = WebsocketsMinaConnection.writeInvoke(generic.getReturnableInvoke().getMethodName(), generic.getReturnableInvoke().getReturnMethodName(), methodParamArray);
				
				sessionAttributes.getConnection().writeToSession(responseJson);
			}
			
			return null;
		}
	}

	/**
	 * Builds registry info from the app id (with one leading character stripped when it matches
	 * the decrypted prefix), player counts and slot read as shorts, and nested device and address
	 * objects. The device is then given the same BMAddress object, so both refer to one address.
	 */
	private BMRegistryInfo parseRegistryInfo(JsonObject registryInfo) {
		BMRegistryInfo reg = new BMRegistryInfo();
		String appName = registryInfo.get(WebsocketsCipher.decryptString("")).getAsString();
		if (appName.startsWith(WebsocketsCipher.decryptString(""))) {
			appName = appName.substring(1);
		}
		
		reg.setAppId(appName);
		reg.setCurrentPlayers(registryInfo.get(WebsocketsCipher.decryptString("")).getAsShort());
		reg.setDevice(parseDevice(registryInfo.get(WebsocketsCipher.decryptString("")).getAsJsonObject()));
		reg.setDeviceAddress(parseAddress(registryInfo.get(WebsocketsCipher.decryptString("")).getAsJsonObject()));
		reg.setMaxPlayers(registryInfo.get(WebsocketsCipher.decryptString("")).getAsShort());
		reg.setSlotId(registryInfo.get(WebsocketsCipher.decryptString("")).getAsShort());
		reg.getDevice().setAddress(reg.getDeviceAddress());
		
		return reg;
	}

	/**
	 * Gson's get returns null for a missing key, so a missing field ends in a NullPointerException
	 * here.
	 */
	private BMAddress parseAddress(JsonObject address) {
		BMAddress ret = new BMAddress();
		ret.setAddress(address.get(WebsocketsCipher.decryptString("")).getAsString());
		ret.setReliablePort(address.get(WebsocketsCipher.decryptString("")).getAsInt());
		ret.setUnreliablePort(address.get(WebsocketsCipher.decryptString("")).getAsInt());
		return ret;
	}

	private BMDevice parseDevice(JsonObject device) {
		// Device type text must match a BMDeviceType constant name exactly, or valueOf throws.
		return AbstractDevice.build(device.get(WebsocketsCipher.decryptString("")).getAsString(), device.get(WebsocketsCipher.decryptString("")).getAsString(), BMDeviceType.valueOf(device.get(WebsocketsCipher.decryptString("")).getAsString()));
	}

	private String decodePayloadText(FrameHeader frameHeader,
			byte[] payload) {
		String payloadText = null;
		//check opCode before we continue: only text (1) and binary (2) frames carry data
		if (frameHeader.opCode == 1 || frameHeader.opCode == 2) {
			log.debug(new String(payload) + WebsocketsCipher.decryptString(""));
			// Converts with the platform default charset.
			payloadText = new String(payload);
		}
		return payloadText;
	}

	/**
	 * Builds one unmasked, unfragmented frame with FIN set and frameType ORed into the low bits,
	 * so only values 0 to 15 leave the flag bits clear. The length uses one byte below 126, a
	 * 16-bit field up to 65535, and otherwise a 64-bit field. A 300-byte message gets byte2 = 126,
	 * then 0x01 and 0x2C, for 304 bytes in total.
	 */
	public static byte[] encodeFrame(int frameType, byte[] message) {
		byte[] ret = null;

		byte byte1 = 0;
		byte byte2 = 0;

		boolean FIN = true; // frames are never fragmented

		// byte 1
		if (FIN) {
			byte1 = (byte) (byte1 | 0x80);
		}
		
		byte1 = (byte) (byte1 | frameType);

		// byte 2
		if (message.length < 126) {
			byte2 = (byte) (byte2 | message.length);
			ret = new byte[2 + message.length];
			ret[0] = byte1;
			ret[1] = byte2;
			System.arraycopy(message, 0, ret, 2, message.length);
		} else if (message.length <= 65535) {
			byte2 = (byte) (byte2 | 126);
			ret = new byte[2 + 2 + message.length];
			ret[0] = byte1;
			ret[1] = byte2;
			// next bytes are the two byte length without a mask
			ret[2] = (byte) ((message.length>>8)&0xFF);
			ret[3] = (byte) (message.length&0xFF);
			System.arraycopy(message, 0, ret, 4, message.length);
		} else {
			byte2 = (byte) (byte2 | 127);
			// next 8 bytes are the length without a mask; only the low four bytes are set
			ret = new byte[2 + 8 + message.length];
			ret[0] = byte1;
			ret[1] = byte2;
			ret[2] = 0;
			ret[3] = 0;
			ret[4] = 0;
			ret[5] = 0;
			ret[6] = (byte) ((message.length>>24)&0xFF);
			ret[7] = (byte) ((message.length>>16)&0xFF);
			ret[8] = (byte) ((message.length>>8)&0xFF);
			ret[9] = (byte) (message.length&0xFF);
			System.arraycopy(message, 0, ret, 10, message.length);
		}
		return ret;
	}

	private void readExtendedHeader(FrameHeader frameHeader, IoBuffer in) {
		byte[] arr = in.array();
		// The extended length, then the mask key, follow the two base bytes; for length 126, the
		// bytes 0x01 0x2C give (1 << 8) | 44 = 300.
		int i = in.arrayOffset() + in.position() + 2; // extended length starts at index 2
		if (frameHeader.payloadLen == 126) {
			frameHeader.payloadLen = ((arr[i++] & 0xFF)<<8) 
					| (arr[i++] & 0xFF);
		} else if (frameHeader.payloadLen == 127) {
			frameHeader.payloadLen = ((arr[i++] & 0xFF)<<56) 
					| ((arr[i++] & 0xFF)<<48)
					| ((arr[i++] & 0xFF)<<40)
					| ((arr[i++] & 0xFF)<<32)
					| ((arr[i++] & 0xFF)<<24)
					| ((arr[i++] & 0xFF)<<16)
					| ((arr[i++] & 0xFF)<<8)
					| (arr[i++] & 0xFF);
		}
		if (frameHeader.isMasked) {
			frameHeader.maskingVal[0] = (byte)(arr[i++] & 0xFF);
			frameHeader.maskingVal[1] = (byte)(arr[i++] & 0xFF);
			frameHeader.maskingVal[2] = (byte)(arr[i++] & 0xFF);
			frameHeader.maskingVal[3] = (byte)(arr[i++] & 0xFF);
		}
	}

	private boolean decodeHandshake(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) {
		// the request ends at its first empty line: until it has all come, its bytes stay in the buffer for the next
		// read, and what follows it is left there
		int end = -1;
		// Accepts both LF LF and LF CR LF as the blank line; end points just past it.
		for (int i = in.position(); end < 0 && i < in.limit() - 1; i++) {
			if (in.get(i) == '\n' && in.get(i + 1) == '\n') {
				end = i + 2;
			} else if (in.get(i) == '\n' && i < in.limit() - 2 && in.get(i + 1) == '\r' && in.get(i + 2) == '\n') {
				end = i + 3;
			}
		}
		if (end < 0) {
			return false;
		}
		String resourceDescriptor = null;
		Map<String, String> requestHeader = new HashMap<String, String>();
		Scanner s = null;
		String line = null;
		try {
			// Only the request bytes are taken out as a slice, so any frame bytes that follow stay
			// in the buffer.
			s = new Scanner(in.getSlice(end - in.position()).asInputStream());
			line = s.nextLine();
		} catch (NoSuchElementException e) { 
			s.close();
			return false;
		}
		if (line != null && line.length() > 0) {
			// The request line is split with the decrypted separator; the second token is used as
			// the resource when there are more than two tokens, and one leading character is
			// stripped when it matches the decrypted prefix.
			String parts[] = line.split(WebsocketsCipher.decryptString(""));
			if (parts.length > 2) {
				resourceDescriptor = parts[1];		
				log.debug(WebsocketsCipher.decryptString("") + resourceDescriptor);
			}
		}
		if (resourceDescriptor != null && resourceDescriptor.startsWith(WebsocketsCipher.decryptString(""))) {
			resourceDescriptor = resourceDescriptor.substring(1);
		}

		// The RFC 6455 handshake is assumed unless one of two decrypted header names appears, in
		// which case the older handshake object is written at the blank line.
		boolean hybi10 = true;
		try {
			while ((line = s.nextLine()) != null) {
				if(line.isEmpty()) {
					// end of the request headers
					if (!hybi10) {
						out.write(new WebSocketProtocolHandshake(requestHeader, resourceDescriptor));
					} else {
						out.write(new WebsocketProtocolHandshake6455(requestHeader, resourceDescriptor));
					}
					s.close();
					return true;
				}
				// Each header is split once into name and value; lines without the separator are
				// skipped, and a repeated name keeps its last value in the HashMap.
				String parts[] = line.split(WebsocketsCipher.decryptString(""), 2);
				if(parts.length!=2) {
					continue;
				}
				if (parts[0].toLowerCase().equals(WebsocketsCipher.decryptString("")) || parts[0].toLowerCase().equals(WebsocketsCipher.decryptString(""))) {
					hybi10 = false;
				}
				requestHeader.put(parts[0].trim(),parts[1].trim());
			}
		} catch (NoSuchElementException e) { }
		s.close();
		return false;			
	}

	/**
	 * Reads the two base bytes at index i. For example, 0x81 0xFE gives final = true, opcode = 1,
	 * masked = true and length code 0x7E = 126, meaning a 16-bit length follows.
	 */
	private FrameHeader parseFrameHeader(byte[] arr, int i) {
		byte byte1 = (byte) (arr[i++] & 0xFF);
		FrameHeader frameHeader = new FrameHeader();
		frameHeader.isFinal = ((byte1 >> 7) & 1) == 1;
		//next three bits not currently used
		frameHeader.opCode = byte1 & OPCODE_MASK;
		byte byte2 = (byte) (arr[i++] & 0xFF); 
		frameHeader.isMasked = (byte2 & MASK_BIT) != 0;
		frameHeader.payloadLen = byte2 & PAYLOAD_LEN_MASK;
		return frameHeader;
	}
	
}
