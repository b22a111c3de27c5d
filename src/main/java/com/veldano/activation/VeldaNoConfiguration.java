package com.veldano.activation;

public class VeldaNoConfiguration {

	private boolean websockets = true;
	private boolean rtsp = true;
	private boolean secondscreen = true;
	private int rtspPort = 8554;
	private int secondScreenPort = 8088;
	private int websocketPort = 6262;
	private boolean enableRecording = false;

	
	private String libraryLoader = HashablePluginActivation$HashablePluginActivation.decryptString("");
	private String cauldronDeployer = HashablePluginActivation$HashablePluginActivation.decryptString("");
	private String nativeLoader = HashablePluginActivation$HashablePluginActivation.decryptString("");
	private boolean reservedInternalFlag1 = false;
	
	public int getRtspPort() {
		return rtspPort;
	}

	public void setRtspPort(int rtspPort) {
		this.rtspPort = rtspPort;
	}

	public int getSecondScreenPort() {
		return secondScreenPort;
	}

	public void setSecondScreenPort(int secondScreenPort) {
		this.secondScreenPort = secondScreenPort;
	}

	public int getWebsocketPort() {
		return websocketPort;
	}

	public void setWebsocketPort(int websocketPort) {
		this.websocketPort = websocketPort;
	}

	public boolean isWebsockets() {
		return websockets;
	}

	public void setWebsockets(boolean websockets) {
		this.websockets = websockets;
	}

	public boolean isRtsp() {
		return rtsp;
	}

	public void setRtsp(boolean rtsp) {
		this.rtsp = rtsp;
	}

	public boolean isSecondscreen() {
		return secondscreen;
	}

	public void setSecondscreen(boolean secondscreen) {
		this.secondscreen = secondscreen;
	}

	public boolean isEnableRecording() {
		return enableRecording;
	}

	public void setEnableRecording(boolean enableRecording) {
		this.enableRecording = enableRecording;
	}

	public String getCauldronDeployer() {
		return cauldronDeployer;
	}

	public void setCauldronDeployer(String cauldronDeployer) {
		this.cauldronDeployer = cauldronDeployer;
	}

	public String getLibraryLoader() {
		return libraryLoader;
	}

	public void setLibraryLoader(String libraryLoader) {
		this.libraryLoader = libraryLoader;
	}

	public String getNativeLoader() {
		return nativeLoader;
	}

	public void setNativeLoader(String nativeLoader) {
		this.nativeLoader = nativeLoader;
	}
	public boolean isReservedInternalFlag1() {
		return reservedInternalFlag1;
	}

	public void setReservedInternalFlag1(boolean reservedInternalFlag1) {
		this.reservedInternalFlag1 = reservedInternalFlag1;
	}

}
