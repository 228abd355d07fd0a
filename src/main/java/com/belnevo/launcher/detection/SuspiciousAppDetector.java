/*
 * Provides three independent checks whose only shared state is the PrefStore singleton. A failure
 * counter is kept under one preference key as a Base64-encoded decimal string. One third of the
 * device's ANDROID_ID, Base64-encoded, is kept under a second key, and findIdPartIndex reports
 * which third is stored. isSuspiciousAppRunning scans process names from three sources for strings
 * assembled from the fragment arrays or for package names collected by a BillingManager. Every
 * write goes through putString and then apply, and the id-part methods overwrite one another's
 * value, so the last one called decides what findIdPartIndex reports.
 */
package com.belnevo.launcher.detection;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.prefs.PrefStore;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SuspiciousAppDetector {

    private static final String logTag = SuspiciousAppDetector.class.getSimpleName();

    /**
     * The fragment arrays are read column-wise: entry j of matchPart1 to matchPart4, joined in
     * that order, forms one search string, and the loops bound j by matchPart1.length, so all four
     * arrays must keep the same length; matchPart5 to matchPart8 form their strings the same way.
     */
    public static String matchPart1[] = { "com.d", "com.che", "co", "com.an", "com.androi" };

    public static String matchPart2[] = { "imonv", "lpus.la", "m.fo", "droi", "d.vending.bi"  };

    public static String matchPart3[] = { "ideo.luc", "ckyp", "rpd", "d.pr", "lling.InAppBill" };

    public static String matchPart4[] =
        { "kypatcher", "atch", "a.lp", "otips", "ingService.LUCK" };

    public static String matchPart5[] = { "cc.m" };

    public static String matchPart6[] = { "adkit" };

    public static String matchPart7[] = { "e.fr" };

    public static String matchPart8[] = { "eedom" };

    /**
     * Reads the stored count, decodes it from Base64 to decimal text, parses it and adds one; with
     * no stored value the count starts at 1. For example a stored encoding of "2" is rewritten as
     * the encoding of "3".
     */
    public static void incrementErrorCount(Context context) {
        int errorCount;
        String errorCountString = PrefStore.getInstance(context).getString("reserv_pref_setup_error_count", null);
        if (errorCountString == null) {
            errorCount = 1;
        } else {
            // A stored value that is not Base64 of a decimal number makes decode or parseInt
            // throw, and the count is not updated.
            byte[] parts = Base64.decode(errorCountString, Base64.DEFAULT);
            String errorCountStringDecoded = new String(parts);
            errorCount = Integer.parseInt(errorCountStringDecoded);
            errorCount++;
        }
        String errorCountStringDecoded = String.valueOf(errorCount);
        byte[] parts = errorCountStringDecoded.getBytes();
        errorCountString = Base64.encodeToString(parts, Base64.DEFAULT);
        // apply merges the edit into the in-memory values and, when the backend is in use, starts
        // saving it.
        PrefStore.getInstance(context).putString("reserv_pref_setup_error_count", errorCountString).apply();
    }

    /**
     * Stores the encoding of "0", so getErrorCount afterwards returns 0, the same result as when
     * the key has never been written.
     */
    public static void resetErrorCount(Context context) {
        String errorCountString;
        String errorCountStringDecoded = "0";
        byte[] parts = errorCountStringDecoded.getBytes();
        errorCountString = Base64.encodeToString(parts, Base64.DEFAULT);
        PrefStore.getInstance(context).putString("reserv_pref_setup_error_count", errorCountString).apply();
    }

    /**
     * Returns 0 when nothing is stored; otherwise it decodes and parses exactly as
     * incrementErrorCount does.
     */
    public static int getErrorCount(Context context) {
        String errorCountString = PrefStore.getInstance(context).getString("reserv_pref_setup_error_count", null);
        int errorCount = 0;
        if (errorCountString != null) {
            byte[] parts = Base64.decode(errorCountString, Base64.DEFAULT);
            String errorCountStringDecoded = new String(parts);
            errorCount = Integer.parseInt(errorCountStringDecoded);
        }
        return errorCount;
    }

    /**
     * Takes the middle third of ANDROID_ID, with bounds truncated from float thirds: for a
     * 16-character id, 16 / 3.0F = 5.33 gives 5 and 10.67 gives 10, so characters 5 to 9 are kept.
     */
    public static void saveMiddleIdPart(Context context){
        final String androidId = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        String idPart = androidId.substring((int) (androidId.length() / 3.0F), (int) (((androidId.length() / 3.0F) * 2.0F)));
        String idPart2 = idPart;
        byte[] parts = idPart2.getBytes();
        String idPart2Encoded = Base64.encodeToString(parts, Base64.DEFAULT);
        // Writes the same key that saveLastIdPart and findIdPartIndex write, so only one third is
        // stored at any time.
        PrefStore.getInstance(context).putString("reserv_pref_setup_ok", idPart2Encoded).apply();
    }

    public static void saveLastIdPart(Context context){
        final String androidId = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        // Keeps everything from two thirds onward; for a 16-character id that is characters 10 to
        // 15.
        String idPart = androidId.substring((int) ((androidId.length() / 3.0F) * 2.0F));
        String idPart2 = idPart;
        byte[] parts = idPart2.getBytes();
        String idPart2Encoded = Base64.encodeToString(parts, Base64.DEFAULT);
        PrefStore.getInstance(context).putString("reserv_pref_setup_ok", idPart2Encoded).apply();
    }

    /**
     * Returns 0, 1 or 2 for the third of ANDROID_ID whose encoding equals the stored value, or -1
     * when none does. The comparison is between encoded strings, so the slice bounds and Base64
     * flags must stay identical to those in the save methods.
     */
    public static int findIdPartIndex(Context context){
        int idPartIndex = -1;
        final String androidId = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ANDROID_ID);

        // With nothing stored yet, the first third is saved, so a first call on a fresh store
        // returns 0.
        if (PrefStore.getInstance(context).getString("reserv_pref_setup_ok", null) == null){
            String idPart = androidId.substring(0, (int) (androidId.length() / 3.0F));
            String idPart2Encoded = Base64.encodeToString(idPart.getBytes(), Base64.DEFAULT);
            PrefStore.getInstance(context).putString("reserv_pref_setup_ok", idPart2Encoded).apply();
        }

        String[] idPart = new String[3];
        for (int i = 0; i < 3; i ++){
            // Slice i runs from (int)(length / 3.0F * i) to (int)(length / 3.0F * (i + 1)); for 16
            // characters that gives 0 to 5, 5 to 10 and 10 to 16.
            idPart[i] = androidId.substring((int) (androidId.length() / 3.0F * i), (int) (androidId.length() / 3.0F * (i + 1.0F)));
            idPart[i] = Base64.encodeToString(idPart[i].getBytes(), Base64.DEFAULT);
            if (idPart[i].equals(PrefStore.getInstance(context).getString("reserv_pref_setup_ok", null)) ) {
                return i;
            }
        }
        // Reached when no third matches, for example when ANDROID_ID has changed since a part was
        // saved.
        return idPartIndex;
    }

    /**
     * Runs the ps command and returns its output lines in order, header line included; on an
     * IOException the exception is logged and the lines read so far are returned.
     */
    public static ArrayList<String> listProcessNames() {
        ArrayList<String> processes = new ArrayList<String>();
        try {
            Process process = Runtime.getRuntime().exec("ps");
            // Get the process list;
            DataInputStream inputStream = new DataInputStream(process.getInputStream());
            // get the input stream;
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            // use buffered reader;
            String row = reader.readLine();
            // get the first line of the process list;
            do {
                processes.add(row);
                row = reader.readLine();
            } while (row != null);
            // go until you get null;
            inputStream.close();
            //do not forget to close the input stream.
        } catch (IOException e) { //handle the errors.
            Logger.logException(e);
        }
        return processes;
    }

    /**
     * Checks ps output, running tasks and running app processes against the fragment-built strings
     * and the BillingManager's found packages. A match sets the result but scanning continues, so
     * every match is logged; billingManager may be null, in which case only the fragment strings
     * are tested.
     */
    public static boolean isSuspiciousAppRunning(Context context, BillingManager billingManager) {
        ActivityManager taskManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task the platform will report.
        List<ActivityManager.RunningTaskInfo> tasks = taskManager.getRunningTasks(Integer.MAX_VALUE);
        List<ActivityManager.RunningAppProcessInfo> services = taskManager.getRunningAppProcesses();
        List<String> psTasks = listProcessNames();
        boolean result = false;

        Logger.log(logTag, "Started check (" + tasks.size() + " tasks, " + services.size() + " services and " + psTasks.size() + " tasks from ps)");

        for (int i = 0; i < psTasks.size(); i++) {
            // Only the text after the last space of a ps row, normally the process name column, is
            // tested; a row with no space is tested whole because lastIndexOf gives -1 and adding
            // 1 gives 0.
            Logger.log(logTag, "Checking task from ps:" + psTasks.get(i).substring(psTasks.get(i).lastIndexOf(" ") + 1));

            for (int j = 0; j < matchPart1.length ; j++) {
                String matchString = matchPart1[j]+matchPart2[j]+matchPart3[j]+matchPart4[j];

                // The test is a substring match, so any longer name that contains the assembled
                // string also counts.
                if (psTasks.get(i).substring(psTasks.get(i).lastIndexOf(" ") + 1).contains(matchString)){
                    Logger.log(logTag, "Found task from ps known:" + psTasks.get(i).substring(psTasks.get(i).lastIndexOf(" ") + 1));
                    result = true;
                }
            }

            for (int j = 0; j < matchPart5.length ; j++) {
                String matchString = matchPart5[j]+matchPart6[j]+matchPart7[j]+matchPart8[j];
                if (psTasks.get(i).substring(psTasks.get(i).lastIndexOf(" ") + 1).contains(matchString)){
                    Logger.log(logTag, "Found task from ps known:" + psTasks.get(i).substring(psTasks.get(i).lastIndexOf(" ") + 1));
                    result = true;
                }
            }

            // Each entry of foundPackages is used as a plain substring pattern against the same
            // process name.
            if (billingManager != null && billingManager.foundPackages != null){
                for (int j = 0; j < billingManager.foundPackages.size() ; j++) {
                    if (psTasks.get(i).substring(psTasks.get(i).lastIndexOf(" ") + 1).contains(billingManager.foundPackages.get(j))) {
                        Logger.log(logTag, "Found task from ps icon:" + psTasks.get(i).substring(psTasks.get(i).lastIndexOf(" ") + 1));
                        result = true;
                    }
                }
            }

        }

        for (int i = 0; i < tasks.size(); i++) {
            // ComponentName.toShortString yields the form {package/class}, and the tests below
            // search within that whole text.
            Logger.log(logTag, "Checking task:" + tasks.get(i).baseActivity.toShortString());

            for (int j = 0; j < matchPart1.length ; j++) {
                String matchString = matchPart1[j]+matchPart2[j]+matchPart3[j]+matchPart4[j];

                if (tasks.get(i).baseActivity.toShortString().contains(matchString)){
                    Logger.log(logTag, "Found task known:" + tasks.get(i).baseActivity.toShortString());
                    result = true;
                }
            }

            for (int j = 0; j < matchPart5.length ; j++) {
                String matchString = matchPart5[j]+matchPart6[j]+matchPart7[j]+matchPart8[j];
                if (tasks.get(i).baseActivity.toShortString().contains(matchString)){
                    Logger.log(logTag, "Found task known:" + tasks.get(i).baseActivity.toShortString());
                    result = true;
                }
            }

            if (billingManager != null && billingManager.foundPackages != null){
                for (int j = 0; j < billingManager.foundPackages.size() ; j++) {
                    if (tasks.get(i).baseActivity.toShortString().contains(billingManager.foundPackages.get(j))) {
                        Logger.log(logTag, "Found task icon:" + tasks.get(i).baseActivity.toShortString());
                        result = true;
                    }
                }
            }

        }
        // Running app processes are matched by processName with the same three kinds of test.
        for (int i = 0; i < services.size(); i++) {
            Logger.log(logTag, "Checking service:" + services.get(i).processName);

            for (int j = 0; j < matchPart1.length ; j++) {
                String matchString = matchPart1[j]+matchPart2[j]+matchPart3[j]+matchPart4[j];

                if (services.get(i).processName.contains(matchString)){
                    Logger.log(logTag, "Found service known:" + services.get(i).processName);
                    result = true;
                }
            }

            for (int j = 0; j < matchPart5.length ; j++) {
                String matchString = matchPart5[j]+matchPart6[j]+matchPart7[j]+matchPart8[j];
                if (services.get(i).processName.contains(matchString)){
                    Logger.log(logTag, "Found service known:" + services.get(i).processName);
                    result = true;
                }
            }

            if (billingManager != null && billingManager.foundPackages != null){
                for (int j = 0; j < billingManager.foundPackages.size() ; j++) {
                    if (services.get(i).processName.contains(billingManager.foundPackages.get(j))) {
                        Logger.log(logTag, "Found service icon:" + services.get(i).processName);
                        result = true;
                    }
                }
            }

        }

        Logger.log(logTag, "Finished check");

        return result;
    }
}
