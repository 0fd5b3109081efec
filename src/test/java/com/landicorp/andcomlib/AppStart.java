/*
 * Drives the app's launcher screen under Robolectric with helpers that chain together. A launched
 * home screen is read for its row labels, and a row is clicked to capture the Intent it starts.
 * That Intent is then opened as a new activity, and its view tree is walked for text. Other tests
 * reuse the helpers; BluetoothActivityTest reaches its screen by tapping a row.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.file.TestPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the manifest's launcher activity with the SD card mounted and prints the rows
 * it shows; with -Drow=<label> it taps that row and prints the screen that opens and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Before
    public void mountSdCard() {
        // Runs before each test, so screens that use external storage see it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Launches the launcher activity as the manifest names it. The screens that reach a server on
     * opening (THandlerThread, the field test) find this machine in the settings, not the address
     * written in the code.
     */
    public static Activity launch() throws ClassNotFoundException {
        TestPreference settings = new TestPreference(RuntimeEnvironment.getApplication());
        for (String key : new String[] {"TCP_SERVER_IP", "OUT_FIELD_IP"}) {
            // Fills only missing keys, so a value already stored in the settings is kept.
            if (settings.getString(key, null) == null) {
                settings.putString(key, "127.0.0.1");
            }
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.landicorp.andcomlib");
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return open(new Intent(main).setClassName("com.landicorp.andcomlib", name));
    }

    /** Creates, starts and resumes the screen that an Intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume. Idling the main looper then
        // runs anything those steps posted, so the screen is settled when returned.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    static List<String> rows(Activity home) {
        ListAdapter adapter = ((ListView) home.findViewById(R.id.listView)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item must be a String, otherwise the cast throws ClassCastException.
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    /** Taps the row with this label as a user would and gives the Intent it started, or null. */
    public static Intent tap(Activity home, String label) {
        ListView listView = (ListView) home.findViewById(R.id.listView);
        // The label must be one of the rows; indexOf returns -1 otherwise, and that position is
        // passed on to the adapter.
        int position = rows(home).indexOf(label);
        View row = listView.getAdapter().getView(position, null, listView);
        // A fresh row view from the adapter is enough for performItemClick, which runs the
        // screen's item-click listener for that position.
        listView.performItemClick(row, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Returns and consumes the next started Intent the shadow recorded. It is null when the
        // click started nothing, e.g. when it only showed a toast.
        return shadowOf(home).getNextStartedActivity();
    }

    public static void texts(View view, List<String> out) {
        // Empty TextViews are skipped; EditText and Button count as well, being TextView
        // subclasses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // Children are visited depth first in child order, so the texts appear in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity home = launch();
        List<String> rows = rows(home);
        System.out.println("Home rows: " + rows);
        assertEquals(21, rows.size());
        // Defaults to empty, in which case the test ends after the row-count check.
        String row = System.getProperty("row", "");
        if (row.isEmpty()) {
            return;
        }
        Intent started = tap(home, row);
        if (started == null) {
            // No started Intent means the row acted in place, so the latest toast text is printed
            // to show what it did.
            System.out.println("Row " + row + " opened no screen; toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Activity opened = open(started);
        List<String> texts = new ArrayList<String>();
        texts(opened.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + opened.getClass().getName());
        System.out.println("Texts: " + texts);
        assertNotNull(opened);
    }
}
