package com.veldano.activation;

/**
 * ProMinaConfiguration holds configuration values for the vm mina instance(s)
 */
public class ProMinaConfiguration {

	private int acceptorBacklog = 32;

	private int ioThreads = 8; 

	private int readerIdleTime = 2;

	private int receiveBufferSize = 64 * 1024;
	
	private int sendBufferSize = 64 * 1024;

	private boolean tcpNoDelay = true;

	private int thoughputCalcInterval = 5;

	private int trafficClass = 0;

	public int getAcceptorBacklog() {
		return acceptorBacklog;
	}

	public void setAcceptorBacklog(int acceptorBacklog) {
		this.acceptorBacklog = acceptorBacklog;
	}

	public int getIoThreads() {
		return ioThreads;
	}

	public void setIoThreads(int ioThreads) {
		this.ioThreads = ioThreads;
	}

	public int getReaderIdleTime() {
		return readerIdleTime;
	}

	public void setReaderIdleTime(int readerIdleTime) {
		this.readerIdleTime = readerIdleTime;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public int getThoughputCalcInterval() {
		return thoughputCalcInterval;
	}

	public void setThoughputCalcInterval(int thoughputCalcInterval) {
		this.thoughputCalcInterval = thoughputCalcInterval;
	}

	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

}
