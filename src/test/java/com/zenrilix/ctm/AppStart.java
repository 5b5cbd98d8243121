package com.zenrilix.ctm;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -q -Pstart test): the app as its users start it, against the stand-in web
 * service; prints what the main screen shows and saves a screenshot under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void mainScreen() throws Exception {
        System.out.println("Stand-in web service: " + server.url());
        neverChecked(APP_DATA, KML_DATA);
        start();
        // the camera's first settled move draws the stops around it
        waitFor(() -> !stopMarkers().isEmpty());
        System.out.println("Main screen texts: " + screen());
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) System.out.println("Dialog over it: " + texts(d.getWindow().getDecorView()));
        }
        System.out.println("Map camera: " + map().getCameraPosition().target + " zoom " + map().getCameraPosition().zoom);
        System.out.println("Stop markers on the map: " + stopMarkers().size() + " of " + map().getMarkers().size() + " markers");
        try {
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File file = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No screenshot: " + e);
        }
    }
}
