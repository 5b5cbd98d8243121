/*
 * Robolectric tests of the timetable update: each test resets the update check, starts the app and
 * waits for the update dialog, then accepts it, cancels it or updates from Settings, checking the
 * toasts, the stored stops file and the stops the running model returns.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;

import com.belsanex.arcore.VisionCore;
import com.crtm.mitransporte.R;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Stop;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

public class UpdateTest extends AppTestBase {

    /**
     * Registers 100000 blocks, 50000 free and 50000 available, on the data directory so the
     * update's space check passes.
     */
    private static void freeSpace() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    /**
     * The first shown dialog that is still open and holds the chk_update view; null until it
     * appears, which waitFor polls on.
     */
    private static Dialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.chk_update) != null) return d;
        }
        return null;
    }

    private static Stop stop(String code) {
        // Reads from the model of the current start, so the result changes after an update or a
        // restart.
        return ((MyModelManager) VisionCore.core.model).findStopByCod(code);
    }

    /** J21: at start the changed lines are offered; accepting stores and shows them; then nothing is new. */
    @Test
    public void updateOfferedAtStart() {
        freeSpace();
        neverChecked(APP_DATA);
        start();
        waitFor(() -> updateDialog() != null);
        assertTrue(texts(updateDialog().getWindow().getDecorView()).contains("Hay nuevos datos de horarios"));
        updateDialog().findViewById(R.id.aceptar).performClick();
        waitFor(() -> "Datos actualizados".equals(toast()));
        assertNotNull(stop("6_209"));
        assertTrue(new File(app().getFilesDir(), "stops_6.dat").exists());
        // Line 450 left Moncloa, which line 441 (not changed) still serves.
        assertEquals(java.util.Arrays.asList("I441"), stop("8_501").getCodLines());
        openStop("6_209", 40.4100, -3.7000);
        assertTrue(panel().contains("209 - Lavapiés Norte"));

        click(R.id.boton_home);
        click(R.id.menu_configuracion);
        click(R.id.bt_update);
        waitFor(() -> "Los datos ya están actualizados".equals(toast()));
    }

    /** J21: from Settings, without room first, then with it, while the municipal lines are on without the interurban ones; a new start reads the stored update. */
    @Test
    public void updateFromSettings() {
        // commit rather than apply writes the settings synchronously, so the app sees them when it
        // starts.
        app().getSharedPreferences("config", 0).edit().putBoolean("primera", false).putBoolean("cat_inter", false).commit();
        neverChecked(APP_DATA);
        start();
        waitFor(() -> updateDialog() != null);
        updateDialog().findViewById(R.id.cancelar).performClick();
        click(R.id.menu_configuracion);
        click(R.id.bt_update);
        // freeSpace has not run yet, so the data directory reports no free blocks and the update
        // is refused.
        waitFor(() -> "No hay espacio suficiente".equals(toast()));

        freeSpace();
        click(R.id.bt_update);
        waitFor(() -> "Datos actualizados".equals(toast()));
        assertEquals(java.util.Arrays.asList("E027"), stop("6_209").getCodLines());

        // Finishing the activity and clearing the static VisionCore.core makes the next start
        // build its model again instead of reusing the one already loaded.
        main.finish();
        VisionCore.core = null;
        start();
        assertNotNull("the new start loads the stored data", stop("6_209"));
    }
}
