/*
 * Grants every publish and playback request and, as a side effect of each check, looks up a
 * provisioned traffic class for the stream and applies it to the calling connection. The
 * connection comes from Red5's connection-local, and its scope's context path plus the stream name
 * are resolved against every registered ProvisionIndex provider. How the value is applied depends
 * on the connection type: a socket option on the MINA session for RTMP, or the connection's own
 * applyQoS for WebRTC and RTSP. Failures while applying are logged and never change the permission
 * result.
 */
package com.veldano.override;

import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import com.veldano.server.stream.rtsp.IRTSPConnection;
import com.veldano.server.stream.webrtc.IWebRTCConnection;

import java.util.Map;
import java.util.Optional;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QoS Security Handler
 *
 * Allows every publish and playback, applying any provisioned traffic class
 * to the current connection on the way.
 */
public class QoSSecurityHandler implements IStreamPlaybackSecurity, IStreamPublishSecurity {

    private static Logger log = LoggerFactory.getLogger(QoSSecurityHandler.class);

    /**
     * Publishing is never refused here; the return value is always true whether or not QoS was
     * found or applied.
     */
    @Override
    public boolean isPublishAllowed(IScope scope, String name, String mode) {
        applyProvisionedQoS(scope, name);
        return true;
    }

    /**
     * Playback is likewise always allowed, for live and recorded streams alike; the type, length
     * and live arguments are not consulted.
     */
    @Override
    public boolean isPlaybackAllowed(IScope scope, String name, int type, int length, boolean live) {
        applyProvisionedQoS(scope, name);
        return true;
    }

    /**
     * Check if the traffic class value is valid.
     */
    private static boolean isValidTrafficClass(int trafficClass) {
        // The accepted range is that of one unsigned byte, which is what a socket traffic class
        // holds: 0 and 255 pass, while -1 or 256 are rejected and only logged by the caller.
        int TMIN = 0;   int TMAX = 255;
        return trafficClass >= TMIN && trafficClass <= TMAX;
    }

    /**
     * Apply the provisioned QoS to the connection.
     * 
     * @param scope
     * @param streamName
     */
    private void applyProvisionedQoS(IScope scope, String streamName) {
        log.debug(StringCipher.decrypt(""), scope.getName(), streamName);
        // If no connection is bound to the current call, nothing is applied and the permission
        // methods still return true.
        Optional<IConnection> entry = Optional.ofNullable(Red5.getConnectionLocal());
        if (entry.isPresent()) {
            IConnection connection = entry.get();
            log.debug(StringCipher.decrypt(""), connection);
            // The context path is read once from the connection's scope rather than the scope
            // argument, and it is reused by every provider lookup in the lambdas below.
            final String ctxPath = connection.getScope().getContextPath();
            // Only these three connection kinds receive QoS; any other connection type falls
            // through with no action.
            if (connection instanceof RTMPMinaConnection) {
                // do mina-specific qos handling
                ProvisionIndex.providers.forEach((provIndex) -> {
                    // Every provider is asked in turn; for RTMP each matching provision sets the
                    // socket option again, so with several matches the last provider's value is
                    // the one left.
                    if (provIndex != null) {
                        Provision provision = provIndex.resolveProvision(ctxPath, streamName);
                        if (provision != null) {
                            Map<String, Object> params = provision.getParameters();
                            if (params != null && params.containsKey(StringCipher.decrypt(""))) {
                                // The parameter value must be an Integer; a null or other-typed
                                // value throws here, outside the try block below, so it is not
                                // caught by this method.
                                int trafficClass = (Integer) params.get(StringCipher.decrypt(""));
                                if (isValidTrafficClass(trafficClass)) {

                                    log.debug(StringCipher.decrypt(""), trafficClass);

                                    // Set the traffic class on the IoSession instance
                                    Optional<IoSession> opt = Optional.ofNullable(((RTMPMinaConnection) connection).getIoSession());
                                    // A connection without an IoSession cannot take a socket
                                    // option, so the value is only logged.
                                    if (opt.isPresent()) {

                                        log.debug(StringCipher.decrypt(""), trafficClass, connection);
                                        try {
                                            IoSessionConfig config = opt.get().getConfig();
                                            // Only socket-based session configs expose a traffic
                                            // class; any other config type is skipped without a
                                            // log entry.
                                            if (config instanceof SocketSessionConfig) {
                                                ((SocketSessionConfig) config).setTrafficClass(trafficClass);
                                            }
                                        } catch (Throwable t) {
                                            // A failure to set the option is logged and does not
                                            // stop the remaining providers or the permission
                                            // check.
                                            log.warn(StringCipher.decrypt(""), trafficClass, t);
                                        }

                                    } else {

                                        log.debug(StringCipher.decrypt(""), connection, trafficClass);
                                    }
                                } else {
                                    // Out-of-range values are dropped here without touching the
                                    // connection.
                                    log.debug(StringCipher.decrypt(""), trafficClass);
                                }
                            }
                        }
                    }
                });
            } else if (connection instanceof IWebRTCConnection) {
                // do webrtc-specific qos handling
                ProvisionIndex.providers.forEach((provIndex) -> {
                    // WebRTC follows the same lookup and validation, but hands the value to the
                    // connection itself instead of a session config.
                    if (provIndex != null) {
                        Provision provision = provIndex.resolveProvision(ctxPath, streamName);
                        if (provision != null) {
                            Map<String, Object> params = provision.getParameters();
                            if (params != null && params.containsKey(StringCipher.decrypt(""))) {
                                int trafficClass = (Integer) params.get(StringCipher.decrypt(""));
                                if (isValidTrafficClass(trafficClass)) {
                                    // An exception from applyQoS is contained here, so the request
                                    // is still allowed.
                                    try {

                                        log.debug(StringCipher.decrypt(""), trafficClass, connection);

                                        ((IWebRTCConnection) connection).applyQoS(trafficClass);

                                    } catch (Throwable t) {
                                        log.warn(StringCipher.decrypt(""), trafficClass, t);
                                    }
                                } else {

                                    log.debug(StringCipher.decrypt(""), trafficClass);

                                }
                            }
                        }
                    }
                });
            } else if (connection instanceof IRTSPConnection) {
                // do rtsp-specific qos handling
                ProvisionIndex.providers.forEach((provIndex) -> {
                    // RTSP repeats the WebRTC steps against its own connection interface, with the
                    // same logging and error containment.
                    if (provIndex != null) {
                        Provision provision = provIndex.resolveProvision(ctxPath, streamName);
                        if (provision != null) {
                            Map<String, Object> params = provision.getParameters();
                            if (params != null && params.containsKey(StringCipher.decrypt(""))) {
                                int trafficClass = (Integer) params.get(StringCipher.decrypt(""));
                                if (isValidTrafficClass(trafficClass)) {
                                    try {

                                        log.debug(StringCipher.decrypt(""), trafficClass, connection);

                                        ((IRTSPConnection) connection).applyQoS(trafficClass);

                                    } catch (Throwable t) {
                                        log.warn(StringCipher.decrypt(""), trafficClass, t);
                                    }
                                } else {

                                    log.debug(StringCipher.decrypt(""), trafficClass);

                                }
                            }
                        }
                    }
                });
            }
        }
    }

}
