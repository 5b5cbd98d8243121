/*
 * Follows the background refresh of KML layers into storage, onto the map and into the Settings
 * panel. The test waits for a non-zero stored KML update date before it reads the stored layer
 * list and files. It then moves the camera and reads markers and polylines through the drawn and
 * linesFrom helpers. Last, it switches a layer on in Settings and saves.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crtm.mitransporte.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.zenrilix.ctm.model.ConfigAppKml;
import com.zenrilix.ctm.utils.UpdateUtils;
import com.zenrilix.ctm.ws.ConfigAppKmlsResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

public class LayersTest extends AppTestBase {

    /**
     * Titles are compared with equals on the given title, so markers without a title never match.
     */
    private boolean drawn(String title) {
        for (Marker m : map().getMarkers()) {
            if (title.equals(m.getTitle())) return true;
        }
        return false;
    }

    /**
     * Only the first point of each polyline is compared, by exact LatLng equality, so a line is
     * counted by where it starts.
     */
    private int linesFrom(double lat, double lon) {
        int n = 0;
        for (Polyline p : map().getPolylines()) {
            if (p.getPoints().get(0).equals(new LatLng(lat, lon))) n++;
        }
        return n;
    }

    /** J22 with S10: changed and new layers are fetched and stored; a removed one leaves the store, the map and Settings. */
    @Test
    public void layersRefreshInTheBackground() throws Exception {
        neverChecked(KML_DATA);
        start();
        // A non-zero stored update date is taken as the end of the refresh; the store is read only
        // after it.
        waitFor(() -> UpdateUtils.getKmlDataUpdateDate(app()) != 0);
        List<String> ids = new ArrayList<>();
        for (ConfigAppKml kml : ConfigAppKmlsResponse.readConfigAppKmls(app()).getConfigAppKmls()) ids.add(kml.getId());
        assertEquals(Arrays.asList("1", "3"), ids);
        // The stored layer file is a zip holding a doc.kml entry, and try-with-resources closes it
        // after the read.
        try (ZipFile changed = new ZipFile(new File(app().getFilesDir(), "kml_config_app_1.kml"))) {
            assertTrue(new String(changed.getInputStream(changed.getEntry("doc.kml")).readAllBytes(), "UTF-8").contains("Carril Atocha"));
        }
        assertFalse(new File(app().getFilesDir(), "kml_config_app_2.kml").exists());

        map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4168, -3.7035), 16));
        waitFor(() -> !drawn("Fuente Sol"));
        // The changed layer is read again: its new line is drawn, and the old copy has left the map.
        map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4168, -3.7035), 15));
        waitFor(() -> linesFrom(40.415, -3.693) == 1);
        assertEquals(1, linesFrom(40.424, -3.712));
        // Its lines (one of them in a MultiGeometry) are red: KML colours are alpha, blue, green, red.
        for (Polyline p : map().getPolylines()) {
            LatLng first = p.getPoints().get(0);
            // Android polyline colours are ARGB ints, so 0xffcc0000 is opaque, with red cc and no
            // green or blue.
            if (first.equals(new LatLng(40.415, -3.693)) || first.equals(new LatLng(40.424, -3.712))) assertEquals(0xffcc0000, p.getColor());
        }
        click(R.id.menu_configuracion);
        assertTrue(panel().containsAll(Arrays.asList("Carril bici", "Aparcabicis")));
        assertFalse(panel().contains("Fuentes"));

        // The switch of layer 3 is reached as view id 4000 plus the layer's id.
        main.findViewById(3 + 4000).performClick();
        click(R.id.bt_guardar_config);
        waitFor(() -> drawn("Aparcabicis Sol"));
        assertFalse(drawn("Fuente Sol"));
    }
}
