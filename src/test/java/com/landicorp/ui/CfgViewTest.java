package com.landicorp.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;

/** CfgView builds its label layout on a screen's context and hands it back. */
@RunWith(RobolectricTestRunner.class)
public class CfgViewTest {

    @Test
    public void createViewHandsBackALayoutWithTheNameLabel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("openTime", "50");
        LinearLayout layout = new CfgView(activity, map).createView("openTime", "50");
        assertEquals(1, layout.getChildCount());
        assertEquals("openTime", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
