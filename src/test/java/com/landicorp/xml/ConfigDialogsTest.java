package com.landicorp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** The two config dialogs: a row per entry (check box or number field), OK hands on the config. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDialogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Activity activity;
    Object okConfig;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the dialog and gives its rows by label: a CheckBox, an EditText, or the OK Button. */
    static Map<String, View> show(Dialog dialog) {
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, View> rows = new LinkedHashMap<String, View>();
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        if (content.getChildCount() == 0) {
            return rows;
        }
        ViewGroup main = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < main.getChildCount(); i++) {
            View row = main.getChildAt(i);
            if (row instanceof Button) {
                rows.put(((Button) row).getText().toString(), row);
            } else if (((LinearLayout) row).getChildAt(0) instanceof CheckBox) {
                CheckBox cb = (CheckBox) ((LinearLayout) row).getChildAt(0);
                rows.put(cb.getText().toString(), cb);
            } else {
                String label = ((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString();
                rows.put(label, ((LinearLayout) row).getChildAt(1));
            }
        }
        return rows;
    }

    LandiTestConfigDialog xmlDialog(String fileName, String caseName) {
        return new LandiTestConfigDialog(activity, fileName, "com.landicorp.xml.ConfigurationTestDemo",
                "name", caseName) {
            @Override
            public void clickOkDo(Object config) {
                okConfig = config;
            }
        };
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void xmlCaseDialogHandsTheEditedConfigToOk() {
        Map<String, View> rows = show(xmlDialog("com/landicorp/xml/ConfigurationTestDemo.xml", "BtCtsSdk"));
        assertEquals("[openTime, exchangeDataTime, exchangeDataLength, exchangeDataTimeout, scanTime, isDisBond, OK]",
                rows.keySet().toString());
        assertFalse(((CheckBox) rows.get("isDisBond")).isChecked());
        assertEquals("5000", ((EditText) rows.get("exchangeDataTimeout")).getText().toString());
        ((EditText) rows.get("openTime")).setText("123");
        // digits past int range keep the last value
        ((EditText) rows.get("openTime")).setText("2147483648");
        click(rows.get("isDisBond"));
        click(rows.get("OK"));
        ConfigurationTestDemo config = (ConfigurationTestDemo) okConfig;
        assertEquals(123, config.openTime);
        assertEquals(true, config.isDisBond);
        assertEquals("2", config.scanTime);
    }

    @Test
    public void xmlCaseDialogReadsFilePathsAndShowsNothingForAMissingCase() throws Exception {
        File file = tmp.newFile("cfg.xml");
        Files.write(file.toPath(), ("<CaseConfig><CaseConfig name=\"A\"><isDisBond>true</isDisBond>"
                + "<scanTime>3</scanTime></CaseConfig></CaseConfig>").getBytes(StandardCharsets.UTF_8));
        // A leading slash reads the file; an empty text keeps the value read.
        Map<String, View> rows = show(xmlDialog(file.getAbsolutePath(), "A"));
        assertTrue(((CheckBox) rows.get("isDisBond")).isChecked());
        ((EditText) rows.get("scanTime")).setText("");
        click(rows.get("OK"));
        assertEquals("3", ((ConfigurationTestDemo) okConfig).scanTime);

        okConfig = null;
        assertTrue(show(xmlDialog(file.getAbsolutePath(), "B")).isEmpty());
        assertTrue(show(xmlDialog("com/landicorp/xml/ConfigurationTestDemo.xml", "B")).isEmpty());
        assertNull(okConfig);
    }

    @Test
    public void objectDialogEditsTheObjectItWasGiven() {
        ConfigurationTestDemo demo = new ConfigurationTestDemo();
        Map<String, View> rows = show(new TestConfigDialog(activity, demo) {
            @Override
            public void clickOkDo(Object config) {
                okConfig = config;
            }
        });
        // The Boolean field gets a check box, the numbers get number fields.
        assertFalse(((CheckBox) rows.get("isDisBond")).isChecked());
        assertEquals("124", ((EditText) rows.get("exchangeDataLength")).getText().toString());
        ((EditText) rows.get("exchangeDataLength")).setText("256");
        ((EditText) rows.get("exchangeDataLength")).setText("2147483648");
        click(rows.get("isDisBond"));
        click(rows.get("OK"));
        assertSame(demo, okConfig);
        assertEquals(256, demo.exchangeDataLength);
        assertEquals(true, demo.isDisBond);
        assertEquals(50, demo.openTime);
    }
}
