/*
 * Dispatches invoke messages that arrive on second-screen RTMP connections. messageReceived
 * unwraps BMPacket payloads that are BMInvoke objects, and handleInvoke maps the method name to a
 * command number through commandCode. Command 0 forwards the call to a scope service handler. The
 * other commands register a device and join the application scope (connectClient), unregister or
 * update a device, list visible peers and remote hosts (collectClients), relay a request to
 * another device, or change visibility. Device state is kept in the SecondScreen data manager and
 * in each connection's SecondScreenSessionAttributes; connectClient and updateDevice fill these
 * with the caller's registry info, which later commands read.
 */
package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.client.Device;
import com.veldano.server.secondscreen.client.IDevice;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.BMPacketType;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMArray;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.secondscreen.session.ISecondScreenCapableConnection;
import com.veldano.server.secondscreen.session.ISecondScreenSessionAttributeStore;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.Server;
import org.red5.server.api.IConnection;
import org.red5.server.api.IContext;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.ICommand;
import org.red5.server.net.rtmp.BaseRTMPHandler;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.ChunkSize;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.so.SharedObjectMessage;
import org.slf4j.Logger;

public class MultiScreenHandler extends BaseRTMPHandler {

	protected static Logger log = Red5LoggerFactory.getLogger(MultiScreenHandler.class);
	
	/**
	 * Injected through setServer and used only by connectClient to look up the global scope.
	 */
	private Server server;
	
	
	/**
	 * Only a BMPacket whose payload is a BMInvoke is handled; any other packet or payload is
	 * logged and dropped without a reply.
	 */
	public void messageReceived(RTMPConnection conn, Packet packet) {
	
		log.debug(StringDecryptor.decrypt(""), packet.toString());
		
		if(packet instanceof BMPacket){
			
			Object msg = ((BMPacket)packet).getPayload();
			if(msg instanceof BMInvoke){
				handleInvoke(conn, (BMInvoke) msg);
			}
		}
	}
	
	
	/**
	 * Normalizes the caller's address once, then runs one command. A name with no match in
	 * commandCode yields 0 and is treated as a service call, so an unknown command name raises no
	 * error and is sent to the scope handler instead.
	 */
	private void handleInvoke(RTMPConnection conn, BMInvoke invoke){
		
		
		log.debug(StringDecryptor.decrypt("") + invoke.getMethodName());

		// The cast is unconditional, so this works only with MultiscreenMinaConnection instances;
		// the attributes object also supplies the session, the sequence numbers and the caller's
		// stored registry info.
		SecondScreenSessionAttributes ssa = SecondScreenSessionAttributes.getSessionAttributes((MultiscreenMinaConnection)conn);
		String remoteAddress = ssa.getRemoteSocketAddress().toString();
		
		// Drops exactly one leading character when the text begins with the decoded prefix.
		if (remoteAddress.startsWith(StringDecryptor.decrypt(""))) {
			remoteAddress = remoteAddress.substring(1);
		}

		// The check is greater than zero, so a separator at index 0 leaves the text unchanged;
		// otherwise only the part before the first separator is kept.
		if (remoteAddress.indexOf(StringDecryptor.decrypt("")) > 0) {
			remoteAddress = remoteAddress.split(StringDecryptor.decrypt(""))[0];
		}
		
		// Private addresses other than one decoded exception are replaced by a single fixed value.
		// All such clients therefore end up with the same address string, and sameRemoteAddress
		// later groups them together.
		if (!remoteAddress.equals(StringDecryptor.decrypt("")) && NetworkUtil.isPrivate(remoteAddress) ) {
			remoteAddress = StringDecryptor.decrypt("");
		}

		int cmdId = commandCode(invoke.getMethodName());
		
		log.debug(StringDecryptor.decrypt("") + cmdId);
		
		switch(cmdId){
		
		// Generic call: a name made of service, separator and method is routed to that named
		// service handler, falling back to the scope handler when the scope has no such service.
		case 0:
			
			Object handler = null;
			if(invoke.getMethodName().indexOf(StringDecryptor.decrypt("")) > 0){
				String service = invoke.getMethodName().substring(0, invoke.getMethodName().indexOf(StringDecryptor.decrypt("")));
				// The method part starts one character after the separator's index.
				String method = invoke.getMethodName().substring(invoke.getMethodName().indexOf(StringDecryptor.decrypt(""))+1);
				log.debug(StringDecryptor.decrypt("") + service + StringDecryptor.decrypt("") + method);
				if(conn.getScope() != null && conn.getScope().getServiceHandlerNames() != null){
					
					Iterator<String> keys = conn.getScope().getServiceHandlerNames().iterator();
					log.debug(StringDecryptor.decrypt("") + conn.getScope().getName());

					// Only logs the registered service names; the iterator is not used again.
					while(keys.hasNext()){					
						log.debug(StringDecryptor.decrypt("") + keys.next());
					}
					
					handler = conn.getScope().getServiceHandler(service);
					
					if(handler == null){
						handler = conn.getScope().getHandler();
					}
					
					// The invoke is renamed to the bare method before it runs, so the handler sees
					// only the method part.
					invoke.setMethodName(method);
				}else{
					log.debug(StringDecryptor.decrypt(""));
				}
			}
			// Also covers names without a separator and scopes without service names; with no
			// scope at all the call is skipped and nothing is sent back.
			if(handler == null && conn.getScope() != null){
				handler = conn.getScope().getHandler();
			}
			
			if(handler != null){
				
				invoke.setTarget(handler);
				invoke.invoke();
				
				// A reply is sent only when the invoke produced a returnable invoke.
				if(invoke.getReturnableInvoke() != null){
					((MultiscreenMinaConnection) conn).sendMessage(invoke.getReturnableInvoke());
				}
			}
			
			break;
			
		// Connect and register: the first parameter must be a BMRegistryInfo, otherwise the cast
		// fails before any reply is built.
		case 1:
			
			
			BMRegistryInfo remoteInfo = (BMRegistryInfo) invoke.getParams()[0].getValue();
			// A failure to store the address is logged, and registration goes on with whatever
			// address the info already held.
			try {
				remoteInfo.setRemoteAddress(remoteAddress);
			} catch (Exception ie) {
				log.warn(StringDecryptor.decrypt(""), ie);
			}
			
			String method = invoke.getReturnMethodName();
			// The reply is assembled before connectClient runs, so a sequence number is used up
			// even when connecting fails; the true or false result parameter is added to
			// returnInvoke afterwards, before serialization.
			BMInvoke returnInvoke = new BMInvoke(method);
			BMPacket packet = new BMPacket();
			packet.setChannel(3);
			packet.setPacketType(BMPacketType.DATA);
			packet.setSequence(ssa.getNextSequenceNumber());
			packet.setMessage(returnInvoke);
			packet.setChannel(3);
			// Device fields are copied from the caller's registry info, so the reply names the
			// device it answers.
			packet.setDeviceId(remoteInfo.getDevice().getDeviceId());
			packet.setDeviceName(remoteInfo.getDevice().getDeviceName());
			packet.setDeviceType(remoteInfo.getDevice().getDeviceType());
			packet.setTimestamp(System.currentTimeMillis());
		
			// The reply bypasses sendMessage: it is serialized with BMStream and written straight
			// to the underlying session.
			if(connectClient(conn, invoke.getParams())){
				
				returnInvoke.addParameter(new BMParameter(true));
				
				BMStream stream = new BMStream();
				stream.writeObject(packet);
				stream.close();
				ByteBuffer bbuffer = stream.getBuffer();
				// Copies exactly limit() bytes out of the stream buffer into an array, which is
				// then wrapped for the session write.
				byte[] b = new byte[bbuffer.limit()];
				bbuffer.get(b);
				bbuffer.flip();
				
				IoBuffer data = IoBuffer.wrap(b);
				ssa.getSession().write(data);

				// Other clients are notified only on success, and only after the reply has been
				// written.
				SecondScreen.getClientNotificationService().onClientConnect(conn.getScope(), remoteInfo);
			}else{
				returnInvoke.addParameter(new BMParameter(false));
				BMStream stream = new BMStream();
				stream.writeObject(packet);
				stream.close();
				ByteBuffer bbuffer = stream.getBuffer();
				byte[] b = new byte[bbuffer.limit()];
				bbuffer.get(b);
				bbuffer.flip();
				
				IoBuffer data = IoBuffer.wrap(bbuffer);
				ssa.getSession().write(data);
			}
			
			break;
			
		// Unregister: removes the device named in this session's stored registry info.
		case 2:
			removeDevice(ssa);
			break;
			
		// Update: the new info is stamped with the normalized caller address before updateDevice
		// compares and stores it.
		case 3:

			
			try {
				((BMRegistryInfo) invoke.getParams()[0].getValue()).setRemoteAddress(remoteAddress);
			} catch (Exception ie) {
				log.warn(StringDecryptor.decrypt(""), ie);
			}
			updateDevice(ssa, (BMRegistryInfo) invoke.getParams()[0].getValue());
			
			break;
			
		// Device list: an optional first parameter chooses hosts plus remote hosts (true) or plain
		// clients (false), and with no parameters hosts are listed. Boolean.valueOf on the
		// parameter's text returns true only for a case-insensitive match of true, so any other
		// value lists plain clients.
		case 4:

			BMArray devices;
			if(invoke.getParams() != null && invoke.getParams().length > 0){

				devices = collectClients(ssa, Boolean.valueOf(invoke.getParams()[0].getValue().toString()));
			}else{

				devices = collectClients(ssa, true);
			}
			MultiscreenMinaConnection connection = ((MultiscreenMinaConnection) conn);
			// Reuses the returnInvoke variable declared in case 1; the reply goes back through
			// sendMessage with the collected array as its only parameter.
			returnInvoke = new BMInvoke(invoke.getReturnMethodName());
			returnInvoke.addParameter(new BMParameter(devices));
			connection.sendMessage(returnInvoke);
			
			break;
		
		// Relay: the first parameter is the target's registry info and the second an
		// externalisable payload; the sender is identified by the info this session stored at
		// connect time.
		case 5:


			BMRegistryInfo targetInfo = (BMRegistryInfo) invoke.getParams()[0].getValue();
			try {
				targetInfo.setRemoteAddress(remoteAddress);
			} catch (Exception ie) {
				log.warn(StringDecryptor.decrypt(""), ie);
			}
			BMExternalisable detail = (BMExternalisable) invoke.getParams()[1].getValue();
			SecondScreen.getClientNotificationService().onClientRelayRequest(conn.getScope(), ssa.getBMRegistryInfo(), targetInfo, detail);
			
			break;
			
		// Visibility: both parameters are optional and default to hidden and to notifying others.
		case 6:
			
			boolean isVisible = false;
			boolean notify = true;
			
			if(invoke.getParams().length > 0){
				
				isVisible =  Boolean.valueOf(invoke.getParams()[0].getValue().toString());
			}
			
			if(invoke.getParams().length > 1){
				
				notify =  Boolean.valueOf(invoke.getParams()[1].getValue().toString());
			}
			
			BMRegistryInfo info = ssa.getBMRegistryInfo();
			IDevice device = SecondScreen.getDataManager().getDeviceByDeviceId(info.getDevice().getDeviceId(), true);
			// An unknown device is ignored and no reply is sent; notify is always true when
			// onClientVisibility is reached, because that call sits inside the check on notify.
			if(device != null){
			
				device.setVisible(isVisible);
				if(notify){
				
					SecondScreen.getClientNotificationService().onClientVisibility(conn,isVisible,notify);
				}
			}
			
			break;
		};
	}


	/**
	 * Applies a registration update. The name and player counts are copied into the stored device,
	 * the new info replaces the session's registry info, and the scope is notified. Nothing
	 * happens when the device id is unknown or the address check fails.
	 */
	private void updateDevice(SecondScreenSessionAttributes ssa,
			 BMRegistryInfo regInfo){

		log.debug(StringDecryptor.decrypt(""), regInfo);
		IDevice device = SecondScreen.getDataManager().getDeviceByDeviceId(regInfo.getDevice().getDeviceId(), false);
		// only a device registered from this connection's address is updated
		if(device != null && ssa.getConnection().getRemoteAddress().equals(device.getAddress())){
			
			device.setName(regInfo.getDevice().getDeviceName());
			device.setCurrentPlayers(regInfo.getCurrentPlayers());
			device.setMaxPlayers(regInfo.getMaxPlayers());
			
			ssa.setBMRegistryInfo(regInfo);
			
			SecondScreen.getClientNotificationService().onClientUpdate(ssa.getConnection().getScope(), regInfo );
		}
	}

	/**
	 * Reads the device id from the registry info stored at connect time and passes both it and the
	 * connection's remote address to the data manager.
	 */
	private void removeDevice(SecondScreenSessionAttributes ssa){

		SecondScreen.getDataManager().removeDeviceById(ssa.getBMRegistryInfo().getDevice().getDeviceId(), ssa.getConnection().getRemoteAddress());
	}
	
	/**
	 * Builds the list for command 4 from the caller's scope. A connected client qualifies only
	 * when it is second-screen capable, visible, and has the same registry remote address as the
	 * caller; the caller's own entry is not excluded. Hosts are added only when
	 * includeRelayServers is true and non-hosts only when it is false, so the local part holds one
	 * kind or the other. Example: with true, the result is the visible same-address hosts plus the
	 * data manager's remote hosts for that address whose app id equals the caller's.
	 */
	private BMArray collectClients(SecondScreenSessionAttributes ssa, boolean includeRelayServers){

		IScope scope = ssa.getConnection().getScope();
		
		log.debug(StringDecryptor.decrypt("") + includeRelayServers + StringDecryptor.decrypt("") + scope.getContextPath());
		Iterator<IConnection> it = scope.getClientConnections().iterator();
		BMArray ba = new BMArray();
		
		while(it.hasNext()){
			
			IConnection conn = it.next();
			log.debug(StringDecryptor.decrypt(""), conn);
			if(conn instanceof ISecondScreenCapableConnection){
			
				ISecondScreenSessionAttributeStore sa = ((ISecondScreenCapableConnection) conn).getSecondScreenSessionAttributes();
				if(sa.getBMRegistryInfo().getDevice().getVisible() && sameRemoteAddress(ssa, sa)){
					if(sa.getBMRegistryInfo().isHost() && includeRelayServers){
						ba.addValue(sa.getBMRegistryInfo());
					}else if(sa.getBMRegistryInfo().isHost() && !includeRelayServers){
					
						//do nothing
					}else if(!sa.getBMRegistryInfo().isHost() && !includeRelayServers){
						ba.addValue(sa.getBMRegistryInfo());
					}						
				}
			}
		}
		
		// Remote hosts are looked up by the caller's registry remote address; an address with no
		// entry adds nothing.
		if(includeRelayServers){
			Map<String, List<BMRegistryInfo>> relays =  SecondScreen.getDataManager().getRemoteHosts();
			log.debug(StringDecryptor.decrypt("")
				+ relays.size());
			
			List<BMRegistryInfo> collected = relays.get(ssa.getBMRegistryInfo().getRemoteAddress());
			if(collected != null){
			
				for(BMRegistryInfo info : collected){
						
					if (info.getAppId().equals(ssa.getBMRegistryInfo().getAppId())) {
						
						log.debug(StringDecryptor.decrypt(""));
						ba.addValue(info);
					}
				}
			}
		}
		
		log.debug(StringDecryptor.decrypt("")
			+ ba.values.length);
		return ba;
	}

	/**
	 * Compares the remote addresses stored in the two registry infos, not the live socket
	 * addresses, so the result depends on the normalization applied at connect or update time.
	 */
	private boolean sameRemoteAddress(ISecondScreenSessionAttributeStore own, ISecondScreenSessionAttributeStore peer ){

		return own.getBMRegistryInfo().getRemoteAddress().equals(peer.getBMRegistryInfo().getRemoteAddress());
	}

	/**
	 * Joins the caller to the application scope and records its device. Returns true only when the
	 * connection was not yet connected, the global and application scopes resolve, the device is
	 * added and conn.connect accepts. Any exception in that path is logged and gives false. If
	 * connect refuses after the device was added, the device is removed again, so a failed join
	 * leaves no entry in the data manager.
	 */
	private boolean connectClient(RTMPConnection conn, BMParameter[] params){
		
		SecondScreenSessionAttributes ssa = SecondScreenSessionAttributes.getSessionAttributes((MultiscreenMinaConnection) conn);
		
		BMRegistryInfo regInfo = (BMRegistryInfo) params[0].getValue();
		String appid = regInfo.getAppId();
		log.info(StringDecryptor.decrypt("") + appid);
		// App id normalization: null and two decoded placeholder values fall back to the default
		// app id, and one trailing and one leading decoded character are stripped.
		if(appid == null) appid = SecondScreen.getDefaultAppId();
		if(appid.endsWith(StringDecryptor.decrypt(""))) appid = appid.substring(0, appid.length() - 1);
		if(appid.equals(StringDecryptor.decrypt("")) || appid.equals(StringDecryptor.decrypt(""))){
			appid = SecondScreen.getDefaultAppId();
		}
		if(appid.startsWith(StringDecryptor.decrypt(""))){
			appid = appid.substring(1);
		}
		
		// A connection that is already connected is not set up again, and the request reports
		// false.
		if(!conn.isConnected()){
			
			log.debug(StringDecryptor.decrypt("") + appid);
			
			String lookupDomain = StringDecryptor.decrypt("");
			
			Map<String, Object> params2 = new HashMap<String, Object>();
            params2.put(StringDecryptor.decrypt(""), appid);    
            // The app id serves as the application name for setup, for the global lookup and as
            // the scope to resolve.
            conn.setup(lookupDomain, appid, params2);
			
			// Uses the injected server, so setServer must have been called; this call sits outside
			// the try block below.
			IGlobalScope gScope = server.lookupGlobal(lookupDomain, appid);
			if(gScope != null){
				
                IContext ctx = gScope.getContext();
                IScope appScope = null;
                try{
                	
                	 appScope = ctx.resolveScope(gScope, appid);
                	 if(appScope != null){
                		 if(log.isTraceEnabled()){
                			 log.trace(StringDecryptor.decrypt(""), appScope);
                		 }else{
                			 log.debug(StringDecryptor.decrypt(""), appScope.getName());
                		 }
                		 
                		 // The raw values of all invoke parameters, with the registry info first,
                		 // are passed as connect arguments.
                		 Object[] args = new Object[params.length];
                		 for(int i=0; i<params.length; i++){
                			 args[i] = params[i].getValue();
                		 }
                		 
                		 
                		 // Applies the same address normalization as handleInvoke, so the stored
                		 // device address matches the one that later commands compare against.
                		 String remoteAddress = ssa.getRemoteSocketAddress().toString();
                		 
                		 if (remoteAddress.startsWith(StringDecryptor.decrypt(""))) {
                			 remoteAddress = remoteAddress.substring(1);
                		 }

                		 if (remoteAddress.indexOf(StringDecryptor.decrypt("")) > 0) {
                			 remoteAddress = remoteAddress.split(StringDecryptor.decrypt(""))[0];
                		 }
                		 if(!remoteAddress.equals(StringDecryptor.decrypt("")) && NetworkUtil.isPrivate(remoteAddress)){
                			 remoteAddress = StringDecryptor.decrypt("");
                		 }

                		 regInfo.getDevice().setDomain(appid);
                		 
                		 try {
                			 regInfo.setRemoteAddress(remoteAddress);
                		 } catch (Exception ie) {
                			 log.warn(StringDecryptor.decrypt(""), ie);
                		 }   
                		 
                		 // The device record is built from the registry info and the normalized
                		 // address, and it starts out visible.
                		 IDevice device = new Device();
                		 device.setAddress(remoteAddress);
                		 device.setApplicationId(regInfo.getAppId());
                		 device.setCreated(System.currentTimeMillis());
                		 device.setCurrentPlayers(regInfo.getCurrentPlayers());
                		 device.setDeviceId(regInfo.getDevice().getDeviceId());
                		 device.setLocalAddress(regInfo.getDeviceAddress().getAddress());
                		 device.setMaxPlayers(regInfo.getMaxPlayers());
                		 device.setName(regInfo.getDevice().getDeviceName());
                		 device.setRegistry(SecondScreen.getRegistryId());
                		 device.setReliablePort(regInfo.getDeviceAddress().getReliablePort());
                		 device.setUnreliablePort(regInfo.getDeviceAddress().getUnreliablePort());
                		 device.setType(regInfo.getDevice().getDeviceType().getStringId());
                		 device.setVisible(true);
                		 device.setDomain(appid);
                		 
                		 regInfo.getDevice().setDomain(appid);
                		 
                		 try {
                			 regInfo.setRemoteAddress(remoteAddress);
                		 } catch (Exception ie) {
                			 log.warn(StringDecryptor.decrypt(""), ie);
                		 }
                		 
                		 // A requested slot id of 1 asks the data manager to assign a slot for
                		 // this address; a returned 0 means no slot, and the device is then
                		 // neither added nor connected.
                		 if(regInfo.getSlotId() == 1){
                			 
                			 short slotId = SecondScreen.getDataManager().checkSlotId(regInfo, remoteAddress);
                			 regInfo.setSlotId(slotId);
                			 device.setSlotId(slotId);
                			 
                			 log.debug(StringDecryptor.decrypt("") + slotId);
                		 
                			 if(slotId != 0){
                		 
                				 // The device is registered before conn.connect; if connect is
                				 // refused, the device is removed again by id and address.
                				 if(SecondScreen.getDataManager().addDevice(device, true, false)){
                				 
                					 log.debug(StringDecryptor.decrypt(""));
                		
                					 boolean doSetup = conn.connect(appScope, args);
                					 if(doSetup){
                		
                						 log.debug(StringDecryptor.decrypt("") + conn.getScope() + StringDecryptor.decrypt("") + remoteAddress);
                						 try {
                							 regInfo.setRemoteAddress(remoteAddress);
	                					 } catch (Exception ie) {
	                						 log.warn(StringDecryptor.decrypt(""), ie);
	                					 } 
                						 // Only a successful connect stores the registry info in
                						 // the session, and commands 2, 5 and 6 later read it from
                						 // there.
                						 ssa.setBMRegistryInfo(regInfo);
                						 regInfo.getDevice().setDomain(device.getDomain());
                						 return true;
                					 }else{
                		
	                					 log.debug(StringDecryptor.decrypt("") + conn.getScope() + StringDecryptor.decrypt("") + remoteAddress);
	                					 SecondScreen.getDataManager().removeDeviceById(device.getDeviceId(), remoteAddress);
	                				 }
	                			 }else{
	                		
	                				 log.debug(StringDecryptor.decrypt("") + conn.getSessionId());
	                			 }
	                		 }
                		 }else{
                			 
                			 // Any other slot id skips slot assignment and goes straight to adding
                			 // and connecting.
                			 if(SecondScreen.getDataManager().addDevice(device, true, false)){
                				 
                				 boolean doSetup = conn.connect(appScope, args);
                				 if(doSetup){
                		
                					 log.debug(StringDecryptor.decrypt("") + conn.getScope() + StringDecryptor.decrypt("") + remoteAddress);
                					 ssa.setBMRegistryInfo(regInfo);
                					 return true;
                				 }else{
                		
                					 log.debug(StringDecryptor.decrypt("") + conn.getScope() + StringDecryptor.decrypt("") + remoteAddress);
                					 SecondScreen.getDataManager().removeDeviceById(device.getDeviceId(), remoteAddress);
                				 }
                			 }else{
                		
                				 log.debug(StringDecryptor.decrypt(""));
                			 }
                		 }
                	 }
                }catch(Exception e){
                	log.warn(StringDecryptor.decrypt(""), e);
                	return false;
                }
			}
		}

		return false;

	}
	
	/**
	 * Extracts the host part and replaces private addresses. Unlike handleInvoke, it always splits
	 * at the decoded separator and applies no exception before the private check.
	 */
	public String readIP(SecondScreenSessionAttributes ssa){

		String remoteAddress = ssa.getRemoteSocketAddress().toString();
		
		if (remoteAddress.startsWith(StringDecryptor.decrypt(""))) {
			remoteAddress = remoteAddress.substring(1);
		}

		String ip = remoteAddress.split(StringDecryptor.decrypt(""))[0];
		if(NetworkUtil.isPrivate(ip)){
			ip = StringDecryptor.decrypt("");
		}
		return ip;
	}
	
	
	/**
	 * Maps the six known command names to 1 through 6 by exact, case-sensitive comparison; any
	 * other name returns 0.
	 */
	private int commandCode(String command){
		
		if(command.equals(StringDecryptor.decrypt(""))){
			return 1;
		}else if(command.equals(StringDecryptor.decrypt(""))){
			return 2;
		}else if(command.equals(StringDecryptor.decrypt(""))){
			return 3;
		}else if(command.equals(StringDecryptor.decrypt(""))){
			return 4;
		}else if(command.equals(StringDecryptor.decrypt(""))){
			return 5;
		}else if(command.equals(StringDecryptor.decrypt(""))){
			return 6;
		}else{
			return 0;
		}
	}
	
	/**
	 * The RTMP control callbacks from here on only log; chunk size changes, commands, pings and
	 * shared-object messages get no other handling.
	 */
	protected void onChunkSize(RTMPConnection paramRTMPConnection,
			Channel paramChannel, Header paramHeader,
			ChunkSize paramChunkSize) {
		
		log.debug(StringDecryptor.decrypt(""));
		
	}

	protected void onCommand(RTMPConnection paramRTMPConnection,
			Channel paramChannel, Header paramHeader, ICommand paramICommand) {
		
		log.debug(StringDecryptor.decrypt(""));	
	}

	protected void onPing(RTMPConnection paramRTMPConnection,
			Channel paramChannel, Header paramHeader, Ping paramPing) {
		
		log.debug(StringDecryptor.decrypt(""));	
	}

	protected void onSharedObject(RTMPConnection paramRTMPConnection,
			Channel paramChannel, Header paramHeader,
			SharedObjectMessage paramSharedObjectMessage) {
		
		log.debug(StringDecryptor.decrypt(""));	
	}

	/**
	 * Must be set before the first connect request, because connectClient uses the server to look
	 * up the global scope.
	 */
	public void setServer(Server server) {

		this.server = server;
	}
}
