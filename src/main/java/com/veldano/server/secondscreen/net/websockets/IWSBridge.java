/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package com.veldano.server.secondscreen.net.websockets;

public interface IWSBridge {
}
