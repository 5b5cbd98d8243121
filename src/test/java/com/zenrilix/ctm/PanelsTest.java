/*
 * Writes the first-run and language flags to the config preferences and starts the app. It then
 * clicks each menu entry, keeps the second text of its panel, and returns home before the next
 * entry.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;

import com.crtm.mitransporte.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Every panel of the menu opens with its texts, in Spanish and in English. */
public class PanelsTest extends AppTestBase {

    /**
     * The order here must match the order of the expected title lists below.
     */
    private static final int[] MENU = {R.id.menu_localizador, R.id.menu_selector, R.id.menu_favoritos,
            R.id.menu_alertas, R.id.menu_configuracion, R.id.menu_ayuda};

    private List<String> titles(boolean spanish) {
        // commit writes synchronously, so start reads these values.
        app().getSharedPreferences("config", 0).edit().putBoolean("primera", false).putBoolean("idioma", spanish).commit();
        start();
        List<String> titles = new ArrayList<>();
        for (int menu : MENU) {
            click(menu);
            titles.add(panel().get(1));
            click(R.id.boton_home);
        }
        return titles;
    }

    @Test
    public void panelsInSpanish() {
        assertEquals(Arrays.asList("Buscar", "Líneas", "Favoritos", "Alertas", "Configuración", "Ayuda"), titles(true));
    }

    @Test
    public void panelsInEnglish() {
        assertEquals(Arrays.asList("Search", "Lines", "Favourites", "Alerts", "Settings", "Help"), titles(false));
    }
}
