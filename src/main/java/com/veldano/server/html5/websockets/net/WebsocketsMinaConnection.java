/*
 * Serves one WebSocket client as a Red5 connection: incoming BMInvoke packets arrive through
 * messageReceived, and outgoing calls are turned into JSON objects written to the MINA session as
 * single unmasked text frames. handleInvoke maps the method name to a built-in operation
 * (register, unregister, update, list clients, relay, visibility) or else dispatches it to a scope
 * handler and sends back any return call. Registration in connectClient builds a Device record,
 * adds it to the shared data manager and joins the Red5 scope, removing the device again if the
 * join fails. setIOSession and setServer must be called before messages are handled, since
 * sending, attribute lookup and scope lookup read those fields.
 */
package com.veldano.server.html5.websockets.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.client.Device;
import com.veldano.server.secondscreen.client.IDevice;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMArray;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.net.NetworkUtil;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.secondscreen.session.ISecondScreenCapableConnection;
import com.veldano.server.secondscreen.session.ISecondScreenSessionAttributeStore;

import java.net.SocketAddress;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.Server;
import org.red5.server.api.IConnection;
import org.red5.server.api.IContext;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Packet;
import org.slf4j.Logger;

/**
 * Websockets connection
 *
 */
public class WebsocketsMinaConnection extends RTMPConnection implements ISecondScreenCapableConnection {
	
	/**
	 * Logger
	 */
	protected static Logger log = Red5LoggerFactory.getLogger(WebsocketsMinaConnection.class);

	public static final int VERSION = 31;
	
	/**
	 * Type code written into the type property of every invoke message by writeInvoke.
	 */
	public static final int INVOKE = 32;
	
	public static final int PING = 35;
	
	public static final int ECHO = 36;
	
	/**
	 * Set in the first frame byte to mark each frame as the final and only fragment.
	 */
	private static final int FIN_BIT = 0x80;
	
	/**
	 * Set by setIOSession; every write and every session-attribute lookup reads it, so it must be
	 * set first.
	 */
	private IoSession ioSession;
	
	/**
	 * Read only in connectClient to look up the global scope, so setServer must run before
	 * registration.
	 */
	private Server server;
	
	/**
	 * The base class's inactivity callback does nothing here.
	 */
	@Override
	protected void onInactive()
	{
	}
	
	/**
	 * Packets given to the RTMP write path are dropped; this connection sends only through
	 * writeToSession.
	 */
	@Override
	public void write(Packet out)
	{
	}
	
	/**
	 * Basic constructor.
	 */
	public WebsocketsMinaConnection()
	{
		super(null);
	}
	
	/**
	 * Create connection with given type
	 * @param type			Connection type
	 */
	public WebsocketsMinaConnection(String type)
	{
		super(type);
	}
	
	/**
	 * Raw buffers are dropped as well; all output goes through writeToSession.
	 */
	@Override
	public void writeRaw(IoBuffer out)
	{
	}
	
	/**
	 * Set session object
	 * 
	 * @param session
	 */
	public void setIOSession(IoSession session)
	{
		this.ioSession = session;
	}
	
	/**
	 * Converts params to a JSON argument array with every element wrapped, so a BMRegistryInfo
	 * arrives as a nested object, then sends the whole call as one text frame.
	 */
	@Override
	public void invoke(String methodName, Object[] params) {
		log.debug(WebsocketsCipher.decryptString(""), methodName, params);
    	JsonArray args = new JsonArray();
    	// Only an array whose runtime type is BMParameter[] is unwrapped to parameter values; an
    	// Object[] holding BMParameter elements is written element by element as it is.
    	if(params instanceof BMParameter[]) {
    		BMParameter[] bmArgs = (BMParameter[]) params;
        	for(BMParameter p : bmArgs) {
        		JsonObject j = writeValue(p.getValue(), true);
        		args.add(j);
        	}    		
    	} else {
    		for(Object o : params) {
    			JsonObject j = writeValue(o, true);
        		args.add(j);
    		}
    	}
    	JsonObject invoke = writeInvoke(methodName, WebsocketsCipher.decryptString(""), args);
    	writeToSession(invoke);
    }
	
	/**
	 * Logs whether the session is connected but writes either way; setting the buffer order does
	 * not change bytes that are already encoded.
	 */
	public void writeToSession(JsonObject msg) {
		log.debug(WebsocketsCipher.decryptString(""), ioSession.isConnected());
		// Opcode 1 is the WebSocket text frame; getBytes() encodes the JSON with the platform
		// default charset.
		byte[] encoded = encodeFrame(1, msg.toString().getBytes());
    	IoBuffer buf = IoBuffer.wrap(encoded);
    	buf.order(ByteOrder.BIG_ENDIAN);
    	ioSession.write(buf);
	}
	
	/**
	 * Builds an unmasked frame in the WebSocket length format: under 126 bytes the length fits in
	 * byte 1; up to 65535 it is 126 followed by a 2-byte big-endian length; larger payloads use
	 * 127 and an 8-byte length whose top four bytes are zero because an array length fits in an
	 * int. E.g. a 200-byte text payload gives 0x81, 126, 0x00, 0xC8 and 204 bytes in all.
	 */
	public static byte[] encodeFrame(int opCode, byte[] payload) {
        byte[] frame = null;
        int cbFrame = 0;
        // Only the low four bits of opCode are kept, and the three reserved bits stay clear.
        byte header = (byte) (FIN_BIT | (opCode & 0x0F));
        if (payload.length < 126) {
            cbFrame = 2;
            byte b1 = (byte) ((payload.length & 0x7F) | 0);
            frame = new byte[cbFrame + payload.length];
            frame[0] = header;
            frame[1] = b1;
            System.arraycopy(payload, 0, frame, cbFrame, payload.length);
        } else if (payload.length <= 0xFFFF) {
            cbFrame = 4;
            byte b1 = (byte)(126 | 0);
            frame = new byte[cbFrame + payload.length];
            frame[0] = header;
            frame[1] = b1;
            frame[2] = (byte) ((payload.length >> 8) & 0xFF);;
            frame[3] = (byte) (payload.length & 0xFF);
            System.arraycopy(payload, 0, frame, cbFrame, payload.length);
        } else {
            cbFrame = 10;
            byte b1 = (byte)(127 | 0);
            frame = new byte[cbFrame + payload.length];
            frame[0] = header;
            frame[1] = b1;

            frame[2] = (byte) 0;
            frame[3] = (byte) 0;
            frame[4] = (byte) 0;
            frame[5] = (byte) 0;
            frame[6] = (byte)((payload.length >> 24) & 0xFF);
            frame[7] = (byte)((payload.length >> 16) & 0xFF);
            frame[8] = (byte)((payload.length >> 8) & 0xFF);;
            frame[9] = (byte)(payload.length & 0xFF);
            System.arraycopy(payload, 0, frame, cbFrame, payload.length);
        }
        return frame;
    }
	
	/**
	 * Builds the invoke message with four fields: the argument array, the method name, the name to
	 * call back with a result and the INVOKE type code.
	 */
	public static JsonObject writeInvoke(String methodName, String returnMethodName, JsonArray args) {
		JsonObject jsonInvoke = new JsonObject();
		jsonInvoke.add(WebsocketsCipher.decryptString(""), args);
		jsonInvoke.addProperty(WebsocketsCipher.decryptString(""), methodName);
		jsonInvoke.addProperty(WebsocketsCipher.decryptString(""), returnMethodName);
		jsonInvoke.addProperty(WebsocketsCipher.decryptString(""), INVOKE);
		return jsonInvoke;
	}
	
	/**
	 * Picks the JSON form by runtime type: a BMRegistryInfo becomes its info object, nested under
	 * one key when wrapped; a BMInvoke becomes a full invoke message with each parameter wrapped,
	 * whatever wrapped says; anything else becomes a one-property object holding toString(). o
	 * must not be null, because its class name is logged first.
	 */
	public static JsonObject writeValue(Object o, boolean wrapped) {
		log.debug(WebsocketsCipher.decryptString(""), o.getClass().getName());
		JsonObject json = null;
		if(o instanceof BMRegistryInfo) {
			BMRegistryInfo info = (BMRegistryInfo) o;
			if(!wrapped)
				json = writeBMInfo(info);
			else {
				json = new JsonObject();
				JsonObject infoObj = writeBMInfo(info);
				json.add(WebsocketsCipher.decryptString(""), infoObj);
			}
				
		} else if(o instanceof BMInvoke) {
			BMInvoke inv = (BMInvoke) o;
			log.debug(WebsocketsCipher.decryptString(""), inv.getParams().length);
			JsonArray args = new JsonArray();
			for(BMParameter param : inv.getParams()) {
				JsonObject j = writeValue(param.getValue(), true);
				args.add(j);
			}
			json = writeInvoke(inv.getMethodName(), inv.getReturnMethodName(), args);
		}
		else {
			json = new JsonObject();
			json.addProperty(WebsocketsCipher.decryptString(""), o.toString());
		}
		return json;
	}
	
	/**
	 * Only the device part may fail: an exception from writeBMDevice, including a null device, is
	 * logged and that key left out, while the address is written without a guard.
	 */
	public static JsonObject writeBMInfo(BMRegistryInfo info) {
		log.debug(WebsocketsCipher.decryptString(""));
		JsonObject infoObj = new JsonObject();
		infoObj.addProperty(WebsocketsCipher.decryptString(""), info.getAppId());
		infoObj.addProperty(WebsocketsCipher.decryptString(""), info.getSlotId());
		infoObj.addProperty(WebsocketsCipher.decryptString(""), info.getMaxPlayers());
		infoObj.addProperty(WebsocketsCipher.decryptString(""), info.getCurrentPlayers());
		try {
			JsonObject dev = writeBMDevice(info.getDevice());
			infoObj.add(WebsocketsCipher.decryptString(""), dev);
		} catch(Exception ex) {
			log.warn(WebsocketsCipher.decryptString(""), ex);
		}
		JsonObject addr = writeBMAddress(info.getDeviceAddress());
		infoObj.add(WebsocketsCipher.decryptString(""), addr);
		return infoObj;
	}
	
	public static JsonObject writeBMAddress(BMAddress address) {
		JsonObject addr = new JsonObject();
		addr.addProperty(WebsocketsCipher.decryptString(""), address.getAddress());
		addr.addProperty(WebsocketsCipher.decryptString(""), address.getReliablePort());
		addr.addProperty(WebsocketsCipher.decryptString(""), address.getUnreliablePort());
		return addr;
	}
	
	/**
	 * Throws for a null device so that writeBMInfo can leave the field out; the device type is
	 * written through toString().
	 */
	public static JsonObject writeBMDevice(BMDevice dev) throws Exception {
		JsonObject jsonObj = new JsonObject();
		if(dev == null)
			throw new Exception(WebsocketsCipher.decryptString(""));
		jsonObj.addProperty(WebsocketsCipher.decryptString(""), dev.getDeviceId());
		jsonObj.addProperty(WebsocketsCipher.decryptString(""), dev.getDeviceName());
		jsonObj.addProperty(WebsocketsCipher.decryptString(""), dev.getDeviceType().toString());
		return jsonObj;
	}
	
	/**
	 * Only BMInvoke payloads are acted on; any other payload is logged and dropped.
	 */
	public void messageReceived(BMPacket p) {
	    log.debug(WebsocketsCipher.decryptString(""), p.toString());
		if(p instanceof BMPacket) {
			Object message = p.getPayload();
			if(message instanceof BMInvoke) {
			    BMInvoke invoke = (BMInvoke) message;
			    handleInvoke(invoke);
			}
		}
	}
	
	/**
	 * Maps a method name to a built-in operation code 1 to 6 for handleInvoke; 0 means no match
	 * and sends the call on to a scope handler.
	 */
	private int opcodeFor(String methodName)
	{
	    if(methodName.equals(WebsocketsCipher.decryptString(""))) 
	    {
	        return 1;
	    }
	    else if(methodName.equals(WebsocketsCipher.decryptString(""))) 
	    {
            return 2;
        }
	    else if(methodName.equals(WebsocketsCipher.decryptString(""))) 
	    {
            return 3;
        }
	    else if(methodName.equals(WebsocketsCipher.decryptString("")))
	    {
	        return 4;
	    }
	    else if(methodName.equals(WebsocketsCipher.decryptString("")))
        {
            return 5;
        }
        else if(methodName.equals(WebsocketsCipher.decryptString("")))
        {
            return 6;
        }
	    return 0;
	}
	
	/**
	 * Session attributes are looked up once and shared by every branch below.
	 */
	private void handleInvoke(BMInvoke invoke) {
		log.debug(WebsocketsCipher.decryptString("")+invoke.getMethodName());
	    WebsocketsSessionAttributes sessionAttrs = WebsocketsSessionAttributes.getSessionAttributes(ioSession);
	    int opcode = opcodeFor(invoke.getMethodName());
	    log.debug(WebsocketsCipher.decryptString("")+opcode);
	    switch(opcode)
	    {
	        // Register: the app id is replaced by the session's context path before connecting,
	        // and the caller always gets a reply to its return method carrying true or false; the
	        // connect notification goes out only on success, after the reply.
	        case 1:
	            BMRegistryInfo registryInfo = (BMRegistryInfo) invoke.getParams()[0].getValue();
	            String returnMethodName = invoke.getReturnMethodName();
	            BMInvoke returnInvoke = new BMInvoke(returnMethodName);
	            if(!registryInfo.getAppId().equals(sessionAttrs.getWebsocketsContextPath()))
	            {
	                registryInfo.setAppId(sessionAttrs.getWebsocketsContextPath());
	            }
	            if(connectClient(invoke.getParams()))
	            {
	                returnInvoke.addParameter(new BMParameter(true));
	                JsonObject json = writeValue(returnInvoke, false);
	                writeToSession(json);
	                SecondScreen.getClientNotificationService().onClientConnect(getScope(), registryInfo);
	            }
	            else
	            {
	                returnInvoke.addParameter(new BMParameter(false));
	                JsonObject json = writeValue(returnInvoke, false);
	                writeToSession(json);
	            }
	            break;
	        // Unregister: the device entry is removed and listeners told while the session's
	        // registry info is still at hand, then the session is closed without waiting for
	        // pending writes.
	        case 2:
	            removeDevice(sessionAttrs);
	            SecondScreen.getClientNotificationService().onClientDisconnect(getScope(), sessionAttrs.getBMRegistryInfo());
	            ioSession.closeNow();
	            break;
	        // Update: parameter 0 must be a BMRegistryInfo; updateRegistry applies it only to a
	        // device registered from this connection's address.
	        case 3:
	            updateRegistry(sessionAttrs, (BMRegistryInfo) invoke.getParams()[0].getValue());
	            break;
	        // List clients: an optional first parameter, parsed from its string form, picks hosts
	        // (true) or non-hosts (false), and any text other than true in any case counts as
	        // false; with no parameter hosts are listed. The whole list is sent as one argument to
	        // the return method.
	        case 4:
	        	Object[] clientArgs = new Object[1];
	        	if(invoke.getParams() != null && invoke.getParams().length > 0) {
	        		clientArgs[0] = collectClients(sessionAttrs, Boolean.valueOf(invoke.getParams()[0].getValue().toString()));
	        	} else {
	        		clientArgs[0] = collectClients(sessionAttrs, true);
	        	}
	            invoke(invoke.getReturnMethodName(), clientArgs);
	            break;
	        // Relay: the sender comes from the session's registry info, not from the message;
	        // parameter 0 names the target and parameter 1 holds the payload.
	        case 5:
	            registryInfo = (BMRegistryInfo) invoke.getParams()[0].getValue();
	            BMExternalisable payload = (BMExternalisable) invoke.getParams()[1].getValue();
	            SecondScreen.getClientNotificationService().onClientRelayRequest(getScope(), sessionAttrs.getBMRegistryInfo(), registryInfo, payload);
	            break;
	        // Visibility: parameters 0 and 1 are optional booleans for visible and notify, both
	        // true by default; the device flag is set even when notify is false, and only the
	        // notification is skipped.
	        case 6:
	            boolean visible = true;
	            boolean notify = true;
	            if(invoke.getParams().length > 0) {
	                visible = Boolean.valueOf(invoke.getParams()[0].getValue().toString());
	            }
	            if(invoke.getParams().length > 1) {
                    notify = Boolean.valueOf(invoke.getParams()[1].getValue().toString());
                }
	            IDevice device = SecondScreen.getDataManager().getDeviceByDeviceId(sessionAttrs.getBMRegistryInfo().getDevice().getDeviceId(), true);
	            if(device != null)
	            {
	                device.setVisible(visible);
	                if(notify) {
	                    SecondScreen.getClientNotificationService().onClientVisibility(this, visible, notify);
	                }
	            }
	            break;
	        // Any other name is a call into the scope. A name whose separator sits after its first
	        // character is split at the first occurrence, and the method part starts one character
	        // past it; if no service handler has that name, or the name was not split, the scope's
	        // own handler is the target.
	        default:
	            String methodName = invoke.getMethodName();
	            Object obj = null;
	            if(methodName.indexOf(WebsocketsCipher.decryptString("")) > 0)
	            {
	                String serviceName = invoke.getMethodName().substring(0, invoke.getMethodName().indexOf(WebsocketsCipher.decryptString("")));
	                String newMethod = invoke.getMethodName().substring(invoke.getMethodName().indexOf(WebsocketsCipher.decryptString(""))+1);
	                log.debug(WebsocketsCipher.decryptString("")+serviceName+WebsocketsCipher.decryptString("")+newMethod);
	                // This loop only logs the registered service handler names.
	                Iterator<String> it = getScope().getServiceHandlerNames().iterator();
	                log.debug(WebsocketsCipher.decryptString("")+getScope().getName());
	                while(it.hasNext())
	                {
	                    log.debug(WebsocketsCipher.decryptString("")+it.next());
	                }
	                obj = getScope().getServiceHandler(serviceName);
	                if(obj == null)
	                {
	                    obj = getScope().getHandler();
	                }
	                invoke.setMethodName(newMethod);
	            }
	            if(obj == null)
	            {
	                obj = getScope().getHandler();
	            }
	            invoke.setTarget(obj);
	            invoke.invoke();
	            // If the target produced a return call, its parameters are written wrapped and
	            // sent back as a new invoke.
	            if(invoke.getReturnableInvoke() != null)
	            {
	            	JsonArray args = new JsonArray();
	                BMParameter[] params = invoke.getReturnableInvoke().getParams();
	                for(BMParameter p : params) {
	                	JsonObject j = writeValue(p.getValue(), true);
	            		args.add(j);
	                }
	                JsonObject json = writeInvoke(invoke.getReturnableInvoke().getMethodName(), invoke.getReturnableInvoke().getReturnMethodName(), args);
	                writeToSession(json);
	            }
	            break;
	    }
	}
	
	/**
	 * Scans the client connections of the session's scope and keeps only visible connections whose
	 * registry remote address matches the caller's. includeHosts = true keeps only hosts and false
	 * only non-hosts: a non-host connection with includeHosts true matches no branch and is left
	 * out. Nothing here excludes the calling connection itself.
	 */
	private Object[] collectClients(WebsocketsSessionAttributes sessionAttrs, boolean includeHosts) {
		log.debug(WebsocketsCipher.decryptString(""), includeHosts);
		Set<IConnection> conns = sessionAttrs.getConnection().getScope().getClientConnections();
		Iterator<IConnection> it = conns.iterator();
		BMArray arr = new BMArray();
		while(it.hasNext()) 
		{
		    IConnection conn = it.next();
		    log.trace(WebsocketsCipher.decryptString(""), conn);
		    if(conn instanceof ISecondScreenCapableConnection)
		    {
		        ISecondScreenSessionAttributeStore subAttr = ((ISecondScreenCapableConnection)conn).getSecondScreenSessionAttributes();
                if(!subAttr.getBMRegistryInfo().getDevice().getVisible()) {
                    log.debug(WebsocketsCipher.decryptString(""), conn);
                    continue;
                } else if(!sameRemoteAddress(sessionAttrs, subAttr)) {
                	continue;
                } else if(subAttr.getBMRegistryInfo().isHost() && includeHosts) {
                    log.debug(WebsocketsCipher.decryptString(""), conn);
		            arr.addValue(subAttr.getBMRegistryInfo());
		        } else if(subAttr.getBMRegistryInfo().isHost() && !includeHosts)
		        {
		            log.debug(WebsocketsCipher.decryptString(""), conn);
		            continue;
		        }
		        else if(!subAttr.getBMRegistryInfo().isHost() && !includeHosts)
		        {
		            log.debug(WebsocketsCipher.decryptString(""), conn);
		            arr.addValue(subAttr.getBMRegistryInfo());
		        }
		    }
		}
		// Hosts held by the data manager under the caller's remote address are also added when
		// their app id matches; the double cast only changes the list's element type.
		if(includeHosts) {
			// Add the remote hosts registered for the same address and application
			List<BMRegistryInfo> remoteHosts = (List<BMRegistryInfo>) (List) SecondScreen.getDataManager().getRemoteHosts().get(sessionAttrs.getBMRegistryInfo().getRemoteAddress());
			for(BMRegistryInfo r : remoteHosts) {
				if(r.getAppId().equals(sessionAttrs.getBMRegistryInfo().getAppId())) {
					arr.addValue(r);
				}
			}
			
		}
		log.trace(WebsocketsCipher.decryptString("")+arr.values.length);
		return arr.values;
	}
	
	/**
	 * Compares the remote address stored in each registry info, not the socket addresses.
	 */
	private boolean sameRemoteAddress(ISecondScreenSessionAttributeStore attr1, ISecondScreenSessionAttributeStore attr2) {
	    return attr1.getBMRegistryInfo().getRemoteAddress().equals(attr2.getBMRegistryInfo().getRemoteAddress());
	}
	
	/**
	 * Writes the remoteAddress field inherited from the base class, which getRemoteAddress returns
	 * and which removeDevice and updateRegistry read.
	 */
	public void setRemoteAddress(String address) {
	    this.remoteAddress = address;
	}
	
	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}
	
	/**
	 * Removal is keyed by the session's device id together with this connection's remote address.
	 */
	private void removeDevice(WebsocketsSessionAttributes sessionAttrs) {
	    SecondScreen.getDataManager().removeDeviceById(sessionAttrs.getBMRegistryInfo().getDevice().getDeviceId(), this.getRemoteAddress());
	}
	
	private void updateRegistry(WebsocketsSessionAttributes sessionAttrs, BMRegistryInfo registry) {
		log.debug(WebsocketsCipher.decryptString(""), registry);
        IDevice device = SecondScreen.getDataManager().getDeviceByDeviceId(registry.getDevice().getDeviceId(), false);
        // only a device registered from this connection's address is updated
        if(device != null && getRemoteAddress().equals(device.getAddress()))
        {
            // Only the name and player counts are copied to the stored device; the session's
            // registry info is then replaced by the received one and listeners are told.
            device.setName(registry.getDevice().getDeviceName());
            device.setCurrentPlayers(registry.getCurrentPlayers());
            device.setMaxPlayers(registry.getMaxPlayers());
            sessionAttrs.setRegistryInfo(registry);
            SecondScreen.getClientNotificationService().onClientUpdate(getScope(), registry);
        }
    }
	
	/**
	 * Returns true only when the scope resolves, the device is added to the data manager and
	 * connect succeeds; a connection that is already connected, a missing global scope, a zero
	 * slot or any exception gives false. params[0] must hold a BMRegistryInfo.
	 */
	private boolean connectClient(BMParameter[] params) {
	    WebsocketsSessionAttributes sessionAttrs = WebsocketsSessionAttributes.getSessionAttributes(ioSession);
	    BMRegistryInfo regInfo = (BMRegistryInfo) params[0].getValue();
	    String appScope = regInfo.getAppId();
	    log.debug(WebsocketsCipher.decryptString("")+appScope);
        // Drops the last character when the app id ends with the suffix, then maps one special
        // value to the default app id; the result names both the scope and the device domain.
        if(appScope.endsWith(WebsocketsCipher.decryptString("")))
        {
            appScope = appScope.substring(0, appScope.length()-1);
        }
        if(appScope.equals(WebsocketsCipher.decryptString("")))
        {
            appScope = SecondScreen.getDefaultAppId();
        }
        String contextPath = appScope;
        if(!isConnected())
        {
            log.debug(WebsocketsCipher.decryptString(""));
            String type = WebsocketsCipher.decryptString("");
            setup(type, appScope, new HashMap<String,Object>());
            // server must already be set through setServer; a null global scope falls through to
            // false.
            IGlobalScope global = server.lookupGlobal(type, appScope);
            if(global != null)
            {
                IContext context = global.getContext();
                IScope scope = null;
                try
                {
                    scope = context.resolveScope(global, appScope);
                    if(scope == null) {
                        return false;
                    } else if(log.isTraceEnabled()) {
                        log.trace(WebsocketsCipher.decryptString(""), scope);
                    } else {
                        log.debug(WebsocketsCipher.decryptString(""), scope.getName());
                    }
                    // The unwrapped parameter values become the arguments passed to connect.
                    Object[] args = new Object[params.length];
                    for(int i = 0; i < params.length; i++)
                    {
                        args[i] = params[i].getValue();
                    }
                    // The remote address text is trimmed: a leading marker character is dropped,
                    // and if the separator appears after the first character, everything from it
                    // on is cut; a private address is then replaced by a fixed value.
                    String address = sessionAttrs.getRemoteWebsocketAddress().toString();
                    if(address.startsWith(WebsocketsCipher.decryptString("")))
                    {
                        address = address.substring(1);
                    }
                    if(address.indexOf(WebsocketsCipher.decryptString("")) > 0)
                    {
                        address = address.split(WebsocketsCipher.decryptString(""))[0];
                    }
                    if(NetworkUtil.isPrivate(address))
                    {
                        address = WebsocketsCipher.decryptString("");
                    }
                    regInfo.getDevice().setDomain(contextPath);
					// A failure to store the remote address is logged and registration goes on.
					try {
						regInfo.setRemoteAddress(address);
					} catch(Exception ex) {
						log.warn(WebsocketsCipher.decryptString(""), ex);
					}
                    // The Device copies the registry info field by field; its application id is
                    // the app id as received, while its domain uses the normalized scope name.
                    IDevice device = new Device();
                    device.setAddress(address);
                    device.setApplicationId(regInfo.getAppId());
                    device.setCreated(System.currentTimeMillis());
                    device.setCurrentPlayers(regInfo.getCurrentPlayers());
                    device.setDeviceId(regInfo.getDevice().getDeviceId());
                    device.setLocalAddress(regInfo.getDeviceAddress().getAddress());
                    device.setMaxPlayers(regInfo.getMaxPlayers());
                    device.setName(regInfo.getDevice().getDeviceName());
                    device.setRegistry(WebsocketsCipher.decryptString(""));                    
                    device.setReliablePort(regInfo.getDeviceAddress().getReliablePort());
                    device.setUnreliablePort(regInfo.getDeviceAddress().getUnreliablePort());
                    device.setType(regInfo.getDevice().getDeviceType().getStringId());
                    device.setVisible(true);
                    device.setDomain(contextPath);
                    regInfo.getDevice().setDomain(contextPath);
                    // Slot 1 asks the data manager for a slot for this address; a result of 0
                    // means none, and registration fails before anything is added. Any other slot
                    // id is kept as sent.
                    if(regInfo.getSlotId() == 1)
                    {
                        short slotId = SecondScreen.getDataManager().checkSlotId(regInfo, address);
                        regInfo.setSlotId(slotId);
                        device.setSlotId(slotId);
                        log.debug(WebsocketsCipher.decryptString("")+slotId);
                        if(slotId == 0)
                            return false;
                        else
                        {
                            if(SecondScreen.getDataManager().addDevice(device, true, false)) 
                            {
                                log.debug(WebsocketsCipher.decryptString(""));
                                // If joining the scope fails after the device was added, the entry
                                // is removed so the data manager holds no device for a connection
                                // that never joined.
                                if(this.connect(scope, args)) 
                                {
                                    log.debug(WebsocketsCipher.decryptString("")+getScope()+WebsocketsCipher.decryptString("")+address);
                                    sessionAttrs.setRegistryInfo(regInfo);
                                    regInfo.getDevice().setDomain(device.getDomain());
                                    return true;
                                }
                                log.debug(WebsocketsCipher.decryptString("")+getScope()+WebsocketsCipher.decryptString("")+address);
                                SecondScreen.getDataManager().removeDeviceById(device.getDeviceId(), address);
                                return false;
                            }
                            else
                                log.debug(WebsocketsCipher.decryptString(""));
                                return false;
                        }
                    } 
                    else
                    {
                        // Same add, connect and removal steps as above, without slot assignment.
                        if(SecondScreen.getDataManager().addDevice(device, true, false)) 
                        {
                            if(this.connect(scope, args)) 
                            {
                                log.debug(WebsocketsCipher.decryptString("")+getScope()+WebsocketsCipher.decryptString("")+address);
                                sessionAttrs.setRegistryInfo(regInfo);
                                return true;
                            }
                            log.debug(WebsocketsCipher.decryptString("")+getScope()+WebsocketsCipher.decryptString("")+address);
                            SecondScreen.getDataManager().removeDeviceById(device.getDeviceId(), address);
                            return false;
                        }
                        else
                            log.debug(WebsocketsCipher.decryptString(""));
                            return false;
                    }
                }
                catch(Exception ex) 
                {
                    // Any exception from scope resolution or registration is logged and reported
                    // as failure.
                    log.warn(WebsocketsCipher.decryptString(""), ex);
                    return false;
                }
                
            }
        }
        return false;
	}
	
	public void setServer(Server server) {
		this.server = server;
	}
	
	/**
	 * Reads the attributes stored on the MINA session each time, so it reflects setRegistryInfo
	 * calls made during registration and update.
	 */
	@Override
	public ISecondScreenSessionAttributeStore getSecondScreenSessionAttributes() {
		return WebsocketsSessionAttributes.getSessionAttributes(ioSession);
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return ioSession.getRemoteAddress();
	}
	
	/**
	 * Sends any externalisable value unwrapped, as its own JSON message.
	 */
	@Override
	public void sendMessage(BMExternalisable ext) {
		JsonObject json = writeValue(ext, false);
    	writeToSession(json);
	}
	
	@Override
	public IoSession getSession() {
		return this.ioSession;
	}

	/**
	 * Sends a one-field JSON object holding the current time in milliseconds as a text frame; no
	 * reply is awaited here.
	 */
	@Override
	public void checkConnection() {
		JsonObject obj = new JsonObject();
		obj.addProperty(WebsocketsCipher.decryptString(""), System.currentTimeMillis());
		writeToSession(obj);
	}
	
}
