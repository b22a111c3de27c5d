package com.veldano.server.html5.websockets.net.handshake;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 协议握手接口
 */
public interface IWebscoketProtocolHandshake {

    /**
     * 激活连接
     */
    public boolean activate();

    /**
     * 获取响应内容
     */
    public IoBuffer getResponse();

    /**
     * 获取版本号
     */
    public int getVersion();

    /**
     * 获取上下文路径
     */
    public String getContextPath();

}
