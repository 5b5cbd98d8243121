/*
 * Checks the settings panel. A save stores the mode and sales-point switches, the layer state, the
 * language and the seek bar, and the map, texts and search spinner then follow them. A stored
 * layer with a non-numeric id gets no row, and going home leaves the settings unchanged. The drawn
 * helper finds a marker by exact title.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.crtm.mitransporte.R;
import com.google.android.gms.maps.model.Marker;
import com.zenrilix.ctm.config.Configuration;
import com.zenrilix.ctm.ws.ConfigAppKmlsResponse;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

    private boolean drawn(String title) {
        for (Marker m : map().getMarkers()) {
            if (title.equals(m.getTitle())) return true;
        }
        return false;
    }

    /** J20: modes, sales points, layers, language and AR points are saved, and the app follows them. */
    @Test
    public void savedSettingsAreFollowed() {
        start();
        // Both a Metro stop and the fountain marker must be drawn first, so their absence later
        // shows the effect of the save.
        waitFor(() -> markerOf("4_101") != null && drawn("Fuente Sol"));
        click(R.id.menu_configuracion);
        assertTrue(panel().containsAll(java.util.Arrays.asList("Carril bici", "Fuentes")));
        click(R.id.sw_metro);
        click(R.id.sw_poi_estancos);
        // This is the switch of layer 2, as view id 4000 plus its id; after saving, the second
        // stored layer is inactive.
        main.findViewById(2 + 4000).performClick();
        click(R.id.flag_en);
        ((SeekBar) main.findViewById(R.id.seek)).setProgress(4);
        click(R.id.bt_guardar_config);
        // The toast is already in English, since the language change comes with the same save.
        waitFor(() -> "Settings saved".equals(toast()));

        SharedPreferences config = app().getSharedPreferences("config", 0);
        assertFalse(config.getBoolean("cat_metro", true));
        assertTrue(config.getBoolean(Configuration.KEY_ESTANCOS, false));
        assertFalse(config.getBoolean("idioma", true));
        assertEquals(5, config.getInt("numPOIra", 10));
        assertFalse(ConfigAppKmlsResponse.readConfigAppKmls(app()).getConfigAppKmls().get(1).isActive());

        waitFor(() -> markerOf("4_101") == null && drawn("Expendedor estanco Plaza Mayor") && !drawn("Fuente Sol"));
        assertEquals("Map", ((android.widget.TextView) main.findViewById(R.id.type_mapa)).getText().toString());
        click(R.id.menu_localizador);
        Spinner modes = main.findViewById(R.id.spinner0);
        assertEquals("EMT bus", modes.getAdapter().getItem(0));
        assertEquals(6, modes.getAdapter().getCount());
    }

    /** J20: a stored layer whose id is not a number gets no row; the layers after it do. */
    @Test
    public void layerWithANonNumericId() {
        start();
        ConfigAppKmlsResponse stored = ConfigAppKmlsResponse.readConfigAppKmls(app());
        // The first stored layer gets a non-numeric id and is saved back before Settings opens.
        // Its row is then missing, while the later Fuentes row is still built.
        stored.getConfigAppKmls().get(0).setId("bici");
        ConfigAppKmlsResponse.saveConfigAppKmls(app(), stored);
        click(R.id.menu_configuracion);
        assertTrue(panel().contains("Fuentes"));
        assertFalse(panel().contains("Carril bici"));
    }

    /** J20: leaving without saving keeps the settings as they were. */
    @Test
    public void homeDiscardsChanges() {
        start();
        click(R.id.menu_configuracion);
        click(R.id.sw_metro);
        click(R.id.flag_en);
        click(R.id.boton_home);
        // The static switch is still true, the map type label is still Spanish, and no toast was
        // shown.
        assertTrue(Configuration.sw_metro);
        assertEquals("Mapa", ((android.widget.TextView) main.findViewById(R.id.type_mapa)).getText().toString());
        assertNull(toast());
    }
}
