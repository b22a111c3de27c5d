/*
 * Carries one message between server and devices as routing and timing header fields plus an
 * optional BMExternalisable payload. writeExternal and readExternal encode the fields in one fixed
 * order, and the first write stamps a sequence number from a counter shared by all packets.
 * prepareStream encodes the packet into a new BMStream and caches the bytes, and getAsStream
 * reuses that cache afterwards.
 */
package com.veldano.server.secondscreen.io;

import com.veldano.server.secondscreen.client.BMDeviceType;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.red5.server.net.rtmp.message.Packet;

public class BMPacket extends Packet implements BMExternalisable, Serializable{

    private static final long serialVersion = 8112785424104957131L;
    /**
     * BMRegistry maps both 0 and 0x100 to this class.
     */
    private static final transient short CLASS_ID = 0;
    /**
     * Once filled, getAsStream returns these bytes as they stand; setters called later do not
     * rebuild them.
     */
    private transient byte[] cachedStream;
    /**
     * Shared by all packets; incrementAndGet gives each writer a distinct value, starting at 1.
     */
    private static transient AtomicInteger sequenceCounter = new AtomicInteger(0);

    private BMPacketType packetType = BMPacketType.DATA;
    private String deviceId;
    private BMDeviceType deviceType = BMDeviceType.SERVER;
    private String deviceName;
    private int sequence;
    /**
     * Excluded from Java serialization, yet still written first by writeExternal.
     */
    private transient int channel = 0;
    private double timestamp;
    private double rtt;
    private BMExternalisable message;
    private transient InetAddress sendingAddress;

    public InetAddress getSendingAddress() {
        return sendingAddress;
    }

    public void setSendingAddress(InetAddress sendingAddress) {
        this.sendingAddress = sendingAddress;
    }

    public BMPacketType getPacketType() {
        return packetType;
    }

    public void setPacketType(BMPacketType packetType) {
        this.packetType = packetType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String id) {
        // Removes every match of the pattern returned by BMStream$BMPacket.decryptString, then
        // trims; a null id throws NullPointerException, and readExternal assigns deviceId directly
        // without this cleanup.
        this.deviceId = id.replaceAll(BMStream$BMPacket.decryptString(""), "").trim();
    }

    public BMDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(BMDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public double getRtt() {
        return rtt;
    }

    public void setRtt(double rtt) {
        this.rtt = rtt;
    }

    public Object getPayload() {
        return message;
    }

    public void setMessage(BMExternalisable message) {
        this.message = message;
    }

    @Override
    public void readExternal(BMStream stream) throws IOException, ClassNotFoundException {
        // Reads the fields in exactly the order writeExternal writes them, so any change must be
        // made to both.
        channel = stream.readInt();
        sequence = stream.readInt();
        timestamp = stream.readDouble();
        rtt = stream.readDouble();
        packetType = BMPacketType.getType(stream.readInt());
        deviceType = BMDeviceType.getType(stream.readInt());
        deviceId = stream.readUTF();
        deviceName = stream.readUTF();
        // When the flag is false no payload follows, and message keeps its previous value, which
        // is null on a new instance.
        if (stream.readBoolean()) {
            message = stream.readObject();
        }
    }

    @Override
    public void writeExternal(BMStream stream) throws IOException {
        // Zero means unassigned: with the counter at 4, the first write stamps 5, and later writes
        // of the same packet keep 5.
        if (sequence == 0) {
            sequence = sequenceCounter.incrementAndGet();
        }
        stream.writeInt(channel);
        stream.writeInt(sequence);
        stream.writeDouble(timestamp);
        stream.writeDouble(rtt);
        stream.writeInt(packetType.getPacketType());
        stream.writeInt(deviceType.getDeviceType());
        stream.writeUTF(deviceId);
        stream.writeUTF(deviceName);
        if (message != null) {
            stream.writeBoolean(true);
            stream.writeObject(message);
        } else {
            stream.writeBoolean(false);
        }
    }

    @Override
    public short getClassId() {
        return CLASS_ID;
    }

    @Override
    public String toString() {
        // Joins each field and the payload between separator strings from
        // BMStream$BMPacket.decryptString.
        return BMStream$BMPacket.decryptString("")
                + deviceType
                + BMStream$BMPacket.decryptString("")
                + deviceId
                + BMStream$BMPacket.decryptString("")
                + deviceName
                + BMStream$BMPacket.decryptString("")
                + packetType
                + BMStream$BMPacket.decryptString("")
                + channel
                + BMStream$BMPacket.decryptString("")
                + sequence
                + BMStream$BMPacket.decryptString("")
                + timestamp
                + BMStream$BMPacket.decryptString("")
                + rtt
                + BMStream$BMPacket.decryptString("")
                + message
                + BMStream$BMPacket.decryptString("");
    }

    /**
     * Unlike getAsStream, every call encodes the packet again into a new BMStream and replaces the
     * cached bytes.
     */
    public byte[] prepareStream() {
        BMStream stream = new BMStream();
        stream.writeObject(this);
        stream.close();
        cachedStream = stream.getBytes();
        return cachedStream;
    }

    /**
     * Encodes only on the first call, while no cached bytes exist.
     */
    public byte[] getAsStream() {
        if (cachedStream == null) {
            prepareStream();
        }
        return cachedStream;
    }
}
