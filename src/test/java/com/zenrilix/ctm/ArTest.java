/*
 * Covers the augmented-reality screen opened from the main menu. With a location fix, the menu
 * starts VisionARActivity, which the test builds from the recorded intent. It then checks the
 * count of nearby stops and uses the screen's list to return to the map at a chosen stop. With
 * fewer modes enabled the count drops, and without a fix only a toast appears.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belsanex.arcore.ar.VisionARActivity;
import com.belsanex.arcore.model.VisionGeoPoi;
import com.crtm.mitransporte.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArTest extends AppTestBase {

    /** J17: the nearest stops with their distances; a click goes back to the map at that stop. */
    @Test
    public void nearbyStopsAndBackToTheMap() {
        // The fix is given before start() and before the menu click, since noLocationNoAr shows
        // that the menu refuses to open AR without one.
        setLocation(40.41685, -3.70355);
        start();
        click(R.id.menu_ra);
        Intent ar = shadowOf(main).getNextStartedActivity();
        assertEquals(VisionARActivity.class.getName(), ar.getComponent().getClassName());
        // Robolectric only records the started intent, so the screen is built and set up from that
        // intent here.
        VisionARActivity screen = Robolectric.buildActivity(VisionARActivity.class, ar).setup().get();
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("10 paradas cercanas"));
        List<String> shown = texts(screen.getWindow().getDecorView());
        // The entry right after the header is the nearest stop, followed by its distance: Sol at
        // 6m.
        assertEquals("Sol", shown.get(shown.indexOf("10 paradas cercanas") + 1));
        assertEquals("6m", shown.get(shown.indexOf("10 paradas cercanas") + 2));

        ViewGroup root = (ViewGroup) screen.getWindow().getDecorView();
        clickText(root, "Lista");
        ListView list = find(root, ListView.class);
        assertEquals(10, list.getAdapter().getCount());
        VisionGeoPoi poi = (VisionGeoPoi) list.getAdapter().getItem(3);
        // Picking the fourth item finishes the screen and moves the map to that stop at zoom 17,
        // with the stop's panel then opened.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertTrue(screen.isFinishing());
        waitFor(() -> map().getCameraPosition().zoom == 17);
        assertEquals(poi.getLatitude(), map().getCameraPosition().target.latitude, 1e-9);
        waitFor(() -> panel().toString().contains(" - " + poi.getTitle()));
    }

    /** J17: with fewer stops in the active modes than the points asked for, all of them are shown. */
    @Test
    public void fewerStopsThanPoints() {
        // With all five mode switches off only 4 stops remain, fewer than the 10 shown in the
        // other test, so the header counts 4.
        app().getSharedPreferences("config", 0).edit().putBoolean("primera", false).putBoolean("cat_metro", false)
                .putBoolean("cat_emt", false).putBoolean("cat_cercanias", false).putBoolean("cat_inter", false)
                .putBoolean("cat_urbanos", false).commit();
        setLocation(40.41685, -3.70355);
        start();
        click(R.id.menu_ra);
        VisionARActivity screen = Robolectric.buildActivity(VisionARActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("4 paradas cercanas"));
    }

    /** J17: without a location fix AR does not open. */
    @Test
    public void noLocationNoAr() {
        start();
        click(R.id.menu_ra);
        assertEquals("Activa el GPS y espera a tener ubicación", toast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Clicks every clickable TextView, buttons included, whose only text is exactly the given one;
     * the recursion keeps going after a match.
     */
    private static void clickText(View v, String text) {
        List<String> t = texts(v);
        if (v instanceof android.widget.TextView && t.size() == 1 && t.get(0).equals(text) && v.isClickable()) {
            v.performClick();
            idle();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickText(((ViewGroup) v).getChildAt(i), text);
        }
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the type, or
     * null when the tree has none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
