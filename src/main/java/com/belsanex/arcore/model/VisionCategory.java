/*
 * Holds a category's title and its three icons, each a VisionImage loaded by URL or by resource
 * name when asked for; only the plain icon has a getter.
 */
package com.belsanex.arcore.model;

/**
 * A category of POIs, with its icons.
 */
public class VisionCategory {
	private String title;
	private VisionImage icon;
	private VisionImage selectedIcon;
	private VisionImage noSelectedIcon;

	public void setTitle(String title) {
		this.title = title;
	}

	public VisionImage getIcon() {
		return icon;
	}

	public void setIcon(VisionImage icon) {
		this.icon = icon;
	}

	public void setSelectedIcon(VisionImage selectedIcon) {
		this.selectedIcon = selectedIcon;
	}

	public void setNoSelectedIcon(VisionImage noSelectedIcon) {
		this.noSelectedIcon = noSelectedIcon;
	}
}
