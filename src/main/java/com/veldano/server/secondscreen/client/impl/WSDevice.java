/*
 * Describes a device reached over WebSocket and supplies a static encoder that wraps a payload in
 * one WebSocket frame whose mask bit is never set. Both constructors mark the device type as
 * WEBSOCKET, and the second also records the name and id in inherited fields. The bridge is held
 * in a transient field, so Java serialization does not carry it, and it must be set again with
 * setBridge after a device is deserialized.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.object.AckPacket;
import com.veldano.server.secondscreen.io.object.PingMessage;
import com.veldano.server.secondscreen.net.websockets.IWSBridge;

import org.apache.mina.core.future.WriteFuture;

public class WSDevice extends AbstractDevice {

    private static final long serialVersionUID9 = 3907539272619624471L;
    /**
     * High bit of the first header byte; setting it marks each encoded frame as the final, and
     * only, fragment of its message.
     */
    private static final int FIN_FLAG = 0x80;

    private short classId = (short) 0x12;

    private transient IWSBridge bridge;

    public WSDevice() {
        deviceType = BMDeviceType.WEBSOCKET;
    }

    public WSDevice(String deviceName, String deviceId) {
        deviceType = BMDeviceType.WEBSOCKET;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    /**
     * The type is expected to be a four-bit opcode ORed under the FIN bit, so opcode 0x1 gives
     * header 0x81. The length field grows with the payload: a 5-byte message yields byte 1 = 5 and
     * a 7-byte frame, a 300-byte message yields 126 then 0x01 0x2C and 304 bytes, and larger
     * payloads use 127 followed by an 8-byte big-endian length.
     */
    public static byte[] encodeFrame(int type, byte[] message) {
        // First byte is the masks with FIN flag and the type
        byte header = (byte) (FIN_FLAG | type);
        // Second is the length of the data followed by data itself
        int length1 = 0x00;
        // Result array
        byte[] result;
        // Detect the length
        if (message.length < 126) {
            length1 |= message.length;
            result = new byte[2 + message.length];
            result[0] = header;
            result[1] = (byte) length1;
            System.arraycopy(message, 0, result, 2, message.length);
        } else if (message.length <= 65535) {
            length1 |= 126;
            result = new byte[4 + message.length];
            result[0] = header;
            result[1] = (byte) length1;
            result[2] = (byte) ((message.length >> 8) & 0xFF);
            result[3] = (byte) (message.length & 0xFF);
            // Add data
            System.arraycopy(message, 0, result, 4, message.length);
        } else {
            // The upper four length bytes stay zero because a Java array length fits in 31 bits.
            length1 |= 127;
            result = new byte[10 + message.length];
            result[0] = header;
            result[1] = (byte) length1;
            result[2] = (byte) 0x0;
            result[3] = (byte) 0x0;
            result[4] = (byte) 0x0;
            result[5] = (byte) 0x0;
            result[6] = (byte) ((message.length >> 24) & 0xFF);
            result[7] = (byte) ((message.length >> 16) & 0xFF);
            result[8] = (byte) ((message.length >> 8) & 0xFF);
            result[9] = (byte) (message.length & 0xFF);
            // Add data
            System.arraycopy(message, 0, result, 10, message.length);
        }
        // Return encoded
        return result;
    }

    @Override
    public void sendPing(PingMessage pingMessage) {
    }

    @Override
    public void sendAck(AckPacket ack) {
    }

    @Override
    public WriteFuture writeToSession(BMPacket message) {
        return null;
    }

    public void setBridge(IWSBridge bridge) {
        this.bridge = bridge;
    }

    public IWSBridge getBridge() {
        return bridge;
    }

    @Override
    public short getClassId() {
        return classId;
    }


}
