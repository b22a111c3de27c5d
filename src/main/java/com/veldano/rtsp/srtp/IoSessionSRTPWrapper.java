/*
 * Wraps a MINA session so that outgoing interleaved RTP frames get SRTP protection, while every
 * other call goes unchanged to the wrapped session. Both write overloads pass the message through
 * protect first. protect copies an IoBuffer that starts with '$' and is longer than 16 bytes, and
 * strips the 4-byte frame header. When SRTPTools.isRTMP accepts the packet, protect encrypts it
 * with the keys and frames it again with the new length. Reads are passed through as they are, so
 * incoming data is not decrypted here.
 */
package com.veldano.rtsp.srtp;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestQueue;

/**
 * An RTSP client's session once SRTP keys are agreed: each interleaved RTP frame ('$', channel, 16-bit length,
 * packet) written through it goes out protected with the keys (SRTPTools.encryptPacket); RTCP frames and
 * everything else are written as they are. All other calls go to the wrapped session.
 */
public class IoSessionSRTPWrapper implements IoSession {

	/**
	 * Every delegated call goes to this session, and the wrapper keeps no state of its own beyond
	 * it and the keys.
	 */
	private final IoSession session;

	/**
	 * Set once at construction, so every protected frame uses the same keys.
	 */
	private final SRTPKeys keys;

	/**
	 * Neither argument is checked. A null session fails with NullPointerException on the first
	 * delegated call.
	 */
	public IoSessionSRTPWrapper(IoSession session, SRTPKeys keys) {
		this.session = session;
		this.keys = keys;
	}

	private Object protect(Object message) {
		if (message instanceof IoBuffer) {
			// The duplicate shares content but has its own position, so reading it leaves the
			// caller's buffer where it was. The unmodified original is what gets written when no
			// protection applies.
			IoBuffer frame = ((IoBuffer) message).duplicate();
			// Requires more than the 4-byte frame header plus a 12-byte fixed RTP header.
			if (frame.remaining() > 16 && frame.get(frame.position()) == '$') {
				byte[] data = new byte[frame.remaining()];
				frame.get(data);
				// The packet is every byte after the 4-byte header, and the frame's length field
				// is not read, so one buffer is expected to hold exactly one frame.
				byte[] packet = new byte[data.length - 4];
				System.arraycopy(data, 4, packet, 0, packet.length);
				// Only packets this check accepts are encrypted. Any other packet falls through,
				// and the original message is written.
				if (SRTPTools.isRTMP(packet, 0)) {
					byte[] protectedPacket = SRTPTools.encryptPacket(packet, keys);
					IoBuffer out = IoBuffer.allocate(4 + protectedPacket.length);
					// Keeps the '$' and channel bytes, but writes the protected packet's own
					// length, which may differ from the input's. The short cast wraps above 65535.
					out.put(data[0]).put(data[1]).putShort((short) protectedPacket.length).put(protectedPacket);
					out.flip();
					return out;
				}
			}
		}
		// Non-buffer messages, buffers of 16 bytes or fewer, and buffers not starting with '$'
		// come back as the same object.
		return message;
	}

	@Override
	public WriteFuture write(Object message) {
		return session.write(protect(message));
	}

	@Override
	public WriteFuture write(Object message, SocketAddress destination) {
		return session.write(protect(message), destination);
	}

	@Override
	public long getId() {
		return session.getId();
	}

	@Override
	public IoService getService() {
		return session.getService();
	}

	@Override
	public IoHandler getHandler() {
		return session.getHandler();
	}

	@Override
	public IoSessionConfig getConfig() {
		return session.getConfig();
	}

	@Override
	public IoFilterChain getFilterChain() {
		return session.getFilterChain();
	}

	@Override
	public WriteRequestQueue getWriteRequestQueue() {
		return session.getWriteRequestQueue();
	}

	@Override
	public TransportMetadata getTransportMetadata() {
		return session.getTransportMetadata();
	}

	/**
	 * Reads come straight from the wrapped session, with no SRTP handling.
	 */
	@Override
	public ReadFuture read() {
		return session.read();
	}

	@Override
	public CloseFuture close(boolean a0) {
		return session.close(a0);
	}

	@Override
	public CloseFuture closeNow() {
		return session.closeNow();
	}

	@Override
	public CloseFuture closeOnFlush() {
		return session.closeOnFlush();
	}

	@Override
	public CloseFuture close() {
		return session.close();
	}

	/**
	 * Attachments and attributes live on the wrapped session, so the wrapper and the session it
	 * wraps see the same values.
	 */
	@Override
	public Object getAttachment() {
		return session.getAttachment();
	}

	@Override
	public Object setAttachment(Object a0) {
		return session.setAttachment(a0);
	}

	@Override
	public Object getAttribute(Object a0) {
		return session.getAttribute(a0);
	}

	@Override
	public Object getAttribute(Object a0, Object a1) {
		return session.getAttribute(a0, a1);
	}

	@Override
	public Object setAttribute(Object a0, Object a1) {
		return session.setAttribute(a0, a1);
	}

	@Override
	public Object setAttribute(Object a0) {
		return session.setAttribute(a0);
	}

	@Override
	public Object setAttributeIfAbsent(Object a0, Object a1) {
		return session.setAttributeIfAbsent(a0, a1);
	}

	@Override
	public Object setAttributeIfAbsent(Object a0) {
		return session.setAttributeIfAbsent(a0);
	}

	@Override
	public Object removeAttribute(Object a0) {
		return session.removeAttribute(a0);
	}

	@Override
	public boolean removeAttribute(Object a0, Object a1) {
		return session.removeAttribute(a0, a1);
	}

	@Override
	public boolean replaceAttribute(Object a0, Object a1, Object a2) {
		return session.replaceAttribute(a0, a1, a2);
	}

	@Override
	public boolean containsAttribute(Object a0) {
		return session.containsAttribute(a0);
	}

	@Override
	public Set<Object> getAttributeKeys() {
		return session.getAttributeKeys();
	}

	@Override
	public boolean isConnected() {
		return session.isConnected();
	}

	@Override
	public boolean isActive() {
		return session.isActive();
	}

	@Override
	public boolean isClosing() {
		return session.isClosing();
	}

	/**
	 * Reports the wrapped session's SSL/TLS state, not whether SRTP protection is active.
	 */
	@Override
	public boolean isSecured() {
		return session.isSecured();
	}

	@Override
	public CloseFuture getCloseFuture() {
		return session.getCloseFuture();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return session.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalAddress() {
		return session.getLocalAddress();
	}

	@Override
	public SocketAddress getServiceAddress() {
		return session.getServiceAddress();
	}

	@Override
	public void setCurrentWriteRequest(WriteRequest a0) {
		session.setCurrentWriteRequest(a0);
	}

	@Override
	public void suspendRead() {
		session.suspendRead();
	}

	@Override
	public void suspendWrite() {
		session.suspendWrite();
	}

	@Override
	public void resumeRead() {
		session.resumeRead();
	}

	@Override
	public void resumeWrite() {
		session.resumeWrite();
	}

	@Override
	public boolean isReadSuspended() {
		return session.isReadSuspended();
	}

	@Override
	public boolean isWriteSuspended() {
		return session.isWriteSuspended();
	}

	@Override
	public void updateThroughput(long a0, boolean a1) {
		session.updateThroughput(a0, a1);
	}

	/**
	 * Byte and message counters are those of the wrapped session, so written counts reflect the
	 * protected frames actually passed to it.
	 */
	@Override
	public long getReadBytes() {
		return session.getReadBytes();
	}

	@Override
	public long getWrittenBytes() {
		return session.getWrittenBytes();
	}

	@Override
	public long getReadMessages() {
		return session.getReadMessages();
	}

	@Override
	public long getWrittenMessages() {
		return session.getWrittenMessages();
	}

	@Override
	public double getReadBytesThroughput() {
		return session.getReadBytesThroughput();
	}

	@Override
	public double getWrittenBytesThroughput() {
		return session.getWrittenBytesThroughput();
	}

	@Override
	public double getReadMessagesThroughput() {
		return session.getReadMessagesThroughput();
	}

	@Override
	public double getWrittenMessagesThroughput() {
		return session.getWrittenMessagesThroughput();
	}

	@Override
	public int getScheduledWriteMessages() {
		return session.getScheduledWriteMessages();
	}

	@Override
	public long getScheduledWriteBytes() {
		return session.getScheduledWriteBytes();
	}

	/**
	 * Gives what the wrapped session is writing, which may be a protected copy rather than the
	 * caller's buffer.
	 */
	@Override
	public Object getCurrentWriteMessage() {
		return session.getCurrentWriteMessage();
	}

	@Override
	public WriteRequest getCurrentWriteRequest() {
		return session.getCurrentWriteRequest();
	}

	@Override
	public long getCreationTime() {
		return session.getCreationTime();
	}

	@Override
	public long getLastIoTime() {
		return session.getLastIoTime();
	}

	@Override
	public long getLastReadTime() {
		return session.getLastReadTime();
	}

	@Override
	public long getLastWriteTime() {
		return session.getLastWriteTime();
	}

	/**
	 * Idle states, counts and times all come from the wrapped session's traffic.
	 */
	@Override
	public boolean isIdle(IdleStatus a0) {
		return session.isIdle(a0);
	}

	@Override
	public boolean isReaderIdle() {
		return session.isReaderIdle();
	}

	@Override
	public boolean isWriterIdle() {
		return session.isWriterIdle();
	}

	@Override
	public boolean isBothIdle() {
		return session.isBothIdle();
	}

	@Override
	public int getIdleCount(IdleStatus a0) {
		return session.getIdleCount(a0);
	}

	@Override
	public int getReaderIdleCount() {
		return session.getReaderIdleCount();
	}

	@Override
	public int getWriterIdleCount() {
		return session.getWriterIdleCount();
	}

	@Override
	public int getBothIdleCount() {
		return session.getBothIdleCount();
	}

	@Override
	public long getLastIdleTime(IdleStatus a0) {
		return session.getLastIdleTime(a0);
	}

	@Override
	public long getLastReaderIdleTime() {
		return session.getLastReaderIdleTime();
	}

	@Override
	public long getLastWriterIdleTime() {
		return session.getLastWriterIdleTime();
	}

	@Override
	public long getLastBothIdleTime() {
		return session.getLastBothIdleTime();
	}
}
