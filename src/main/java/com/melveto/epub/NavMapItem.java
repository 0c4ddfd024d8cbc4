package com.melveto.epub;

/**
 * One nav map entry: its depth (0 = top level) and its nav point.
 */
public class NavMapItem {
	private int depth;
	private NavPoint navPoint;

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public NavPoint getNavPoint() {
		return navPoint;
	}

	public void setNavPoint(NavPoint navPoint) {
		this.navPoint = navPoint;
	}
}
