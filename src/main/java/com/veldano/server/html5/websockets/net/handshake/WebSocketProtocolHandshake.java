package com.veldano.server.html5.websockets.net.handshake;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 上一代协议握手
 */
public class WebSocketProtocolHandshake implements IWebscoketProtocolHandshake {

    private String contextPath = null;

    //原始头属性
    private Map<String, String> headers;

    public WebSocketProtocolHandshake(Map<String, String> headers, String contextPath) {
        this.headers = headers;
        this.contextPath = contextPath;
    }

    /**
     * 激活连接
     */
    @Override
    public boolean activate() {
        //TODO 此处未做实现
        return true;
    }

    /**
     * 响应内容
     */
    @Override
    public IoBuffer getResponse() {
        return null;
    }

    /**
     * 获取协议版本号
     */
    @Override
    public int getVersion() {
        return WebsocketsProtocolVersion.LEGACY.ordinal();
    }

    /**
     * 获取上下文路径
     */
    @Override
    public String getContextPath() {
        return this.contextPath;
    }

    /**
     * 获取原始头属性
     * <p>
     * Getter for property 'headers'.
     *
     * @return Value for property 'headers'.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * 设置原始头属性
     * <p>
     * Setter for property 'headers'.
     *
     * @param originalHeaders Value to set for property 'headers'.
     */
    public void setHeaders(Map<String, String> originalHeaders) {
        this.headers = originalHeaders;
    }

}
