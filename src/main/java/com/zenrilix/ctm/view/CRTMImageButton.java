package com.zenrilix.ctm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crtm.mitransporte.R;

/**
 * Compound button: an image view with a text view over it, filled from the standard text and
 * background XML attributes.
 */
public class CRTMImageButton extends LinearLayout {
	/**
	 * The TypedArray indices in the constructor follow this order: 0 is background, 1 is text.
	 * The ids must stay in ascending order, as obtainStyledAttributes requires; reordering entries
	 * means changing getDrawable(0) and getString(1).
	 */
	private int []						mAttributesIdArray={
			android.R.attr.background,
			android.R.attr.text
	};
	private TextView					mTextView;
 	private ImageView					mImageView;
    private View                        mView;
	
	public CRTMImageButton(Context context, AttributeSet attrs) {
		super (context, attrs);

		this.setGravity(Gravity.CENTER);
		// With a non-null root the inflated children are attached to this layout, and the returned
		// view is this layout itself.
		mView = LayoutInflater.from(context).inflate(R.layout.imagebutton_crtm, this);
        TypedArray a=context.obtainStyledAttributes(attrs, mAttributesIdArray);
		mImageView = (ImageView) mView.findViewById(R.id.imageview_background);
		mTextView = (TextView) mView.findViewById(R.id.textview_button_text);

		// Text to display
		mTextView.setText(a.getString(1));
		
		// Background style
		mImageView.setImageDrawable(a.getDrawable(0));
		a.recycle();

	}	
	
	public void setText(String text) {
		mTextView.setText(text);
	}
}
