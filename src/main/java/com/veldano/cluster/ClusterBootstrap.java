package com.veldano.cluster;

/**
 * Receives a reference to the cluster agent.
 * 
 */
public interface ClusterBootstrap {
  public void setDelegate(ClusterAgent delegate);
}
