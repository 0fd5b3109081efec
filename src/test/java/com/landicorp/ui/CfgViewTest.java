package com.landicorp.ui;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;

/** CfgView builds its label layout on a screen's context. */
@RunWith(RobolectricTestRunner.class)
public class CfgViewTest {

    @Test
    public void createViewBuildsOnAScreenContext() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("openTime", "50");
        new CfgView(activity, map).createView("openTime", "50");
    }
}
