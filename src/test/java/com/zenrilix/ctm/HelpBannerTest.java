/*
 * Checks the help pager and BannerActivity inside the started app. The help test counts the
 * pager's slides and reads the drawable of the first slide. It then flips the static
 * Configuration.idioma_es flag and reopens the menu to see the English image. The banner test
 * builds BannerActivity with a stop and a line in its intent, then reads MainActivity's static
 * fields once the activity has finished on its own.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crtm.mitransporte.R;
import com.zenrilix.ctm.config.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpBannerTest extends AppTestBase {

    /**
     * Walks down the first child of each nested ViewGroup until that child is an ImageView, and
     * returns the resource id its drawable was created from, as recorded by the Robolectric
     * shadow.
     */
    private int slideImage(ViewPager pager) {
        ViewGroup v = pager;
        while (!(v.getChildAt(0) instanceof ImageView)) v = (ViewGroup) v.getChildAt(0);
        return shadowOf(((ImageView) v.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    /** J23: fifteen slides with the circle indicator, in the current language. */
    @Test
    public void helpSlidesInTheLanguage() {
        start();
        click(R.id.menu_ayuda);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(15, pager.getAdapter().getCount());
        assertEquals(R.drawable.ayuda1_es, slideImage(pager));
        assertTrue(panel().contains("Ayuda"));
        click(R.id.boton_home);

        // Only the static flag changes here, with no settings save, so the second opening shows
        // whether the pager reads the flag at the time it opens.
        Configuration.idioma_es = false;
        click(R.id.menu_ayuda);
        // The pager is looked up again after reopening instead of reusing the earlier reference.
        pager = main.findViewById(R.id.pager);
        assertEquals(R.drawable.ayuda1_en, slideImage(pager));
    }

    /** J24: the banner closes itself after its time and hands on the stop it was given. */
    @Test
    public void bannerClosesItselfAndPassesTheStop() {
        start();
        Intent show = new Intent(app(), BannerActivity.class);
        show.putExtra(BannerActivity.EXTRA_COD_STOP, "4_105");
        show.putExtra(BannerActivity.EXTRA_COD_LINE, "L2");
        // Cleared first, so the true read afterwards can only come from the banner.
        MainActivity.primeraVez = false;
        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, show).setup().get();
        // The test never calls finish, so the closing must come from the banner itself.
        waitFor(banner::isFinishing);
        assertTrue(MainActivity.primeraVez);
        // assertSame demands the very stop object the model holds for 4_105, not an equal copy.
        assertSame(((com.zenrilix.ctm.ar.MyModelManager) com.belsanex.arcore.VisionCore.core.model).findStopByCod("4_105"), MainActivity.mStop);
        assertEquals("L2", MainActivity.mCodLine);
    }
}
