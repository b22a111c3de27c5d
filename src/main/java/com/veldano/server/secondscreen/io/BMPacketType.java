package com.veldano.server.secondscreen.io;

/**
 * Kind of packet on the wire. The wire code of each kind is its position in this list.
 */
public enum BMPacketType {

	/**
	 * The wire code is the ordinal, so add kinds only at the end; reordering changes codes already
	 * in use. For example, getType(1) gives PING and getType(2) gives null.
	 */
	DATA, PING;

	/**
	 * @param type wire code
	 * @return the packet type for the code, null if there is none
	 */
	public static BMPacketType getType(int type) {
		for (BMPacketType t : values()) {
			if (t.getPacketType() == type) {
				return t;
			}
		}
		return null;
	}

	public int getPacketType() {
		return ordinal();
	}

}
