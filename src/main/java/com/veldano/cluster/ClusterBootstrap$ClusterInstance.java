/*
 * Holds one shared instance, in the public static field, that keeps the ClusterAgent passed to
 * setDelegate and returns it from getDelegate.
 */
package com.veldano.cluster;

public class ClusterBootstrap$ClusterInstance implements ClusterBootstrap {

  public static ClusterBootstrap$ClusterInstance instance = new ClusterBootstrap$ClusterInstance();

  private ClusterAgent delegate;

  @Override
  public void setDelegate(ClusterAgent delegate) {
    this.delegate = delegate;
  }

  public ClusterAgent getDelegate() {
    return this.delegate;
  }
}
