/*
 * Opens stop panels and checks arrivals, service hours and the offline text. It also checks a
 * line's route with the you-are-here icon, incidents, live vehicles, and favourites with their
 * alarms. The fake server's clock is set with today before start, so the arrival minutes are
 * fixed. offline makes both mobile and Wi-Fi disconnected for the rest of a test. today, offline
 * and alarm are package-visible statics, and SelectorTest calls offline.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.belsanex.arcore.VisionCore;
import com.crtm.mitransporte.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.AlarmDay;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StopPanelTest extends AppTestBase {

    /**
     * Returns today's date in the default time zone at the given hour and minute, with seconds and
     * milliseconds zeroed; today(10, 0) is 10:00:00.000 of the current day.
     */
    static Date today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Replaces the network info of both mobile and Wi-Fi with a disconnected one; nothing in this
     * class sets them back.
     */
    static void offline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // The arguments are detailed state, type, subtype 0, available and state, so each
            // network is available but not connected.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** J8: the lines of the stop with the next arrivals the service computes for that stop. */
    @Test
    public void arrivalsOfEachLineAtTheStop() {
        // At 10:00 server time, the first line's next vehicle is arriving and the later ones come
        // at 6 and 12 minutes.
        server.setNow(today(10, 0));
        start();
        openStop("4_101", 40.4169, -3.7035);
        assertTrue(panel().toString(), panel().contains("Atocha: >> llegando - 6 min - 12 min"));
        // The destinations of one line share a single text, separated by a newline.
        assertTrue(panel().contains("Banco de España: 2 min - 7 min - 12 min\nÓpera: 4 min - 9 min - 14 min"));

        click(R.id.boton_home);
        openStop("4_102", 40.4123, -3.7048);
        assertTrue(panel().toString(), panel().contains("Sol: 4 min - 10 min - 16 min\nAtocha: 2 min - 8 min - 14 min"));
    }

    /** J8: out of service hours the line shows them; offline, no times. */
    @Test
    public void serviceHoursOrNoTimes() {
        // 23:40 is past the 23:00 end of the shown service hours, yet the night line still gets a
        // row.
        server.setNow(today(23, 40));
        start();
        openStop("6_201", 40.4170, -3.7030);
        assertTrue(panel().toString(), panel().contains("Horario de servicio: 07:00 - 23:00"));
        assertTrue("the night line runs", panel().toString().contains("Gran Vía: "));

        click(R.id.boton_home);
        offline(app());
        openStop("4_101", 40.4169, -3.7035);
        // Offline, each of the three lines of 4_101 shows the no-times text once.
        assertEquals(3, java.util.Collections.frequency(panel(), "Sin tiempos de llegada"));
    }

    /** S7: a stop whose mode was switched off since start shows the error and closes. */
    @Test
    public void stopOfAModeSwitchedOffCloses() {
        start();
        click(R.id.menu_configuracion);
        click(R.id.sw_metro);
        click(R.id.bt_guardar_config);
        // The toast is awaited in Spanish, since the language was not changed before relaunching
        // with the intent.
        waitFor(() -> "Configuración guardada".equals(toast()));
        Intent show = new Intent(SplashActivity.ACTION_SHOW_STOP);
        show.putExtra(SplashActivity.EXTRA_COD_STOP, "4_101");
        show.putExtra(SplashActivity.EXTRA_COD_LINE, "L1");
        start(show);
        waitFor(() -> "No se han podido cargar las líneas de la parada".equals(toast()));
        // After the error, the main menu is visible again and the panel holds no text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu).getVisibility());
        assertTrue(panel().isEmpty());
    }

    /** J9: a line's route, with "you are here", and its incidents. */
    @Test
    public void routeAndIncidentsOfALine() {
        // The fix is set before start, at the coordinates this class uses for stop 4_102.
        setLocation(40.4123, -3.7048);
        start();
        openStop("4_101", 40.4169, -3.7035);
        panelViews(R.id.bt_ruta).get(0).performClick();
        idle();
        assertTrue(panel().toString(), panel().containsAll(Arrays.asList("Sol", "Antón Martín", "Atocha")));
        // Index 2 is the route row expected to be nearest the fix; row 0 keeps its icon invisible,
        // not gone.
        View here = panelViews(R.id.icon_aqui).get(2);
        assertEquals("Tirso de Molina is nearest", View.VISIBLE, here.getVisibility());
        assertEquals(View.INVISIBLE, panelViews(R.id.icon_aqui).get(0).getVisibility());

        panelViews(R.id.bt_incidencia).get(0).performClick();
        idle();
        assertTrue(panel().contains("Estación de Antón Martín cerrada por obras"));
        assertTrue(panel().contains("Paradas afectadas:\n\t- Antón Martín"));
        // The second line's incident button shows the empty text instead.
        panelViews(R.id.bt_incidencia).get(1).performClick();
        idle();
        assertTrue(panel().contains("Sin incidencias"));

        // A panel opened after another starts with every group closed: one tap opens it.
        click(R.id.boton_home);
        openStop("4_101", 40.4169, -3.7035);
        panelViews(R.id.bt_incidencia).get(0).performClick();
        idle();
        assertTrue(panel().contains("Estación de Antón Martín cerrada por obras"));
    }

    /** J10: the route and the live vehicles of a line's itinerary; offline, an error. */
    @Test
    public void vehiclesOfALineOnTheMap() {
        // At 10:01, vehicle L1-2-40 is expected halfway between Sol at 40.4169 and Tirso de Molina
        // at 40.4123, so (40.4169 + 40.4123) / 2 = 40.4146.
        server.setNow(today(10, 1));
        start();
        openStop("4_101", 40.4169, -3.7035);
        int layers = map().getPolylines().size();
        panelViews(R.id.bt_mapa).get(0).performClick();
        // The map button first asks for an itinerary in an alert dialog, and item 1 is chosen.
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        choose.getListView().performItemClick(null, 1, 1);
        waitFor(() -> map().getPolylines().size() == layers + 1);
        Polyline route = map().getPolylines().get(layers);
        assertEquals(new LatLng(40.4169, -3.7035), route.getPoints().get(0));
        assertEquals(4, route.getPoints().size());
        // The vehicle is found by title over all markers; if several match, the last one is kept.
        Marker vehicle = null;
        for (Marker m : map().getMarkers()) {
            if ("L1-2-40".equals(m.getTitle())) vehicle = m;
        }
        assertEquals("halfway from Sol to Tirso de Molina", 40.4146, vehicle.getPosition().latitude, 1e-6);

        click(R.id.boton_home);
        // The route of stop 5_306 has a segment that can't be had, so only the loaded segment is
        // drawn; it is read as the last polyline.
        openStop("5_306", 40.4210, -3.7210);
        int before = map().getPolylines().size();
        panelViews(R.id.bt_mapa).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> map().getPolylines().size() == before + 1);
        assertEquals("S8: the segment that loaded", 2, map().getPolylines().get(map().getPolylines().size() - 1).getPoints().size());

        offline(app());
        panelViews(R.id.bt_mapa).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("Error de conexión", toast());
    }

    /** J11: marking a favourite, and unmarking it, which removes that stop's alarms only (S2). */
    @Test
    public void favouriteOnAndOff() {
        start();
        // Two alarms at different stops let the test check that unmarking 4_101 removes only its
        // own alarm.
        Alarm sol = alarm("4_101"), other = alarm("4_105");
        main.mAlarmsDataSource.storeAlarm(sol);
        main.mAlarmsDataSource.storeAlarm(other);
        openStop("4_101", 40.4169, -3.7035);
        click(R.id.bt_favorito);
        assertEquals("Añadida a favoritos", toast());
        assertTrue(((MyModelManager) VisionCore.core.model).isFavorito("4_101"));
        // The favourites store keeps a Total count, which is 1 after this single mark.
        assertEquals(1, app().getSharedPreferences("Favoritos", 0).getInt("Total", 0));

        click(R.id.bt_favorito);
        assertEquals("Quitada de favoritos", toast());
        assertFalse(((MyModelManager) VisionCore.core.model).isFavorito("4_101"));
        assertEquals(1, main.mAlarmsDataSource.getAlarms().size());
        assertEquals("4_105", main.mAlarmsDataSource.getAlarms().get(0).getStopCode());
    }

    /**
     * Builds a fixed alarm, line L2 at 08:15 on Mondays, in which only the stop code varies.
     */
    static Alarm alarm(String codStop) {
        Alarm a = new Alarm();
        a.setName("Trabajo");
        a.setStopCode(codStop);
        a.setLineCode("L2");
        a.setStopText("Ópera - Banco de España");
        a.setHour(8);
        a.setMinute(15);
        a.setDayList(Arrays.asList(new AlarmDay(-1, Calendar.MONDAY)));
        return a;
    }
}
