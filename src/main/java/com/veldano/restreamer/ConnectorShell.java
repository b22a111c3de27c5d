package com.veldano.restreamer;

import com.veldano.override.ProStream;
import com.veldano.server.stream.restreamer.IConnectorShell;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.scope.Scope;
import org.red5.server.stream.IProviderService;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConnectorShell provides ability to broadcast from resources other than
 * {@link ClientBroadcastStream}.
 *
 */
public class ConnectorShell extends RTMPConnection implements IConnectorShell {
	
	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory.getLogger(ConnectorShell.class);

	/** Object array of connect call parameters */
	private Object[] connectCallParams;
	
	/**
	 * Retrieve instance of ProStream with no parameters
	 * 
	 * @param scope
	 * @param streamName
	 * @return ProStream
	 */
	public static ProStream Connect2(IScope scope, String streamName) {
		// Passes an empty array rather than null to the connect call.
		return Connect2(scope, streamName, new Object[] {});
	}

	/**
	 * Retrieve an instance of ProStream with parameters
	 * 
	 * @param scope
	 * @param streamName
	 * @param params
	 * @return ProStream, or null if publishing is not allowed
	 */
	public static ProStream Connect2(IScope scope, String streamName, Object[] params) {
		// On an exception the stream is still returned as far as it got: null if the bean lookup
		// failed, otherwise a partly set-up instance.
		ProStream cbs = null;
		try {
			cbs = (ProStream) scope.getContext().getBean("clientBroadcastStream");
			ConnectorShell cli = new ConnectorShell(null, (Scope) scope);
			cli.setConnectCallParams(params);
			
			// This is set as the thread's current connection before connecting, so code run inside
			// scope.connect that reads Red5.getConnectionLocal() sees this shell.
			Red5.setConnectionLocal(cli);
			scope.connect(cli, params);
			
			cbs.getCodecInfo();
			cbs.setScope(scope);
			cbs.setStreamId(1);
			cbs.setConnection(cli);
			cbs.setPublishedName(streamName);
			cbs.setName(streamName);
			cbs.setBroadcastStreamPublishName(streamName);
			
			IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(scope,
					IStreamSecurityService.class);
			// With no security service, publishing is allowed. Otherwise every publish-security
			// handler must accept the name in live mode, and the first refusal returns null before
			// the stream is registered.
			if (security != null) {
				Set<IStreamPublishSecurity> handlers = security.getStreamPublishSecurity();
				for (IStreamPublishSecurity handler : handlers) {
					if (!handler.isPublishAllowed(scope, streamName, "live")) {
						scope.disconnect(cli);
						Red5.setConnectionLocal(null);
						return null;
					}
				}
			}
			IProviderService providerService = (IProviderService) scope.getContext().getBean("providerService");
			// The stream is attached to its broadcast scope only when registration succeeds. If it
			// fails, the stream is still returned, unattached.
			if (providerService.registerBroadcastStream(scope, streamName, cbs)) {
				scope.getBroadcastScope(streamName).setClientBroadcastStream(cbs);
			}
		} catch (Exception e) {
			log.warn("Exception getting stream instance", e);
		}
		return cbs;
	}

    public ConnectorShell(String type) {
		super(type);
	}

    public ConnectorShell(String type, Scope scope) {
		super(type);
        this.scope = scope;
	}

    /**
     * Sets the scope.
     * 
     * @param scope
     */
    public void setScope(Scope scope) {
        this.scope = scope;
    }

    /**
     * Setter for connection call params
     * 
     * @param params
     */
    private void setConnectCallParams(Object[] params) {
        connectCallParams = params;
    }

    /**
     * Getter for connection call params
     * 
     * @return params
     */
    public Object[] getConnectCallParams() {
		return connectCallParams;
	}

    @Override
    protected void onInactive() {
        // noop
    }

    @Override
    public Map<String, Object> getConnectParams() {
        // Returns a new empty map on each call.
        return new HashMap<>();
    }

	/**
	 * No-op
	 */
    public void write(Packet out) {
    	// nothing to do
    }

	/**
	 * No-op
	 */
	public void writeRaw(IoBuffer out) {
		// nothing to do
	}

	@Override
	public boolean isIdle() {
		// Never reports itself idle.
		return false;
	}

}
