package com.belsanex.arcore.model;

/**
 * An action of the augmented reality screen's buttons. CHANGE_VIEW switches to another view.
 */
public class VisionAction {
	public static final int CHANGE_VIEW = 1;

	public int action;

	public VisionAction(int action) {
		this.action = action;
	}
}
