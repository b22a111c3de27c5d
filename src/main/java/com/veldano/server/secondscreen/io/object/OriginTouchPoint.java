/*
 * A java.awt.Point starting at (0, 0) that holds a reference to its BMTouch.
 */
package com.veldano.server.secondscreen.io.object;

import java.awt.Point;

class OriginTouchPoint extends Point {
	final BMTouch touch;

	OriginTouchPoint( BMTouch touch){
		super();
		this.touch = touch;
		this.setLocation( 0.0, 0.0);
	}
}
