package com.veldano.server.secondscreen.io.object;

/**
 * Phase of a touch. The wire code of each phase is its position in this list.
 */
public enum BMTouchPhase {

	BEGAN, MOVED, STATIONARY, ENDED, CANCELLED;

	/**
	 * @param phase wire code
	 * @return the phase for the code, null if there is none
	 */
	public static BMTouchPhase getPhase(int phase) {
		// Wire codes are ordinals, for example ENDED is 3. Reordering or inserting constants
		// changes the codes of every phase after that point.
		for (BMTouchPhase p : values()) {
			if (p.getPhase() == phase) {
				return p;
			}
		}
		return null;
	}

	public int getPhase() {
		return ordinal();
	}

}
