/*
 * Delivers second-screen client events (connect, update, disconnect, visibility change and relay)
 * to the connections in a scope that share the event source's remote address or device id. Each
 * public on* handler filters the event first: connect, disconnect and visibility go on only for
 * hosts, updates only for visible devices, and visibility only when it changed. Passing handlers
 * dispatch the event to the cluster through clusterHandler when it is set, then run the matching
 * local notify step. ClusterServiceHandler wraps registry info into ObjectMap messages for the
 * cluster. Its rem* methods take those messages from other nodes, pass them on to the rest of the
 * cluster without sending them back to the source node, and repeat the local notify step on this
 * node's scope.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.net.NetworkUtil;
import com.veldano.server.secondscreen.plugin.SecondScreen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

import org.red5.io.utils.ObjectMap;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.RTMPConnection;
import org.slf4j.Logger;

/**
 * Second screen client notification service.
 * Notifies all given clients of various events.
 * @see ISecondScreenSessionAttributeStore
 */
public class ClientNotificationService implements IClientNotificationService {
	
	/**
	 * Static so the nested ClusterServiceHandler can log through ClientNotificationService.log.
	 */
	protected static Logger log = Red5LoggerFactory.getLogger(ClientNotificationService.class);
  // null until activateCluster() is called
	ClusterServiceHandler clusterHandler;

	/**
	 * App id and device domain come from the scope's context path. This lets remClientConnect on
	 * another node find the matching scope with getScope(info.getAppId()). When activateCluster
	 * has not run, the event is only notified locally.
	 */
	@Override
	public void onClientConnect(IScope scope, BMRegistryInfo info) {
		log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info);
    if (!info.isHost()) {
      log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info);
      return;
    }
    String path = scope.getContextPath();

		// When the path starts with the decoded prefix, substring(1) always removes exactly one
		// character.
		if (path.startsWith(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""))) {
			path = path.substring(1);
		}

		// Set before the cluster dispatch, so it is already on info when MessageWrapper.wrap runs
		// in dispatchClientConnect.
		info.setAppId(path);

		info.getDevice().setDomain(path);
    
    if (clusterHandler != null) {
      clusterHandler.dispatchClientConnect(info);					
    }
      
    notifyClientConnect(scope, info);
	}
	
	/**
	 * Reached locally from onClientConnect and from remClientConnect for events from other nodes.
	 * It normalises the host's address, then invokes a client method with the host info on each
	 * capable connection whose stored remote address equals the result.
	 */
	final void notifyClientConnect(IScope scope, BMRegistryInfo info) {
		log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), scope.getName(), info);
		// For an address shaped like marker + A + separator + B, the leading marker is removed and
		// then only A is kept. The indexOf check is > 0, so a separator at position 0 leaves the
		// address unsplit.
		String addr = info.getRemoteAddress();
		if (addr.startsWith(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""))) {
			addr = addr.substring(1);
		}

		if (addr.indexOf(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")) > 0) {
			addr = addr.split(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""))[0];
		}		

		// Any address for which NetworkUtil.isPrivate is true, apart from the one excluded decoded
		// value, is replaced by a decoded constant. Such hosts then match only connections whose
		// stored address is that constant.
		if (!addr.equals(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")) && NetworkUtil.isPrivate(addr)) {
			addr = ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("");
		}

		// One params array is built once and reused for every invoke in the loop.
		Object[] params = new Object[] {info};
		
		Iterator<IConnection> iter = scope.getClientConnections().iterator();
		while (iter.hasNext()) {
			try {
				IConnection conn = iter.next();
				if (conn instanceof ISecondScreenCapableConnection) {
					ISecondScreenCapableConnection sconn = (ISecondScreenCapableConnection) conn;
					ISecondScreenSessionAttributeStore sa = sconn.getSecondScreenSessionAttributes();
					String rem = sa.getBMRegistryInfo().getRemoteAddress();
					// Only addr is normalised. rem is compared as stored, so a connection matches
					// only if its stored address already has the normalised form.
					if (addr.equals(rem)) {
						// notify
						log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), sconn, rem);
						sconn.invoke(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), params);
					} else {
						log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), addr, rem);
					}
				} else {
					log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
				}
			} catch (Error err) {
				log.warn(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), err);
			}
		}
	}	
	
	/**
	 * Updates are not limited to hosts. A device that is not visible is dropped before the cluster
	 * dispatch, so other nodes never hear of it.
	 */
	@Override
	public void onClientUpdate(IScope scope, BMRegistryInfo info) {
		log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info);
    if (!info.getDevice().getVisible()) {
      return;
    }

    if (clusterHandler != null) {
      clusterHandler.dispatchClientUpdate(info);
    }

		notifyClientUpdate(scope, info);
	}
	
	/**
	 * Matches info's remote address as given, without the normalisation done in
	 * notifyClientConnect. Nothing is caught, so an exception from one invoke stops notification
	 * of the remaining connections.
	 */
	final void notifyClientUpdate(IScope scope, BMRegistryInfo info) {		
		log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), scope.getName(), info);
		
		Iterator<IConnection> iter = scope.getClientConnections().iterator();
		while (iter.hasNext()) {
			IConnection conn = iter.next();
			if (conn instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection sconn = (ISecondScreenCapableConnection) conn;
				ISecondScreenSessionAttributeStore sa = sconn.getSecondScreenSessionAttributes();
				String rem = sa.getBMRegistryInfo().getRemoteAddress();
				if (rem.equals(info.getRemoteAddress())) {
					// notify
					log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), sconn);
					sconn.invoke(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {info});
				}
			} else {
				log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
			}
		}		
	}
	
	/**
	 * Non-host disconnects are dropped before the cluster dispatch as well as before local
	 * notification.
	 */
	@Override
	public void onClientDisconnect(IScope scope, BMRegistryInfo info) {		
		log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info);
    if (!info.isHost()) {
      return;
    }

    if (clusterHandler != null) {
      clusterHandler.dispatchClientDisconnect(info);
    }

		notifyClientDisconnect(scope, info);
	}
	
	/**
	 * The host check is repeated because remClientDisconnect calls this for every unwrapped info,
	 * host or not. The connection with the same device id gets a state code instead of an invoke.
	 * Other connections sharing the remote address are invoked.
	 */
	final void notifyClientDisconnect(IScope scope, BMRegistryInfo info) {		
		log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info);	
    if (!info.isHost()) {
      return;
    }
		Iterator<IConnection> iter = scope.getClientConnections().iterator();
		while (iter.hasNext()) {
			IConnection conn = iter.next();
			if (conn instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection sconn = (ISecondScreenCapableConnection) conn;
				ISecondScreenSessionAttributeStore sa = sconn.getSecondScreenSessionAttributes();
				if (sa.getBMRegistryInfo().getDevice().getDeviceId().equals(info.getDevice().getDeviceId())) {
					// same device: set the state code of its connection
					((RTMPConnection)conn).setStateCode((byte) 5);
					log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), sconn);
				} else {
					String rem = sa.getBMRegistryInfo().getRemoteAddress();
					if (rem.equals(info.getRemoteAddress())) {
						// notify
						log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), sconn);
						sconn.invoke(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {info});
					} else {
						log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), sa.getBMRegistryInfo().getRemoteAddress(), info.getRemoteAddress());
					}
				}
			} else {
				log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), conn);
			}
		}		
	}
	
	/**
	 * The invoke goes to the first local capable connection whose device id equals the target's,
	 * and the method then returns. The cluster is used only when no local connection matched and
	 * activateCluster has run.
	 */
	@Override
	public void onClientRelayRequest(IScope scope, BMRegistryInfo from,
			BMRegistryInfo to, BMExternalisable invoke) {

		log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), from, to, invoke);
		
		Iterator<IConnection> iter = scope.getClientConnections().iterator();
		while (iter.hasNext()) {
			
			IConnection conn = iter.next();
			if (conn instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection sconn = (ISecondScreenCapableConnection) conn;
				ISecondScreenSessionAttributeStore sa = sconn.getSecondScreenSessionAttributes();
				BMRegistryInfo info = sa.getBMRegistryInfo();
				if (info.getDevice().getDeviceId().equals(to.getDevice().getDeviceId())) {
					// relay it, found it
					log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
					sconn.sendMessage(invoke);
					return;
				}
			}			
		}
		
    if (clusterHandler != null) {
      clusterHandler.dispatchRelayRequest(from, to, invoke);
    }
	}
	
	/**
	 * Runs the same local search as onClientRelayRequest but never dispatches to the cluster.
	 * remRelayRequest uses it because that method already does its own forwarding.
	 */
	private void relayToDevice(IScope scope, BMRegistryInfo from,
			BMRegistryInfo to, BMExternalisable invoke) {
		
		log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), from, to, invoke);
		
		Iterator<IConnection> iter = scope.getClientConnections().iterator();
		while (iter.hasNext()) {
			
			IConnection conn = iter.next();
			if (conn instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection sconn = (ISecondScreenCapableConnection) conn;
				ISecondScreenSessionAttributeStore sa = sconn.getSecondScreenSessionAttributes();
				BMRegistryInfo info = sa.getBMRegistryInfo();
				if (info.getDevice().getDeviceId().equals(to.getDevice().getDeviceId())) {
					// relay it, found it
					log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
					sconn.sendMessage(invoke);
					return;
				}
			}			
		}
	}

	/**
	 * Returns early when nothing changed, when conn is not second-screen capable, or when its
	 * registry info is not a host. The cluster dispatch comes before the scope null check, so
	 * other nodes still hear of the change when this connection has no scope.
	 */
	@Override
	public void onClientVisibility(RTMPConnection conn, boolean remoteVisible, boolean changed) {
		log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), conn, remoteVisible);
    if (!changed) {
      return;
    }
		if (conn instanceof ISecondScreenCapableConnection) {
			
			ISecondScreenSessionAttributeStore sa = ((ISecondScreenCapableConnection)conn).getSecondScreenSessionAttributes();
			if(! sa.getBMRegistryInfo().isHost()) {
        return;
      }
      
      if (clusterHandler != null) {
        clusterHandler.dispatchClientVisibility(sa.getBMRegistryInfo(), remoteVisible);
      }
			
			IScope scope = conn.getScope();
			if (scope == null) {
        return;
      }
			
			log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));

			notifyClientVisibility(scope, sa.getBMRegistryInfo(), remoteVisible, changed);
		}
	}
	
	/**
	 * Every capable connection whose stored address equals the host's is sent one of two client
	 * methods, chosen by remoteVisible. This includes the host's own connection when it is in the
	 * scope.
	 */
	private void notifyClientVisibility(IScope scope, BMRegistryInfo info, boolean remoteVisible, boolean changed) {
		String addr = info.getRemoteAddress();
		Iterator<IConnection> iter = scope.getClientConnections().iterator();
		while (iter.hasNext()) {
			IConnection conn = iter.next();
			if (conn instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection sconn = (ISecondScreenCapableConnection) conn;
				ISecondScreenSessionAttributeStore sa = sconn.getSecondScreenSessionAttributes();
				BMRegistryInfo rinfo = sa.getBMRegistryInfo();
				String rem = rinfo.getRemoteAddress();
				if (rem.equals(addr)) {
					// notify connections sharing the host's remote address
          log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
						if (!remoteVisible) {
							sconn.invoke(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {info});
						} else {
							sconn.invoke(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {info});
						}
				}
			}
		}		
	}


  /**
   * clusterHandler is set each time this runs, so the on* handlers dispatch through it from then
   * on. It is registered as the cluster's handler under a decoded name only when
   * VeldaNoPlugin.isCluster() is true.
   */
  @Override
  public void activateCluster() {
    clusterHandler = new ClusterServiceHandler(this);
    if (VeldaNoPlugin.isCluster()) {
      VeldaNoPlugin.getCluster().setHandler(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), clusterHandler);
    }
  }

/**
 * Each dispatch* payload has the shape its rem* counterpart takes, for example {param, visible}
 * for visibility. The relay bytes are sent as a byte array and taken back as ArrayList<Integer>.
 * The service back-reference gives access to the notify methods and relayToDevice.
 */
public static class ClusterServiceHandler {
  
  final ClientNotificationService service;

  public ClusterServiceHandler(ClientNotificationService service) {
    this.service = service;
  }
  
  public void dispatchClientConnect(BMRegistryInfo info) {
		ObjectMap<String, Object> param = MessageWrapper.wrap(info);
    VeldaNoPlugin.getCluster().sendMessage(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param}, true, true);
  }
  
  public void dispatchClientDisconnect(BMRegistryInfo info) {
		ObjectMap<String, Object> param = MessageWrapper.wrap(info);
    VeldaNoPlugin.getCluster().sendMessage(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param}, true, true);   
  }
  
  public void dispatchClientUpdate(BMRegistryInfo info) {
		ObjectMap<String, Object> param = MessageWrapper.wrap(info);
    VeldaNoPlugin.getCluster().sendMessage(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param}, true, true);
  }
  
  public void dispatchClientVisibility(BMRegistryInfo info, boolean visible) {
		ObjectMap<String, Object> param = MessageWrapper.wrap(info);
    VeldaNoPlugin.getCluster().sendMessage(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param, visible}, true, true);
  }
  
  /**
   * The invoke is serialised into a BMStream so it can travel as raw bytes. The payload order
   * {from, to, bytes} matches the parameters of remRelayRequest.
   */
  public void dispatchRelayRequest(BMRegistryInfo from, BMRegistryInfo to, BMExternalisable invoke) {
		ObjectMap<String, Object> fparam = MessageWrapper.wrap(from);
		ObjectMap<String, Object> tparam = MessageWrapper.wrap(to);
		
		BMStream bstream = new BMStream();
		bstream.writeObject(invoke);
		bstream.close();
		
		VeldaNoPlugin.getCluster().sendMessage(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {fparam, tparam, bstream.getBytes()}, true, true);
  }
  
  // sends the message to the cluster, excluding the given node
  private void forwardMessage(String sourceId, String msg, Object[] data) {
    // The message name and data are passed on unchanged. Each receiving node forwards again while
    // excluding the node it heard from, so the event spreads without going straight back to its
    // sender.
    ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), sourceId, msg);
    VeldaNoPlugin.getCluster().sendMessageExcludes(msg, data, new String[] {sourceId}, true, true);          
  }
  
	/**
	 * The node to exclude comes from an attribute on the current connection when present,
	 * otherwise from getParentIdForInvoke. Unlike onClientVisibility, this path has no host check
	 * and always passes changed as true. Without a scope for info's app id, nothing is notified
	 * locally.
	 */
	public void remClientVisibility(ObjectMap<String, Object> param, boolean visible) {
    String nameId = "";
		if (Red5.getConnectionLocal().hasAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""))) {
      ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
      nameId = Red5.getConnectionLocal().getAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString();
      forwardMessage(nameId, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param, visible});
    } else {
      ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
      nameId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
      forwardMessage(nameId, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param, visible});
    }
    
		BMRegistryInfo info = MessageWrapper.unwrap(param);
		IScope scope = VeldaNoPlugin.getCluster().getScope(info.getAppId());
		if (scope != null) {
			service.notifyClientVisibility(scope, info, visible, true);
		}
	}
  
	/**
	 * The payload is forwarded before local delivery, and the original Integer list is sent on
	 * unchanged. The scope is looked up by the sender's app id, not the target's.
	 */
	public void remRelayRequest(ObjectMap<String, Object> fparam, ObjectMap<String, Object> tparam, ArrayList<Integer> bytes) {
		BMRegistryInfo from = MessageWrapper.unwrap(fparam);
		BMRegistryInfo to = MessageWrapper.unwrap(tparam);
		
    byte[] b = new byte[bytes.size()];
    for (int i = 0; i < bytes.size(); i++) {
      // Each Integer is masked to its low byte, so 255 becomes (byte) -1 and 300 becomes 300 &
      // 0xFF = 44.
      b[i] = (byte)(bytes.get(i).intValue() & 0xFF);
    }
    ByteBuffer buffer = ByteBuffer.wrap(b);
    // Little-endian order is set on the buffer before BMStream wraps it.
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    BMStream bstream = new BMStream(buffer);
    
    // The decoded object must be a BMInvoke, or this cast throws. This holds even though
    // dispatchRelayRequest accepts any BMExternalisable.
    BMInvoke invoke = (BMInvoke) bstream.readObject();
		ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("") + invoke);
    
		if (Red5.getConnectionLocal().hasAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""))) {
      ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
      String fromName = Red5.getConnectionLocal().getAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString();
      forwardMessage(fromName, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {fparam, tparam, bytes});      
    } else {
      ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
      String nameId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
      forwardMessage(nameId, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {fparam, tparam, bytes}); 
    }

		// Delivery needs the target device to be connected under the sender's app on this node.
		// Otherwise only a debug line is logged.
		String appId = from.getAppId();
		IScope scope = VeldaNoPlugin.getCluster().getScope(appId);
		if (scope != null) {
			service.relayToDevice(scope, from, to, invoke);
		} else {
			ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), appId);
		}
	}
  
  /**
   * After forwarding, the data manager is updated. For hosts the slot id is cleared. Every device,
   * host or not, is removed by device id and address. The local notify step that follows ignores
   * non-hosts.
   */
  public void remClientDisconnect(ObjectMap<String, Object> param) {
		BMRegistryInfo info = MessageWrapper.unwrap(param);
		if (Red5.getConnectionLocal().hasAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""))) {
      ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
			String id = Red5.getConnectionLocal().getAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString();
      forwardMessage(id, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param});
    } else {
			ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
      String nameId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
      forwardMessage(nameId, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param});         
    }    
		if (info.isHost()) {
      SecondScreen.getDataManager().clearSlotId(info.getDevice().getDeviceId(), info.getRemoteAddress());
		}
		SecondScreen.getDataManager().removeDeviceById(info.getDevice().getDeviceId(), info.getRemoteAddress());
		
		IScope scope = VeldaNoPlugin.getCluster().getScope(info.getAppId());
		if (scope != null) {
			service.notifyClientDisconnect(scope, info);
		}
	}
  
	/**
	 * No visibility check is done here. The sending node's onClientUpdate already dropped
	 * invisible devices before dispatching.
	 */
	public void remClientUpdate(ObjectMap<String, Object> param) {
		BMRegistryInfo info = MessageWrapper.unwrap(param);
	
		if (Red5.getConnectionLocal().hasAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""))) {
      ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
			String parentForInvoke = Red5.getConnectionLocal().getAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString();
			forwardMessage(parentForInvoke, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param});
    } else {
			ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
			String nameId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
      forwardMessage(nameId, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param});         
    }   

		IScope scope = VeldaNoPlugin.getCluster().getScope(info.getAppId());
		if (scope != null) {
			service.notifyClientUpdate(scope, info);
		}		
	}  
  
  /**
   * After forwarding, hosts are recorded as remote hosts in the data manager. The local notify
   * step then uses the app id that onClientConnect set on the sending node.
   */
  public void remClientConnect(ObjectMap<String, Object> param)  {
    BMRegistryInfo info = MessageWrapper.unwrap(param);
		if (Red5.getConnectionLocal().hasAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""))) {
      ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
			String parentForInvoke = Red5.getConnectionLocal().getAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString();
			forwardMessage(parentForInvoke, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param});         
    } else {
      ClientNotificationService.log.debug(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""));
			String nameId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
      forwardMessage(nameId, ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), new Object[] {param});         
    }  
    if (info.isHost()) {			
      SecondScreen.getDataManager().addRemoteHost(info);
    }
    
		IScope scope = VeldaNoPlugin.getCluster().getScope(info.getAppId());
		if (scope != null) {
			service.notifyClientConnect(scope, info);
		}		    
  }
  
}
}
