package com.veldano.server.html5.websockets.net.frame;

/**
 * Basic frame
 */
public class Frame {

    //帧头
    FrameHeader header = null;
}
