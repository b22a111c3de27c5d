package com.veldano.cluster;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 * ClusterConfiguration contains all data for clustering configuration
 * 
 */
public class ClusterConfiguration {

  public final static String TYPE_OFF = ClusterConfiguration$StringDecoder.decode("");

  public final static String TYPE_AUTO = ClusterConfiguration$StringDecoder.decode("");

  public final static String TYPE_TRANSCODER = ClusterConfiguration$StringDecoder.decode("");

  public final static String TYPE_EDGE = ClusterConfiguration$StringDecoder.decode("");

  public final static String TYPE_ORIGIN = ClusterConfiguration$StringDecoder.decode("");

  public final static String TYPE_RELAY = ClusterConfiguration$StringDecoder.decode("");

  // A ip representing public host.
  private String publicIp;

  // port number representing public port number
  private int publicPort;

  // origin address
  private List<String> origins = new ArrayList<String>();

  // cluster security
  private String password = ClusterConfiguration$StringDecoder.decode("");

  private String digestPassword = null;

  // indicate if the server launched as private instance
  private boolean privateInstance;

  // retry duration
  private int retryDuration = 60;

  private String region;

  // kick off streams on unpublish
  private boolean kickOnUnpublish;

  // stream on demand
  private boolean streamOnDemand;

  // node type
  private String nodeType = ClusterConfiguration$StringDecoder.decode("");

  private boolean usingIntercom;

  /**
   * @return the publicIp
   */
  public String getPublicIp() {
    return publicIp;
  }

  /**
   * @param publicIp the publicIp to set
   */
  public void setPublicIp(String publicIp) {
    this.publicIp = publicIp;
  }

  /**
   * @return the publicPort
   */
  public int getPublicPort() {
    return publicPort;
  }

  /**
   * @param publicPort the publicPort to set
   */
  public void setPublicPort(int publicPort) {
    this.publicPort = publicPort;
  }

  /**
   * @return the origins
   */
  public List<String> getOrigins() {
    return origins;
  }

  /**
   * @param origins the origins to set
   */
  public void setOrigins(List<String> origins) {
    this.origins = origins;
  }

  /**
   * @return the password
   */
  public String getPassword() {
    return password;
  }

  public String getDigestPassword() throws NoSuchAlgorithmException, UnsupportedEncodingException {
    MessageDigest digest = MessageDigest.getInstance(ClusterConfiguration$StringDecoder.decode(""));
    digestPassword = Hex.encodeHexString(digest.digest(password.getBytes(ClusterConfiguration$StringDecoder.decode(""))));
    return digestPassword;
  }

  /**
   * @param password the password to set
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * @return the privateInstance
   */
  public boolean isPrivateInstance() {
    return privateInstance;
  }

  /**
   * @param privateInstance the privateInstance to set
   */
  public void setPrivateInstance(boolean privateInstance) {
    this.privateInstance = privateInstance;
  }

  /**
   * @return the retryDuration
   */
  public int getRetryDuration() {
    return retryDuration;
  }

  /**
   * @param retryDuration the retryDuration to set
   */
  public void setRetryDuration(int retryDuration) {
    this.retryDuration = retryDuration;
  }

  /**
   * @return the region
   */
  public String getRegion() {
    return region;
  }

  /**
   * @param region the region to set
   */
  public void setRegion(String region) {
    this.region = region;
  }

  /**
   * @return the kickOnUnpublish
   */
  public boolean isKickOnUnpublish() {
    return kickOnUnpublish;
  }

  /**
   * @param kickOnUnpublish the kickOnUnpublish to set
   */
  public void setKickOnUnpublish(boolean kickOnUnpublish) {
    this.kickOnUnpublish = kickOnUnpublish;
  }

  /**
   * @return the streamOnDemand
   */
  public boolean isStreamOnDemand() {
    return streamOnDemand;
  }

  /**
   * @param streamOnDemand the streamOnDemand to set
   */
  public void setStreamOnDemand(boolean streamOnDemand) {
    this.streamOnDemand = streamOnDemand;
  }

  /**
   * @return the nodeType
   */
  public String getNodeType() {
    return nodeType;
  }

  /**
   * @param nodeType the nodeType to set
   */
  public void setNodeType(String nodeType) {
    this.nodeType = nodeType;
  }

  /**
   * @return the usingIntercom
   */
  public boolean isUsingIntercom() {
    return usingIntercom;
  }

  /**
   * @param usingIntercom the usingIntercom to set
   */
  public void setUsingIntercom(boolean usingIntercom) {
    this.usingIntercom = usingIntercom;
  }

  /**
   * Checks the given hash against the last computed digest password.
   * 
   * @param hash
   * @return true if the hashes are equal
   */
  public boolean matchHash(String hash) {
    return digestPassword.equals(hash);
  }

}
