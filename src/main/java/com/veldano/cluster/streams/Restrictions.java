package com.veldano.cluster.streams;

/**
 * Restrictions of a provision: whether they are enforced and the regions they name.
 */
public class Restrictions {

	private boolean enforced;

	private String[] regions;

	/**
	 * The regions array is stored as passed, so later changes to it show through.
	 */
	public static Restrictions build(boolean enforced, String[] regions) {
		Restrictions result = new Restrictions();
		result.enforced = enforced;
		result.regions = regions;
		return result;
	}

}
