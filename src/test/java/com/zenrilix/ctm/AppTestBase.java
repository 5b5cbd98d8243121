package com.zenrilix.ctm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsanex.arcore.VisionCore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.zenrilix.ctm.ar.MyARManager;
import com.zenrilix.ctm.utils.KeyStoreController;
import com.zenrilix.ctm.utils.Language;
import com.zenrilix.ctm.ws.WebServices;
import com.crtm.mitransporte.R;

import host.server.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its users do (SplashActivity, then the MainActivity it opens) against the
 * stand-in web service, and gives the tests a few ways to wait for and look at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;

    protected MainActivity main;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            server = new StandInServer(WebServices.privateKey);
        }
        server.setNow(null);
        server.setIndented(false);
        WebServices.server = server.url();
        // Process-wide state of the app, which a new process would start without.
        VisionCore.core = null;
        MainActivity.primeraVez = true;
        MainActivity.mostrarBanner = true;
        MainActivity.isUpdating = false;
        MainActivity.mStop = null;
        MainActivity.mCodLine = null;
        MainActivity.polylines.clear();
        MyARManager.primeraVez = true;
        SplashActivity.visibleTime = 0;
        Locale.setDefault(new Locale("es", "ES"));
        Field singleton = KeyStoreController.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The device checked for new data and map layers lately; neverChecked undoes it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong(APP_DATA, System.currentTimeMillis())
                .putLong(KML_DATA, System.currentTimeMillis()).commit();
    }

    protected static final String APP_DATA = "update.appdata.date.value", KML_DATA = "update.kmldata.date.value";

    /** The device never checked for new data (APP_DATA) or map layers (KML_DATA): the start checks. */
    protected void neverChecked(String... keys) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        for (String key : keys) prefs.remove(key);
        prefs.commit();
    }

    @After
    public void closeTheApp() {
        // Back closes an open panel, which also stops a drawn route's vehicle refresh.
        if (main != null && !main.isFinishing()) {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.finish();
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the splash with the given intent, waits for the data and opens MainActivity. */
    protected MainActivity start(Intent intent) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        waitFor(() -> shadowOf(splash.get()).getNextStartedActivity() != null || peekStarted(splash.get()));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
        idle();
        return main;
    }

    private boolean peekStarted(Activity a) {
        return shadowOf(a).peekNextStartedActivity() != null;
    }

    protected MainActivity start() {
        return start(new Intent(app(), SplashActivity.class));
    }

    /** Runs the UI thread's pending work, and keeps doing so until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the device a location fix (GPS on). */
    protected void setLocation(double lat, double lon) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
    }

    protected GoogleMap map() {
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The markers of stops, whose titles are "code - name". */
    protected List<Marker> stopMarkers() {
        List<Marker> stops = new ArrayList<>();
        for (Marker m : map().getMarkers()) {
            if (m.getTitle() != null && m.getTitle().matches("\\d+_\\d+ - .*")) stops.add(m);
        }
        return stops;
    }

    protected Marker markerOf(String codStop) {
        for (Marker m : stopMarkers()) {
            if (m.getTitle().startsWith(codStop + " - ")) return m;
        }
        return null;
    }

    /** Opens a stop's panel as a user does: the map at the stop, its marker, its info window. */
    protected void openStop(String codStop, double lat, double lon) {
        map().animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(lat, lon), 17));
        waitFor(() -> markerOf(codStop) != null);
        map().performMarkerClick(markerOf(codStop));
        map().performInfoWindowClick();
        waitFor(() -> {
            List<View> times = panelViews(R.id.horario);
            for (View t : times) {
                if (((TextView) t).getText().toString().equals(Language.getString("parada.obteniendo_tiempos"))) return false;
            }
            return !times.isEmpty();
        });
    }

    /** The texts of the open panel. */
    protected List<String> panel() {
        return texts(main.findViewById(R.id.contentLayout));
    }

    /** The views with the given id under the open panel, in layout order. */
    protected List<View> panelViews(int id) {
        List<View> found = new ArrayList<>();
        collect(main.findViewById(R.id.contentLayout), id, found);
        return found;
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    protected void click(int id) {
        View v = main.findViewById(id);
        assertTrue("no view " + id, v != null);
        v.performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts shown under a view, in layout order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v == null || v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    protected List<String> screen() {
        return texts(main.getWindow().getDecorView());
    }
}
