package com.veldano.cluster;

import org.red5.server.Server;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.ResourceNotFoundException;

/**
 * ClusterAgent defines simple APIs to manage a cluster.
 * 
 */
public interface ClusterAgent {

    /**
     * Set the server instance
     * 
     * @param server Server reference
     */
    public void setServer(Server server);

    /**
     * Start clustering
     */
    public void startCluster();

    /**
     * Notify cluster a new stream has started
     * 
     * @param streamName Stream name
     * @param streamType Stream type
     * @param host Host
     * @param scopeContextPath Scope context path
     * @param args Arguments
     * @param broadcasterHash Broadcaster hash
     */
    public void streamStart(String streamName, int streamType, String host, String scopeContextPath, Object[] args, String broadcasterHash);

    /**
     * Notify cluster a new stream has started
     * 
     * @param streamName Stream name
     * @param streamType Stream type
     * @param host Host
     * @param scopeContextPath Scope context path
     * @param args Arguments
     */
    public void streamStart(String streamName, int streamType, String host, String scopeContextPath, Object[] args);

    /**
     * Notify cluster a stream has stopped
     * 
     * @param streamName Stream name
     * @param streamType Stream type
     * @param host Host
     * @param scopeContextPath Scope context path
     */
    public void streamStop(String streamName, int streamType, String host, String scopeContextPath);

    public void streamProxyStop(String streamName, int streamType, String host, String scopeContextPath);

    public void streamProxyError(String streamName, int streamType, String host, String scopeContextPath);

    public void streamProxyConnectionClosed(String streamName, int streamType, String host, String scopeContextPath);

    public void streamProxyStreamNotFound(String streamName, int streamType, String host, String scopeContextPath);

    /**
     * Set a handler instance for a given service name
     * 
     * @param serviceName Service name
     * @param serviceHandler Service handler
     */
    public void setHandler(String serviceName, Object serviceHandler);

    /**
     * Get the handler instance for the given service name
     * 
     * @param serviceName Service name
     * @return Service handler or null
     */
    public Object getHandler(String serviceName);

    /**
     * Get the cluster id for this server instance
     * 
     * @return String
     */
    public String getLocalId();

    /**
     * Get the parent id used for invocations
     * 
     * @return String
     */
    public String getParentIdForInvoke();

    /**
     * Send a message to target with given method name and params.
     * 
     * @param method Remote method name
     * @param params Params to be used with the method invocation
     * @param postpone if the postponing message is enabled
     * @param discovery - for discovery pattern this should be true, for independent tasks, this should be false
     */
    public void sendMessage(String method, Object[] params, boolean postpone, boolean discovery);

    /**
     * Send a message to the given node with given method name and params.
     * 
     * @param targetNode Target node
     * @param params Params to be used with the method invocation
     * @param method Remote method name
     */
    public void sendMessageToNode(String targetNode, Object[] params, String method);

    /**
     * Send a message to target with given method name and params with excludes for nodes.
     * 
     * @param method Remote method name
     * @param params Params to be used with the method invocation
     * @param excludes nodes to be excluded
     * @param queue if the queue is enabled
     * @param discovery - for discovery pattern this should be true, for independent tasks, this should be false
     */
    public void sendMessageExcludes(String method, Object[] params, String[] excludes, boolean queue, boolean discovery);

    /**
     * @param streamName Stream name
     * @param args stream urls
     */
    public void managed(String streamName, Object[] args);

    /**
     * Send a message to all nodes with given method name and params.
     * 
     * @param method Remote method name
     * @param params Params to be used with the method invocation
     */
    public void sendToAllNodes(String method, Object[] params);

    /**
     * Whether this node is a child in the cluster
     * 
     * @return boolean
     */
    public boolean isChild();

    /**
     * Whether this node is a parent in the cluster
     * 
     * @return boolean
     */
    public boolean isParent();

    /**
     * Returns the scope instance related with the given context path
     * 
     * @param contextPath
     * @return IScope
     */
    public IScope getScope(String contextPath);

    /**
     * Returns the cluster configuration in case to retrieve and update cluster configuration
     * 
     * @return ClusterConfiguration
     */
    public ClusterConfiguration getConfiguration();

    /**
     * Update the current cluster configuration
     * 
     * @param config ClusterConfiguration
     */
    public void setConfiguration(ClusterConfiguration config);

    /**
     * Remove downstream and upstream used to deliver stream from given end point to the local
     * 
     * @param contextPath
     * @param streamName
     * @throws ResourceNotFoundException
     */
    void removeSubscribers(String contextPath, String streamName) throws ResourceNotFoundException;

    /**
     * Start stream demand flow for given scope and stream name.
     * 
     * @param scope IScope
     * @param streamName Stream name
     */
    public void startStreamDemand(IScope scope, String streamName);

}
