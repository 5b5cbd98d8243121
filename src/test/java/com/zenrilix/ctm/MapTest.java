/*
 * Drives the map screen through the started app. It covers which stops, offices and sales points
 * each zoom draws, and the return of a camera outside the region. It also covers stop info windows
 * and their click, the three map-type buttons and the my-position button. Camera moves go through
 * animateCamera, and their results are checked inside waitFor conditions rather than right after
 * the move. markersTitled counts markers by exact title, so an assertion of 1 also rules out a
 * duplicate.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.ViewGroup;

import com.crtm.mitransporte.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class MapTest extends AppTestBase {

    /**
     * Counts every marker whose title equals the given one; a marker without a title is never
     * counted.
     */
    private int markersTitled(String title) {
        int n = 0;
        for (Marker m : map().getMarkers()) {
            if (title.equals(m.getTitle())) n++;
        }
        return n;
    }

    /** J3: camera moves draw the stops, offices and sales points of each zoom around the camera. */
    @Test
    public void cameraChangesDrawWhatEachZoomShows() {
        start();
        // The Metro stop 4_101 appearing is the first sign that the start-up drawing has happened,
        // so the other checks come after it.
        waitFor(() -> markerOf("4_101") != null);
        assertNull("EMT needs zoom 17", markerOf("6_201"));
        assertNotNull("interurban stops within 2.5 km", markerOf("8_503"));
        assertNull("but not farther", markerOf("8_506"));
        assertEquals(1, markersTitled("Oficina de Gestión Sol"));
        assertEquals(1, markersTitled("Recarga cajero Callao"));
        assertEquals("tobacconists are off by default", 0, markersTitled("Expendedor estanco Plaza Mayor"));

        // Zoom 17 at Sol is the level the message above gives for EMT stops.
        map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4170, -3.7030), 17));
        waitFor(() -> markerOf("6_201") != null);

        // At zoom 13 the Metro stop and the cash-machine sales point go, while the Cercanías stop
        // and the office stay.
        map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4170, -3.7030), 13));
        waitFor(() -> markerOf("4_101") == null);
        assertNull(markerOf("6_201"));
        assertNotNull("Cercanías from 12.8", markerOf("5_301"));
        assertEquals(1, markersTitled("Oficina de Gestión Sol"));
        assertEquals(0, markersTitled("Recarga cajero Callao"));
    }

    /** J3: a camera outside the region goes back to Madrid. */
    @Test
    public void cameraOutsideTheRegionReturns() {
        start();
        // This point lies outside the region; the camera is expected back at zoom 11, with the
        // latitude within 0.001 of 40.4168.
        map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.39, 2.17), 15));
        waitFor(() -> map().getCameraPosition().zoom == 11);
        assertEquals(40.4168, map().getCameraPosition().target.latitude, 0.001);
    }

    /** J3: a stop's info window shows its lines, and a click on it opens the stop panel. */
    @Test
    public void infoWindowShowsTheLinesAndOpensTheStop() {
        start();
        waitFor(() -> markerOf("4_101") != null);
        map().performMarkerClick(markerOf("4_101"));
        assertEquals("Sol", texts(map().getInfoWindow()).get(0));
        // The lines container holds three child views, one per line of 4_101.
        assertEquals(3, ((ViewGroup) map().getInfoWindow().findViewById(R.id.lines)).getChildCount());

        map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4170, -3.7030), 17));
        waitFor(() -> markerOf("6_201") != null);
        map().performMarkerClick(markerOf("6_201"));
        // The list's toString gives every text of the window in order: the stop name, then the
        // line text.
        assertEquals("[201 - Puerta del Sol, 3 - 27]", texts(map().getInfoWindow()).toString());

        // Clicks the window shown last, the one for EMT stop 6_201, whose name must then appear in
        // the content panel.
        map().performInfoWindowClick();
        waitFor(() -> texts(main.findViewById(R.id.contentLayout)).contains("201 - Puerta del Sol"));
    }

    /** J3: the three map types. */
    @Test
    public void mapTypeButtonsSwitchTheType() {
        start();
        click(R.id.type_satelite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
        click(R.id.type_hibrido);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        click(R.id.type_mapa);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
    }

    /** J4: with a fix the map centres on it; without, the toast says why. */
    @Test
    public void myPositionCentresTheMapOrSaysWhy() {
        start();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The three clicks cover the cases in turn: GPS off, then GPS on with no fix yet, then a
        // fix set by setLocation.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.menu_donde);
        assertEquals("El GPS está desactivado", toast());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(R.id.menu_donde);
        assertEquals("Todavía no hay ubicación", toast());

        setLocation(40.4200, -3.7000);
        click(R.id.menu_donde);
        waitFor(() -> map().getCameraPosition().zoom == 17);
        // A tolerance of 1e-9 checks that the camera centres on the fix itself, not on a nearby
        // point.
        assertEquals(40.4200, map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(-3.7000, map().getCameraPosition().target.longitude, 1e-9);
    }
}
