package com.veldano.server.html5.websockets.net.frame;

/**
 * 帧的封包header
 */
public class FrameHeader {

    //是否最后一帧
    public boolean isFinal = false;                        // True if this is a Final fragment
    //操作码
    public int opCode = 0;                                // The opcode for this frame
    //载荷长度
    public int payloadLen = 0;                            // Number of bytes in the payload.
    //是否带有掩码
    public boolean isMasked = false;
    //掩码值
    public byte[] maskingVal = new byte[4];

    public byte info2 = 0;
    //头的大小
    public int headerSize = 2;


}
