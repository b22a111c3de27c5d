package com.veldano.server.stream;

import java.util.function.IntUnaryOperator;

/**
 * Takes the removals a clean-up has dealt with off the manager's removal count, so the count starts again
 * from the removals made since.
 */
public class ConnectionRateReducer implements IntUnaryOperator {

	private final int handled;

	public ConnectionRateReducer(VeldaNoConnManager manager, int handled) {
		this.handled = handled;
	}

	@Override
	public int applyAsInt(int removals) {
		// Clamped at zero. For example, 150 removals with 113 handled leaves 37.
		return Math.max(0, removals - handled);
	}

}
