/*
 * A Red5 RTMPConnection subclass for second screen clients that sends data over a MINA IoSession
 * rather than through the RTMP write path. invoke, sendMessage and sendPing each wrap their
 * payload in a BMPacket carrying the device identity from the session attributes, serialize it
 * with BMStream and write a copy of the bytes to the session. The constructor starts a daemon
 * PingLoopThread, shutdown clears the running flag, and onInactive sends a ping. write and
 * writeRaw drop RTMP output and the pipe callbacks do nothing. setIoSession must be called before
 * the methods that read the session field.
 */
package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.BMPacketType;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.io.object.PingMessage;
import com.veldano.server.secondscreen.session.ISecondScreenCapableConnection;
import com.veldano.server.secondscreen.session.ISecondScreenSessionAttributeStore;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.messaging.IMessage;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.IPushableConsumer;
import org.red5.server.messaging.OOBControlMessage;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Packet;
import org.slf4j.Logger;

/**
 * MultiscreenMinaConnection is a MINA based RTMPConnection implementation for second screen clients.
 */
public class MultiscreenMinaConnection extends RTMPConnection implements ISecondScreenCapableConnection, IPipeConnectionListener, IPushableConsumer {

    protected static Logger log = Red5LoggerFactory.getLogger(MultiscreenMinaConnection.class);

    /**
     * Null until setIoSession is called; getRemoteAddress, getRemoteSocketAddress, getSession and
     * getSessionAttributes read it.
     */
    private IoSession session;
    /**
     * Starts true and is set false only by shutdown.
     */
    boolean running = true;


    /**
     * Every branch needs registered device info in the session attributes, because the packet's
     * device id, name and type come from it.
     */
    @Override
    public void invoke(String methodName, Object[] args) {

        SecondScreenSessionAttributes sessionAttributes = SecondScreenSessionAttributes.getSessionAttributes(this);

        BMRegistryInfo dev = sessionAttributes.getBMRegistryInfo();

        // The length check keeps the log call from indexing an empty args array.
        log.debug(StringDecryptor.decrypt(""), methodName, args.length > 0 ? args[0] : null);

        // This branch and the next each send a single BMRegistryInfo taken from args[0], so args
        // must hold at least one element of that type.
        if (methodName.equals(StringDecryptor.decrypt(""))) {
            BMRegistryInfo regInfo = (BMRegistryInfo) args[0];
            BMInvoke i = new BMInvoke(StringDecryptor.decrypt(""));
            i.addParameter(new BMParameter(regInfo));
            BMPacket packet = new BMPacket();
            packet.setPacketType(BMPacketType.DATA);
            // All data packets built in this class use channel 3.
            packet.setChannel(3);
            // The sequence number comes from the shared session attributes, so every sender on
            // this connection draws from one counter.
            packet.setSequence(sessionAttributes.getNextSequenceNumber());
            packet.setMessage(i);
            packet.setDeviceId(dev.getDevice().getDeviceId());
            packet.setDeviceName(dev.getDevice().getDeviceName());
            packet.setDeviceType(dev.getDevice().getDeviceType());
            packet.setTimestamp(System.currentTimeMillis());
            BMStream bmStream = new BMStream();
            bmStream.writeObject(packet);
            bmStream.close();
            ByteBuffer bb = bmStream.getBuffer();
            // Copies the serialized bytes up to the buffer's limit; the flip afterwards sets the
            // limit to the bytes read and returns the position to zero.
            byte[] data = new byte[bb.limit()];
            bb.get(data);
            bb.flip();
            // The wrapped array is a fresh copy, so disposing the stream afterwards leaves the
            // queued data untouched.
            IoBuffer buf = IoBuffer.wrap(data);
            // Writes through the session held in the attributes, not through the session field.
            sessionAttributes.getSession().write(buf);
            bmStream.dispose();
        } else if (methodName.equals(StringDecryptor.decrypt(""))) {
            BMRegistryInfo regInfo = (BMRegistryInfo) args[0];
            BMInvoke i = new BMInvoke(StringDecryptor.decrypt(""));
            i.addParameter(new BMParameter(regInfo));
            BMPacket packet = new BMPacket();
            packet.setPacketType(BMPacketType.DATA);
            packet.setChannel(3);
            packet.setSequence(sessionAttributes.getNextSequenceNumber());
            packet.setMessage(i);
            packet.setDeviceId(dev.getDevice().getDeviceId());
            packet.setDeviceName(dev.getDevice().getDeviceName());
            packet.setDeviceType(dev.getDevice().getDeviceType());
            packet.setTimestamp(System.currentTimeMillis());
            BMStream bmStream = new BMStream();
            bmStream.writeObject(packet);
            bmStream.close();
            ByteBuffer bb = bmStream.getBuffer();
            byte[] data = new byte[bb.limit()];
            bb.get(data);
            bb.flip();
            IoBuffer buf = IoBuffer.wrap(data);
            sessionAttributes.getSession().write(buf);
            bmStream.dispose();
        } else {
            // Any other method name is sent as an invoke of that name with one parameter per
            // argument; with no arguments the invoke has no parameters.
            BMInvoke i = new BMInvoke(methodName);
            for (int j = 0; j < args.length; j++) {
                i.addParameter(new BMParameter(args[j]));
            }
            BMPacket packet = new BMPacket();
            packet.setPacketType(BMPacketType.DATA);
            packet.setChannel(3);
            packet.setSequence(sessionAttributes.getNextSequenceNumber());
            packet.setMessage(i);
            packet.setDeviceId(dev.getDevice().getDeviceId());
            packet.setDeviceName(dev.getDevice().getDeviceName());
            packet.setDeviceType(dev.getDevice().getDeviceType());
            packet.setTimestamp(System.currentTimeMillis());
            BMStream bmStream = new BMStream();
            bmStream.writeObject(packet);
            bmStream.close();
            ByteBuffer bb = bmStream.getBuffer();
            byte[] data = new byte[bb.limit()];
            bb.get(data);
            bb.flip();
            IoBuffer buf = IoBuffer.wrap(data);
            sessionAttributes.getSession().write(buf);
            bmStream.dispose();
        }
    }


    /**
     * Before registration info exists the ping is skipped silently, so the ping loop and
     * onInactive can call this at any time.
     */
    public void sendPing() {
        SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(this);
        BMRegistryInfo dev = sa.getBMRegistryInfo();
        if (dev == null)
            return;
        PingMessage pm = new PingMessage(sa.getBMRegistryInfo().getDevice().getDeviceId(), sa.getBMRegistryInfo().getDeviceAddress());
        BMPacket packet = new BMPacket();
        // Ping packets set no channel, unlike the data packets in this class.
        packet.setPacketType(BMPacketType.PING);
        packet.setSequence(sa.getNextSequenceNumber());
        packet.setMessage(pm);
        packet.setDeviceId(dev.getDevice().getDeviceId());
        packet.setDeviceName(dev.getDevice().getDeviceName());
        packet.setDeviceType(dev.getDevice().getDeviceType());
        packet.setTimestamp(System.currentTimeMillis());
        BMStream bmStream = new BMStream();
        bmStream.writeObject(packet);
        bmStream.close();

        ByteBuffer bb = bmStream.getBuffer();
        byte[] data = new byte[bb.limit()];
        bb.get(data);
        bb.flip();
        IoBuffer buf = IoBuffer.wrap(data);
        sa.getSession().write(buf);
        bmStream.dispose();
    }

    @Override
    public void sendMessage(BMExternalisable message) {
        SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(this);
        BMRegistryInfo dev = sa.getBMRegistryInfo();
        BMPacket packet = new BMPacket();
        packet.setPacketType(BMPacketType.DATA);
        packet.setChannel(3);
        packet.setSequence(sa.getNextSequenceNumber());
        packet.setMessage(message);
        packet.setDeviceId(dev.getDevice().getDeviceId());
        packet.setDeviceName(dev.getDevice().getDeviceName());
        packet.setDeviceType(dev.getDevice().getDeviceType());
        packet.setTimestamp(System.currentTimeMillis());
        BMStream bmStream = new BMStream();
        bmStream.writeObject(packet);
        bmStream.close();
        ByteBuffer bb = bmStream.getBuffer();
        byte[] data = new byte[bb.limit()];
        bb.get(data);
        bb.flip();
        IoBuffer buf = IoBuffer.wrap(data);
        sa.getSession().write(buf);
        bmStream.dispose();
    }

    public void shutdown() {
        running = false;
    }

    /**
     * The ping thread starts during construction, so it can run before setIoSession has been
     * called.
     */
    public MultiscreenMinaConnection() {
        super(null);
        Thread t = new Thread(new PingLoopThread(this));
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onOOBControlMessage(IMessageComponent source, IPipe pipe, OOBControlMessage oobCtrlMsg) {
    }

    @Override
    public void onPipeConnectionEvent(PipeConnectionEvent event) {
    }

    @Override
    public void pushMessage(IPipe pipe, IMessage message) throws IOException {
    }

    /**
     * Inactivity triggers a ping, which sendPing skips while the device is unregistered.
     */
    @Override
    protected void onInactive() {
        sendPing();
    }

    /**
     * RTMP packets are discarded; client traffic goes only through invoke, sendMessage and
     * sendPing.
     */
    public void write(Packet packet) {
        return;
    }

    public void writeRaw(IoBuffer out) {
        return;
    }

    public void setIoSession(IoSession ds) {
        session = ds;
    }

    /**
     * Looks up attributes by the MINA session, while getSecondScreenSessionAttributes looks them
     * up by this connection.
     */
    public ISecondScreenSessionAttributeStore getSessionAttributes() {
        return SecondScreenSessionAttributes.getSessionAttributes(session);
    }

    @Override
    public ISecondScreenSessionAttributeStore getSecondScreenSessionAttributes() {
        return SecondScreenSessionAttributes.getSessionAttributes(this);
    }

    /**
     * Requires setIoSession to have been called.
     */
    @Override
    public String getRemoteAddress() {
        // strip the leading character and the port, private addresses are replaced
        String ip = session.getRemoteAddress().toString();
        if (ip.startsWith(StringDecryptor.decrypt("")))
            ip = ip.substring(1);

        String addrIP = ip.split(StringDecryptor.decrypt(""))[0];
        if (NetworkUtil.isPrivate(addrIP))
            addrIP = StringDecryptor.decrypt("");

        return addrIP;
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return session.getRemoteAddress();
    }

    @Override
    public IoSession getSession() {
        return session;
    }

    /**
     * Intentionally empty; no connection check is performed.
     */
    @Override
    public void checkConnection() {
    }

}
