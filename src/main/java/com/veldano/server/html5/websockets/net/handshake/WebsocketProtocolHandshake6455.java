/*
 * Builds the RFC 6455 handshake reply: activate reads the client key from the request headers,
 * appends a constant, digests and Base64-encodes it, and wraps the result in a response string
 * that getResponse returns as bytes. activate must return true before getResponse is called,
 * because response stays null until then. Each constant comes from StringDecryptor.decrypt, whose
 * output depends on the calling method.
 */
package com.veldano.server.html5.websockets.net.handshake;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RFC 6455 handshake
 */
public class WebsocketProtocolHandshake6455 implements IWebscoketProtocolHandshake {

    private static final String keyHeaderName = StringDecryptor.decrypt("");

    private static final String acceptSalt = StringDecryptor.decrypt("");

    private static final Logger log = LoggerFactory.getLogger(WebsocketProtocolHandshake6455.class);

    private Map<String, String> headers;

    private String response;

    private String contextPath;

    public WebsocketProtocolHandshake6455(Map<String, String> headers, String contextPath) {
        this.headers = headers;
        this.contextPath = contextPath;
    }

    @Override
    public boolean activate() {
        // A missing header yields null, which string concatenation turns into the text null.
        String key = headers.get(StringDecryptor.decrypt(""));
        String responseKey = key + StringDecryptor.decrypt("");
        String encodedKey;
        try {
            encodedKey = base64Encode(sha1Digest(responseKey));
        } catch (Exception e) {
            log.warn(StringDecryptor.decrypt(""), e);
            return false;
        }
        this.response = StringDecryptor.decrypt("") + encodedKey.trim() + StringDecryptor.decrypt("");
        return true;
    }

    @Override
    public IoBuffer getResponse() {
        // getBytes() with no argument uses the platform default charset.
        return IoBuffer.wrap(response.getBytes());
    }

    @Override
    public int getVersion() {
        // The value follows the declaration order of WebsocketsProtocolVersion.
        return WebsocketsProtocolVersion.RFC6455.ordinal();
    }

    private static String base64Encode(byte[] data) throws UnsupportedEncodingException {
        Base64 base64 = new Base64();
        return new String(base64.encode(data), StringDecryptor.decrypt(""));
    }

    private static byte[] sha1Digest(String data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance(StringDecryptor.decrypt(""));
        byte[] sha1hash = new byte[40];
        md.update(data.getBytes(StringDecryptor.decrypt("")), 0, data.length());
        // digest() returns a new array, so the 40-byte allocation above is discarded.
        sha1hash = md.digest();
        return sha1hash;
    }

    @Override
    public String getContextPath() {
        return this.contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

}
