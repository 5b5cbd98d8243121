/*
 * Tests the favourites panel and the alarms reached from it. Favourites are written straight into
 * the Favoritos preferences before start(), and alarms are stored through main.mAlarmsDataSource
 * after it, so the panel shows them once opened. The Robolectric AlarmManager and
 * NotificationManager shadows then reveal what was armed or posted. The alarm tests follow the
 * chain from arming, through a fired alarm, to the dialog, the notification or the stop panel, and
 * they also cover a boot broadcast.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.crtm.mitransporte.R;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.receivers.AlarmReceiver;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class FavouritesTest extends AppTestBase {

    /**
     * Writes the layout that savedFavourites reads back: the count under Total and each code under
     * Fav_0, Fav_1 and so on, in list order.
     */
    private void saveFavourites(String... codes) {
        SharedPreferences.Editor e = app().getSharedPreferences("Favoritos", 0).edit();
        e.putInt("Total", codes.length);
        for (int i = 0; i < codes.length; i++) e.putString("Fav_" + i, codes[i]);
        e.commit();
    }

    private List<String> savedFavourites() {
        SharedPreferences p = app().getSharedPreferences("Favoritos", 0);
        // A missing Total gives an empty list, and a missing Fav_i entry reads as an empty string.
        String[] codes = new String[p.getInt("Total", 0)];
        for (int i = 0; i < codes.length; i++) codes[i] = p.getString("Fav_" + i, "");
        return Arrays.asList(codes);
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Clicks the index-th view with this id under the open panel, counted in layout order, then
     * runs the pending UI work.
     */
    private void row(int id, int index) {
        panelViews(id).get(index).performClick();
        idle();
    }

    /** J12: the favourites list, with a hidden favourite whose mode is off (S3): view, delete, reorder, save. */
    @Test
    public void favouritesViewDeleteReorderSave() {
        // With cat_emt off, 6_201 stays in storage but gets no row, as the assertions below show.
        // The row indexes used later therefore count only 101, 105 and 302.
        app().getSharedPreferences("config", 0).edit().putBoolean("primera", false).putBoolean("cat_emt", false).commit();
        saveFavourites("4_101", "6_201", "4_105", "5_302");
        start();
        // Stored after start() because the data source belongs to the running MainActivity; the
        // alarm is for 4_101, the stop that is deleted below.
        main.mAlarmsDataSource.storeAlarm(StopPanelTest.alarm("4_101"));
        click(R.id.menu_favoritos);
        assertTrue(panel().containsAll(Arrays.asList("101 - Sol", "105 - Ópera", "302 - Atocha")));
        assertFalse(panel().contains("201 - Puerta del Sol"));

        row(R.id.boton_ver_parada, 1);
        waitFor(() -> panel().contains("105 - Ópera") && panelViews(R.id.bt_favorito).size() == 1);

        click(R.id.menu_favoritos);
        click(R.id.boton_editar);
        // Up on the first row leaves the order as it is, delete removes 4_101, and down moves 105
        // below 302. Meanwhile 6_201, which has no row, keeps its place at the front, which gives
        // the saved list below.
        row(R.id.boton_subir, 0);
        row(R.id.eliminar, 0);
        row(R.id.boton_bajar, 0);
        // Pressing the same button again ends the edit and saves it.
        click(R.id.boton_editar);
        assertEquals(Arrays.asList("6_201", "5_302", "4_105"), savedFavourites());
        assertTrue("the deleted stop's alarm went too", main.mAlarmsDataSource.getAlarms().isEmpty());

        // A later edit left without "Guardar" is thrown away.
        click(R.id.boton_editar);
        // Row 0 is now 302, which must still be listed after going home and coming back.
        row(R.id.eliminar, 0);
        click(R.id.boton_home);
        click(R.id.menu_favoritos);
        assertTrue(panel().contains("302 - Atocha"));
    }

    /** S6: a stop's alarms are listed while a mode that was off at start-up has no stops loaded. */
    @Test
    public void alarmsWithAModeOffAtStart() {
        // As in the test above, cat_emt is off; the 4_101 alarm must still be listed.
        app().getSharedPreferences("config", 0).edit().putBoolean("primera", false).putBoolean("cat_emt", false).commit();
        saveFavourites("4_101");
        start();
        main.mAlarmsDataSource.storeAlarm(StopPanelTest.alarm("4_101"));
        click(R.id.menu_favoritos);
        row(R.id.boton_alarmas, 0);
        assertTrue(panel().contains("Trabajo"));
    }

    /** J13: a favourite's alarms, switched off and on in AlarmManager. */
    @Test
    public void favouriteAlarmsSwitchOffAndOn() {
        saveFavourites("4_105");
        start();
        Alarm off = StopPanelTest.alarm("4_105");
        // Stored disabled, so its row shows Inactiva and nothing is armed until the toggle is
        // used.
        off.setEnabled(false);
        main.mAlarmsDataSource.storeAlarm(off);
        click(R.id.menu_favoritos);
        row(R.id.boton_alarmas, 0);
        assertTrue(panel().containsAll(Arrays.asList("Ópera - Banco de España", "Trabajo", "8:15 - L", "Inactiva")));

        // Each toggle click changes both the stored flag and AlarmManager: switching on leaves one
        // scheduled alarm, switching off leaves none.
        row(R.id.wrapper_alarm_toggle, 0);
        assertEquals("Alarma activada", toast());
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertTrue(main.mAlarmsDataSource.getAlarms().get(0).isEnabled());

        row(R.id.wrapper_alarm_toggle, 0);
        assertEquals("Alarma desactivada", toast());
        assertEquals(0, alarmManager().getScheduledAlarms().size());
        assertFalse(main.mAlarmsDataSource.getAlarms().get(0).isEnabled());
    }

    private void openAlarms() {
        saveFavourites("4_101");
        start();
        click(R.id.menu_favoritos);
        row(R.id.boton_alarmas, 0);
    }

    /**
     * Opens the time picker from the hour field and confirms it with the negative button, which
     * createAlarm shows is the one that applies the time.
     */
    private void setTime(int hour, int minute) {
        click(R.id.textview_hora_alarm);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = (TimePicker) shadowOf(picker).getView();
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** J14: a new alarm needs a day and a time; saved, it is armed for each chosen weekday. */
    @Test
    public void createAlarm() {
        openAlarms();
        assertTrue(panel().contains("No hay alarmas para esta parada"));
        // A name and a day are set but no time yet, so saving must be refused with a toast.
        click(R.id.boton_add);
        ((EditText) main.findViewById(R.id.edittext_nombre_alarma)).setText("Clase");
        ((ToggleButton) main.findViewById(R.id.togglebutton_day0)).setChecked(true);
        click(R.id.boton_guardar);
        assertEquals("Elige al menos un día y la hora", toast());

        setTime(7, 5);
        ((ToggleButton) main.findViewById(R.id.togglebutton_day4)).setChecked(true);
        click(R.id.boton_guardar);
        assertEquals("Alarma guardada", toast());
        Alarm saved = main.mAlarmsDataSource.getAlarms().get(0);
        assertEquals(7, saved.getHour());
        assertEquals(5, saved.getMinute());
        assertEquals("L1", saved.getLineCode());
        // There is one scheduled alarm per chosen day, so two days give two alarms.
        assertEquals(2, alarmManager().getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmManager().getScheduledAlarms().get(0).triggerAtTime);
        // The first scheduled alarm may be for either chosen day, so both days are accepted.
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY).contains(at.get(Calendar.DAY_OF_WEEK)));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(panel().contains("7:05 - L,V"));
    }

    /** J14 with S4: editing a switched-off alarm keeps it off; deleting cancels it. */
    @Test
    public void editAndDeleteAlarm() {
        saveFavourites("4_101");
        start();
        Alarm off = StopPanelTest.alarm("4_101");
        // L1 is the line that createAlarm shows is saved for stop 4_101.
        off.setLineCode("L1");
        off.setEnabled(false);
        main.mAlarmsDataSource.storeAlarm(off);
        click(R.id.menu_favoritos);
        row(R.id.boton_alarmas, 0);
        ListView list = main.findViewById(R.id.listview_alarmas);
        // Tapping the first row opens that alarm's editor with its stored values.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        setTime(9, 30);
        click(R.id.boton_guardar);
        assertEquals("Alarma actualizada", toast());
        // The edited alarm is still disabled, so saving it arms nothing.
        assertEquals(0, alarmManager().getScheduledAlarms().size());
        assertEquals(9, main.mAlarmsDataSource.getAlarms().get(0).getHour());

        list = main.findViewById(R.id.listview_alarmas);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        click(R.id.boton_eliminar);
        assertEquals("Alarma borrada", toast());
        assertTrue(main.mAlarmsDataSource.getAlarms().isEmpty());
    }

    /** Starts the app with an alarm for Ópera stored and armed. */
    private void startWithAnArmedAlarm() {
        start();
        Alarm alarm = StopPanelTest.alarm("4_105");
        main.mAlarmsDataSource.storeAlarm(alarm);
        // Arms the alarm through AlarmUtils.setAlarm, so AlarmManager holds one alarm for the
        // firing tests to trigger.
        com.zenrilix.ctm.utils.AlarmUtils.setAlarm(main, alarm);
    }

    /** J15: with the map in front, the alarm's dialog; "ver" opens the stop for that line. */
    @Test
    public void alarmGoesOffInTheApp() {
        startWithAnArmedAlarm();
        // Firing the pending alarm while MainActivity is in front makes the app start
        // AlarmDialogActivity, which the test builds from the recorded intent.
        alarmManager().fireAlarm(alarmManager().peekNextScheduledAlarm());
        idle();
        Intent dialogIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmDialogActivity.ACTION_SHOW_ALARM_DIALOG, dialogIntent.getAction());
        AlarmDialogActivity dialog = Robolectric.buildActivity(AlarmDialogActivity.class, dialogIntent).setup().get();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trabajo", shadowOf(shown).getTitle().toString());
        assertEquals("Es la hora de tu Ópera - Banco de España", shadowOf(shown).getMessage().toString());
        // The negative button opens the stop. Its intent reaches the running MainActivity as a new
        // intent, through pause, newIntent and resume.
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent back = shadowOf(dialog).getNextStartedActivity();
        mainController.pause().newIntent(back).resume();
        waitFor(() -> panel().contains("105 - Ópera") && !panelViews(R.id.bt_ruta).isEmpty());
        // Only the alarm's own line gets a route button in the stop panel.
        assertEquals("that line only", 1, panelViews(R.id.bt_ruta).size());
    }

    /** J15: the dialog of a stop whose mode was switched off since start still names its line. */
    @Test
    public void alarmOfAModeSwitchedOff() {
        startWithAnArmedAlarm();
        // Switching metro off in the settings and saving changes the enabled modes after start-up.
        click(R.id.menu_configuracion);
        click(R.id.sw_metro);
        click(R.id.bt_guardar_config);
        waitFor(() -> "Configuración guardada".equals(toast()));
        alarmManager().fireAlarm(alarmManager().peekNextScheduledAlarm());
        idle();
        Robolectric.buildActivity(AlarmDialogActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        assertEquals("Es la hora de tu Ópera - Banco de España", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** J15: otherwise a notification, whose tap opens the stop through the splash. */
    @Test
    public void alarmGoesOffAsANotification() {
        startWithAnArmedAlarm();
        // With MainActivity paused and stopped, the fired alarm posts a notification instead of
        // showing a dialog.
        mainController.pause().stop();
        alarmManager().fireAlarm(alarmManager().peekNextScheduledAlarm());
        idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Alarma de transporte", shadowOf(n).getContentTitle().toString());
        assertEquals("Ópera - Banco de España", shadowOf(n).getContentText().toString());

        // The tap intent is the one wrapped by the notification's PendingIntent, and start(tap)
        // runs it through the splash as a user's tap would.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        start(tap);
        waitFor(() -> panel().contains("105 - Ópera"));
    }

    /** J16: after a reboot the enabled alarms only are armed again. */
    @Test
    public void bootReArmsEnabledAlarms() {
        start();
        // Both alarms are stored but neither is armed here, so any alarm scheduled after the boot
        // broadcast comes from the boot handling.
        Alarm on = StopPanelTest.alarm("4_105"), off = StopPanelTest.alarm("4_101");
        off.setEnabled(false);
        main.mAlarmsDataSource.storeAlarm(on);
        main.mAlarmsDataSource.storeAlarm(off);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Only the enabled 4_105 alarm is armed again; the disabled 4_101 one is skipped.
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        Intent fired = shadowOf(alarmManager().getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals("4_105", fired.getStringExtra(AlarmReceiver.EXTRA_COD_STOP));
    }
}
