/*
 * A full-screen help panel that pages through a fixed set of help images, using a ViewPager with a
 * circle indicator. Slides come from PlaceSlidesFragmentAdapter, which gives each fragment both
 * the Spanish and the English image id for its position in its arguments. The home button raises
 * Cerrar, and every touch is consumed so the screen underneath stays inert.
 */
package com.zenrilix.ctm;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crtm.mitransporte.R;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;
import com.viewpagerindicator.CirclePageIndicator;

public class AyudaView extends RelativeLayout implements View.OnClickListener {
	private Button b_home;
	public Event Cerrar;
	private RelativeLayout lay;
	private ViewPager pager;
	private PagerAdapter miAdapter;

	public AyudaView(Context context, FragmentActivity act) {
		super (context);
		
		lay = (RelativeLayout) act.getLayoutInflater().inflate(R.layout.view_ayuda, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lay.setLayoutParams(params);
		
		this.addView(lay);
		
		b_home = (Button) lay.findViewById(R.id.boton_home);
		b_home.setOnClickListener(this);

		pager = (ViewPager)lay.findViewById(R.id.pager);
		// Uses the activity's support fragment manager, which is why act must be a
		// FragmentActivity; the slide fragments are managed by that activity.
		miAdapter = new PlaceSlidesFragmentAdapter(act.getSupportFragmentManager());

		pager.setAdapter(miAdapter);       
		CirclePageIndicator indi = (CirclePageIndicator)lay.findViewById(R.id.indicator);
		// The indicator draws one dot per page from the pager's adapter and follows page changes.
		indi.setViewPager(pager);
		
		// Consumes every touch so that views underneath the panel do not react.
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});
		
		updateLanguage();
	}

	@Override
	public void onClick(View v) {
		if (v == b_home)
			if (Cerrar == null)
				return;
			else {
				// Raised with null; the listener decides how the panel closes.
				Cerrar.onEvent(null);
			}

	}
	
	private void updateLanguage() {
		((TextView) lay.findViewById(R.id.title)).setText(Language.getString("ayuda.titulo"));
	}
	
	public class PlaceSlidesFragmentAdapter extends FragmentStatePagerAdapter {
		/**
		 * Parallel arrays, where one index is one slide in the two languages; both hold 15
		 * entries.
		 */
		private int[] Images = {R.drawable.ayuda1_es, R.drawable.ayuda2_es, R.drawable.ayuda3_es, R.drawable.ayuda4_es, R.drawable.ayuda5_es, R.drawable.ayuda6_es, R.drawable.ayuda7_es, R.drawable.ayuda8_es, R.drawable.ayuda9_es, R.drawable.ayuda10_es, R.drawable.ayuda11_es, R.drawable.ayuda12_es, R.drawable.ayuda13_es, R.drawable.ayuda14_es, R.drawable.ayuda15_es};
		private int[] Images_en = {R.drawable.ayuda1_en, R.drawable.ayuda2_en, R.drawable.ayuda3_en, R.drawable.ayuda4_en, R.drawable.ayuda5_en, R.drawable.ayuda6_en, R.drawable.ayuda7_en, R.drawable.ayuda8_en, R.drawable.ayuda9_en, R.drawable.ayuda10_en, R.drawable.ayuda11_en, R.drawable.ayuda12_en, R.drawable.ayuda13_en, R.drawable.ayuda14_en, R.drawable.ayuda15_en};
		/**
		 * The count comes from the Spanish array, so the English array must be at least as long
		 * for getItem not to go out of bounds.
		 */
		private int mCount = Images.length;

		public PlaceSlidesFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a new fragment on each call. Its arguments hold the Spanish id under "image"
			// and the English id under "image_en" for this position.
			PlaceSlideFragment f =  new PlaceSlideFragment();
            Bundle bdl = new Bundle(1);
            bdl.putInt("image", Images[position]);
            bdl.putInt("image_en", Images_en[position]);
            f.setArguments(bdl); 
            return f;
		}

		@Override
		public int getCount() {
			return mCount;
		}
	}

}
