/*
 * Drives the line selector. A mode is picked in spinner1 and a line group is expanded. The
 * bt_pintar button of an itinerary then draws its route as one polyline, or erases it. Each test
 * records the polyline count before drawing, so polylines already on the map do not disturb the
 * checks, and it reads the new route at that index.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.crtm.mitransporte.R;

import org.junit.Test;

public class SelectorTest extends AppTestBase {

    private ExpandableListView lines() {
        return main.findViewById(R.id.expandableSelector);
    }

    private void chooseMode(int position) {
        ((Spinner) main.findViewById(R.id.spinner1)).setSelection(position);
        idle();
    }

    /**
     * The same button of the given itinerary draws on the first press and erases on the second.
     * After the press, the loading layout must be hidden and the looper idled before the caller
     * checks the map.
     */
    private void drawOrErase(int itinerary) {
        panelViews(R.id.bt_pintar).get(itinerary).performClick();
        waitFor(() -> main.findViewById(R.id.layoutLoadingFullScreen).getVisibility() != View.VISIBLE);
        idle();
    }

    /** J19: mode, line and itinerary; its route is drawn from its KML, then erased. */
    @Test
    public void drawAndEraseARoute() {
        start();
        click(R.id.menu_selector);
        chooseMode(0);
        assertEquals(3, lines().getExpandableListAdapter().getGroupCount());
        lines().expandGroup(2);
        idle();
        assertTrue(panel().containsAll(java.util.Arrays.asList("Plaza de España", "Lavapiés", "Pintar ruta")));
        int layers = map().getPolylines().size();
        drawOrErase(1);
        waitFor(() -> map().getPolylines().size() == layers + 1);
        // The drawn route has four points, and the camera is expected to be centred on latitude
        // 40.4162 within 1e-4.
        assertEquals(4, map().getPolylines().get(layers).getPoints().size());
        assertEquals("the camera fits the route", 40.4162, map().getCameraPosition().target.latitude, 1e-4);
        assertTrue(panel().contains("Borrar ruta"));

        drawOrErase(1);
        waitFor(() -> map().getPolylines().size() == layers);
        assertTrue(panel().contains("Pintar ruta"));

        // With connectivity off, the press gives its toast at once, so no wait comes before the
        // check.
        StopPanelTest.offline(app());
        panelViews(R.id.bt_pintar).get(1).performClick();
        assertEquals("Error de conexión", toast());
    }

    /** S8: a route whose first segment can't be had draws the rest, and erases without failing. */
    @Test
    public void routeWithAMissingSegment() {
        start();
        click(R.id.menu_selector);
        chooseMode(2);
        lines().expandGroup(2);
        idle();
        int layers = map().getPolylines().size();
        drawOrErase(0);
        waitFor(() -> map().getPolylines().size() == layers + 1);
        // Only the loaded segment is drawn, with two points, and erasing brings the count back to
        // the baseline.
        assertEquals(2, map().getPolylines().get(layers).getPoints().size());
        drawOrErase(0);
        waitFor(() -> map().getPolylines().size() == layers);
    }

    /** S9: with Metro off, the lines of each mode still get their own mode's logo. */
    @Test
    public void logosFollowTheModeWithAModeOff() {
        // Metro is switched off before start; the logo at position 0 must still be icon_emt and
        // the one at position 1 icon_c3.
        app().getSharedPreferences("config", 0).edit().putBoolean("primera", false).putBoolean("cat_metro", false).commit();
        start();
        click(R.id.menu_selector);
        chooseMode(0);
        Drawable logo = panelViews(R.id.logo).get(0).getBackground();
        assertEquals(R.drawable.icon_emt, shadowOf(logo).getCreatedFromResId());
        chooseMode(1);
        logo = panelViews(R.id.logo).get(0).getBackground();
        assertEquals(R.drawable.icon_c3, shadowOf(logo).getCreatedFromResId());
    }
}
