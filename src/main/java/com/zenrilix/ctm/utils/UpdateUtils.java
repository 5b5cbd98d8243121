/*
 * Decides when cached data and the update dialog are due for a refresh. Each isPassTime check
 * reads a stored millisecond time through KeyStoreController and asks checkDaysPassed whether more
 * than a fixed period has elapsed. The period is one day for app data and the dialog, and seven
 * days for KML data. The refresh methods store the current time and so restart the period, which
 * means callers check, update, then refresh.
 */
package com.zenrilix.ctm.utils;

import android.content.Context;

import java.util.Date;

public class UpdateUtils {
    /**
     * 86,400,000 = 24 × 60 × 60 × 1000.
     */
    private static long ONE_DAY_IN_MILLISECONDS = 86400000;

    public static long updateTimeInMillisecondsForAppData(Context ctx) {
        // 1 days
        return 1 * ONE_DAY_IN_MILLISECONDS;
    }


    public static long updateTimeInMillisecondsForAppKmlsConfigData(Context ctx) {
        // 7 days
        return 7 * ONE_DAY_IN_MILLISECONDS;
    }

    public static long updateTimeInMillisecondsForRememberUpdateDialog(Context ctx) {
        // 1 days
        return 1 * ONE_DAY_IN_MILLISECONDS;
    }

    public static Boolean isPassTimeForUpdateAppData(Context ctx) {
        // With nothing stored, this time is KeyStoreController's fixed default, not zero.
        Date updateDate = new Date(getAppDataUpdateDate(ctx));
        return checkDaysPassed(updateDate, updateTimeInMillisecondsForAppData(ctx));
    }

    public static Boolean isPassTimeForUpdateKmlData(Context ctx) {
        Boolean updateValue = true;
        long kmlDataUpdateDate = getKmlDataUpdateDate(ctx);
        // A stored 0 means never updated, so the check returns true without comparing times.
        if (kmlDataUpdateDate!=0l) {
            Date updateDate = new Date(kmlDataUpdateDate);
            updateValue = checkDaysPassed(updateDate, updateTimeInMillisecondsForAppKmlsConfigData(ctx));
        }
        return updateValue;
    }

    public static Boolean isPassTimeForShowUpdateDialog(Context ctx) {
        Date updateDate = new Date(getUpdateDialogDate(ctx));
        return checkDaysPassed(updateDate, updateTimeInMillisecondsForRememberUpdateDialog(ctx));
    }

    public static Boolean checkDaysPassed(Date updateDate, long millisecondsForMakeUpdate) {
        Boolean updateStatus = false;
        Date today = new Date(System.currentTimeMillis());
        long diffInMilliseconds = today.getTime() - updateDate.getTime();
        // The comparison is strict, so an update exactly one period old is not yet due. Example: a
        // time stored 25 h ago with a one-day period gives 90,000,000 > 86,400,000, so the result
        // is true. A stored time in the future gives a negative difference and false.
        if (diffInMilliseconds>millisecondsForMakeUpdate) {
            updateStatus = true;
        }
        return updateStatus;
    }

    public static boolean getShowUpdateDialog(Context ctx) {
        return KeyStoreController.getKeyStore(ctx).getShowUpdateDialog();
    }

    public static long getAppDataUpdateDate(Context ctx) {
        return KeyStoreController.getKeyStore(ctx).getAppDataDateUpdateTime();
    }

    public static long getKmlDataUpdateDate(Context ctx) {
        return KeyStoreController.getKeyStore(ctx).getKmlDataDateUpdateTime();
    }

    public static long getUpdateDialogDate(Context ctx) {
        return KeyStoreController.getKeyStore(ctx).getUpdateDialogValue();
    }

    public static void setShowUpdateDialog(Context ctx, boolean newvalue) {
        KeyStoreController.getKeyStore(ctx).setShowUpdateDialog(newvalue);
    }

    public static void refreshAppDataUpdateDate(Context ctx) {
        Date today = new Date(System.currentTimeMillis());
        KeyStoreController.getKeyStore(ctx).setAppDataDateUpdateTime(today.getTime());
    }

    public static void refreshKmlDataUpdateDate(Context ctx) {
        Date today = new Date(System.currentTimeMillis());
        KeyStoreController.getKeyStore(ctx).setKmlDataDateUpdateTime(today.getTime());
    }

    public static void refreshUpdateDialogDate(Context ctx) {
        Date today = new Date(System.currentTimeMillis());
        KeyStoreController.getKeyStore(ctx).setUpdateDialogValue(today.getTime());
    }
}
