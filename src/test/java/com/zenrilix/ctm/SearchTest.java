package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.crtm.mitransporte.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SearchTest extends AppTestBase {

    private void openSearch() {
        start();
        click(R.id.menu_localizador);
    }

    private void panelShows(String title) {
        waitFor(() -> texts(main.findViewById(R.id.contentLayout)).contains(title));
    }

    private void select(int spinner, int position) {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        idle();
    }

    /** J5: the nearest stop of all modes, or of one mode, opens its panel; no fix, a toast. */
    @Test
    public void nearestStopOfAllModesOrOneMode() {
        openSearch();
        click(R.id.boton_buscar1);
        assertEquals("Todavía no hay ubicación", toast());

        setLocation(40.41232, -3.70478);
        click(R.id.boton_buscar1);
        panelShows("102 - Tirso de Molina");

        click(R.id.menu_localizador);
        select(R.id.spinner0, 1);
        click(R.id.boton_buscar1);
        panelShows("207 - Jacinto Benavente");
    }

    /** J6: a stop by code or name: one result opens it, several give a list, none a toast. */
    @Test
    public void stopByCodeOrName() {
        openSearch();
        EditText code = main.findViewById(R.id.code);
        click(R.id.boton_buscar2);
        assertEquals("Escribe un código o nombre", toast());

        code.setText("  xyzzy ");
        click(R.id.boton_buscar2);
        waitFor(() -> "No se ha encontrado ninguna parada".equals(toast()));

        code.setText("tirso");
        click(R.id.boton_buscar2);
        panelShows("102 - Tirso de Molina");

        click(R.id.menu_localizador);
        ((EditText) main.findViewById(R.id.code)).setText("OPERA");
        click(R.id.boton_buscar2);
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.listview);
        assertEquals("accents are ignored: Ópera of Metro and of EMT", 2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        panelShows("205 - Ópera");
    }

    /** J7: mode, line, itinerary and stop pick a stop; nothing chosen, a toast. */
    @Test
    public void stopByModeLineItinerary() throws Exception {
        // A stored itinerary file that can't be read gives way to the bundled copy.
        Files.write(new File(app().getFilesDir(), "line_iti_l3.dat").toPath(), new byte[] {1, 2, 3});
        openSearch();
        Spinner lines = main.findViewById(R.id.spinner2);
        assertTrue(!lines.isEnabled());
        click(R.id.boton_buscar3);
        assertEquals("Elige una parada", toast());

        select(R.id.spinner1, 1);
        assertEquals(4, lines.getCount());
        select(R.id.spinner2, 3);
        select(R.id.spinner3, 2);
        Spinner stops = main.findViewById(R.id.spinner4);
        assertEquals("109 - Plaza de España", stops.getAdapter().getItem(1));
        select(R.id.spinner4, 3);
        click(R.id.boton_buscar3);
        panelShows("101 - Sol");
    }
}
