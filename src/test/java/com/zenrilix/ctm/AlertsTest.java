/*
 * Drives the alerts screen from the main menu. With the default modes it checks the incidents
 * grouped by line and then one expanded group. With three modes switched off it checks the empty
 * message, and with the connection down it checks the error toast.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.crtm.mitransporte.R;

import java.util.Arrays;

import org.junit.Test;

public class AlertsTest extends AppTestBase {

    /** J18: the incidents of the active modes, by line, with their affected stops. */
    @Test
    public void incidentsByLine() {
        start();
        click(R.id.menu_alertas);
        // The adapter is set only once the incidents arrive, so the list is polled rather than
        // read at once.
        waitFor(() -> ((ExpandableListView) main.findViewById(R.id.expandableAlertas)).getExpandableListAdapter() != null);
        ExpandableListView list = main.findViewById(R.id.expandableAlertas);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertTrue(panel().containsAll(Arrays.asList("Atocha - Sol", "Ópera - Cibeles", "Atocha - Recoletos - Chamartín")));
        list.expandGroup(1);
        idle();
        assertTrue(panel().contains("Desvío por obras en la calle Mayor"));
        assertTrue(panel().contains("Paradas afectadas:\n\t- Plaza Mayor\n\t- Ópera"));
    }

    /** J18: none in the active modes, or no connection. */
    @Test
    public void noIncidentsOrOffline() {
        // These mode switches are written before start() so that the app reads them at launch.
        app().getSharedPreferences("config", 0).edit().putBoolean("primera", false)
                .putBoolean("cat_metro", false).putBoolean("cat_emt", false).putBoolean("cat_cercanias", false).commit();
        start();
        click(R.id.menu_alertas);
        waitFor(() -> main.findViewById(R.id.sin_alertas).getVisibility() == View.VISIBLE);
        assertTrue(panel().contains("No hay incidencias"));

        click(R.id.boton_home);
        // The test goes home before cutting the connection, so that the second click on the alerts
        // menu is the one that meets it.
        StopPanelTest.offline(app());
        click(R.id.menu_alertas);
        waitFor(() -> "Error de conexión".equals(toast()));
    }
}
