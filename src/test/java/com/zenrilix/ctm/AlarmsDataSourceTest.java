/*
 * Exercises AlarmsDataSource directly on the Robolectric application's database, with no activity
 * started. One alarm is stored and read back field by field, then stored again with a different
 * day list, then deleted. Each step reads the state that the step before it left behind.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenrilix.ctm.db.AlarmsDataSource;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.AlarmDay;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmsDataSourceTest {

    /** An alarm is kept with its days, stored again with new request codes, and deleted with its days. */
    @Test
    public void keepsReadsBackAndDeletesAnAlarmWithItsDays() {
        AlarmsDataSource store = new AlarmsDataSource(RuntimeEnvironment.getApplication());
        store.open();
        Alarm alarm = StopPanelTest.alarm("4_105");
        alarm.setDayList(Arrays.asList(new AlarmDay(-1, Calendar.MONDAY), new AlarmDay(-1, Calendar.SUNDAY)));
        store.storeAlarm(alarm);
        Alarm read = store.getAlarmById(alarm.getId());
        assertEquals("Trabajo", read.getName());
        assertEquals(8, read.getHour());
        assertEquals(15, read.getMinute());
        assertEquals("L2", read.getLineCode());
        assertEquals(2, read.getDayList().size());
        // The first day's request code is the baseline for the no-reuse check below.
        int firstCode = read.getDayList().get(0).getRequestCode();

        read.setDayList(Arrays.asList(new AlarmDay(-1, Calendar.FRIDAY)));
        store.storeAlarm(read);
        Alarm again = store.getAlarms().get(0);
        assertEquals(1, store.getAlarms().size());
        assertEquals("the old days go with the old row", 1, again.getDayList().size());
        // For example, with firstCode 5 the re-stored Friday must get code 7 or higher.
        assertTrue("request codes are never reused", again.getDayList().get(0).getRequestCode() > firstCode + 1);

        store.deleteAlarm(again.getId());
        assertNull(store.getAlarmById(again.getId()));
        assertTrue(store.getAlarmDays(again.getId()).isEmpty());
        // The first alarm's id is checked as well, so no days may be left under either id, even if
        // the second store gave the alarm a new row.
        assertTrue(store.getAlarmDays(alarm.getId()).isEmpty());
    }
}
