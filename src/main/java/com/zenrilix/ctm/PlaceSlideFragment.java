/*
 * Fragment that shows one full-screen image chosen by language, with the Spanish and English
 * drawable ids supplied as arguments. onCreate reads both ids. onCreateView then picks one based
 * on Configuration.idioma_es and centres it in a full-size layout filled with the content
 * background colour.
 */
package com.zenrilix.ctm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crtm.mitransporte.R;
import com.zenrilix.ctm.config.Configuration;

final public class PlaceSlideFragment extends Fragment {

	private ImageView image;
	int imageResourceId;
	int imageResourceId_en;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Arguments must be set before the fragment is created; a missing key reads as 0.
		imageResourceId = getArguments().getInt("image");
		imageResourceId_en = getArguments().getInt("image_en");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		image = new ImageView(getActivity());

		// An id of 0 or less leaves the image empty: a slide created without an English image
		// shows nothing when the language is not Spanish.
		if (Configuration.idioma_es){
			if (imageResourceId > 0) {
				image.setImageResource(imageResourceId);
			}
		} else {
			if (imageResourceId_en > 0) {
				image.setImageResource(imageResourceId_en);
			}
		}

		LinearLayout layout = new LinearLayout(getActivity());
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);    
		layout.setLayoutParams(params);
		layout.setBackgroundColor(getResources().getColor(R.color.fondo_content));
		layout.setGravity(Gravity.CENTER);
		layout.addView(image);

		return layout;
	}
}
