/*
 * Empty package-private class; nothing here is called or stored.
 */
package com.veldano.rtsp;

class RTSPEnumSwitchMaps {

}
