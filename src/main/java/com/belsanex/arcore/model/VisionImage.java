package com.belsanex.arcore.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belsanex.arcore.utils.VisionUtils;

/**
 * An image given by URL ("http...") or by drawable resource name.
 */
public class VisionImage {
	private String imageURL = "";
	private Drawable image;

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
		this.image = null;
	}

	/**
	 * @param keep keep the loaded image in this object for later calls
	 * @param reload load the image again even when one is kept
	 * @param scaled scale the image to a 20 dp square
	 * @return the image, or null when it can't be had
	 */
	public Drawable getImage(Context ctx, boolean keep, boolean reload, boolean scaled) {
		if (image != null && !reload) {
			return image;
		}
		Drawable img = VisionUtils.getImage(imageURL, ctx);
		if (img != null && scaled) {
			img = VisionUtils.scaleDrawable(img, VisionUtils.scalePixels(20));
		}
		if (keep) {
			image = img;
		}
		return img;
	}
}
