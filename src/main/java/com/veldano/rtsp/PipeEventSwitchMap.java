/*
 * Package-private class with no members at all.
 */
package com.veldano.rtsp;

class PipeEventSwitchMap {
}
