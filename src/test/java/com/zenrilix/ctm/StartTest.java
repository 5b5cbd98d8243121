package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.belsanex.arcore.VisionCore;
import com.crtm.mitransporte.R;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.utils.Language;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    /** J1: the splash builds the core, loads the bundled network and opens the map. */
    @Test
    public void splashLoadsTheNetworkAndOpensTheMap() {
        start();
        List<Mode> modes = ((MyModelManager) VisionCore.core.model).modes;
        String[] codes = new String[modes.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = modes.get(i).getCode();
            assertFalse(modes.get(i).getLines().isEmpty());
            assertFalse(modes.get(i).getPois().isEmpty());
        }
        assertEquals(Arrays.asList("4", "6", "5", "10", "8", "9"), Arrays.asList(codes));
        assertNotNull(main.findViewById(R.id.menu));
        waitFor(() -> !stopMarkers().isEmpty());
    }

    /** J1: stored data files that can't be read leave the bundled copies to read. */
    @Test
    public void unreadableStoredDataFallsBackToTheBundledCopy() throws Exception {
        Files.write(new File(app().getFilesDir(), "modes.dat").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(app().getFilesDir(), "stops_6.dat").toPath(), new byte[] {1, 2, 3});
        start();
        List<Mode> modes = ((MyModelManager) VisionCore.core.model).modes;
        assertEquals(6, modes.size());
        assertEquals(8, modes.get(1).getPois().size());
    }

    /** J2: the help popup shows on the first run only, and the device's language stays (S1). */
    @Test
    public void firstRunShowsHelpOnceAndKeepsTheLanguage() {
        Locale.setDefault(Locale.UK);
        start();
        Dialog help = helpDialog();
        assertEquals("Show help", ((Button) help.findViewById(R.id.aceptar)).getText().toString());
        help.findViewById(R.id.cancelar).performClick();
        main.finish();

        ShadowDialog.reset();
        VisionCore.core = null;
        start();
        assertEquals(Language.EN, Language.actual);
        assertNull(helpDialog());
    }

    private static Dialog helpDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.texto1) != null && d.findViewById(R.id.chk_update) == null) return d;
        }
        return null;
    }

    /** J2: a later resume with the data in memory shows the banner. */
    @Test
    public void laterResumeShowsTheBanner() {
        start();
        shadowOf(main).clearNextStartedActivities();
        mainController.pause().stop().restart().start().resume();
        Intent banner = shadowOf(main).getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), banner.getComponent().getClassName());
    }

    /** J2: a stop asked for by the notification's intent opens its panel. */
    @Test
    public void stopFromTheIntentOpensItsPanel() {
        Intent show = new Intent(SplashActivity.ACTION_SHOW_STOP);
        show.putExtra(SplashActivity.EXTRA_COD_STOP, "4_105");
        show.putExtra(SplashActivity.EXTRA_COD_LINE, "L2");
        start(show);
        waitFor(() -> texts(main.findViewById(R.id.contentLayout)).contains("Ópera - Banco de España"));
        assertTrue(texts(main.findViewById(R.id.contentLayout)).contains("105 - Ópera"));

        // A line of another mode than the stop's own shows that mode's icon.
        main.finish();
        VisionCore.core = null;
        show.putExtra(SplashActivity.EXTRA_COD_STOP, "8_505");
        show.putExtra(SplashActivity.EXTRA_COD_LINE, "U1A");
        start(show);
        waitFor(() -> panelViews(R.id.cat).size() == 1);
        assertEquals(R.drawable.icon_interurbano_otro_municipio, shadowOf(panelViews(R.id.cat).get(0).getBackground()).getCreatedFromResId());
    }
}
