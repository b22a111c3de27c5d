/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.veldano.rtsp;

class Placeholder {

}
