/*
 * Turns a string map into two index-paired key and value lists, and builds a vertical layout that
 * fills its parent and shows one name label. The lists start empty and only the private copy step
 * fills them; createView reads neither the lists nor the map.
 */
package com.landicorp.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CfgView {
    Context context;
    Map<String, String> map;

    List<String> listKey = new ArrayList<String>();
    List<String> listValue = new ArrayList<String>();


    public CfgView(Context context, Map<String, String> map) {
        this.context = context;
        this.map = map;
    }


    // map 映射到 list 转换存储
    private void mapTransList() {
        // Walks the key set in the map's own iteration order and appends each key and its value at
        // the same index, so listKey.get(i) pairs with listValue.get(i); a second call appends
        // every pair again.
        Set<String> keys = map.keySet();
        Iterator<String> it = keys.iterator();
        String key;
        while (it.hasNext()) {
            key = it.next();
            listKey.add(key);
            listValue.add(map.get(key));
        }
    }


    public LinearLayout createView(String name, String value) {
        LinearLayout mLinearLayout;
        mLinearLayout = new LinearLayout(context);
        mLinearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView mTextView;
        mTextView = new TextView(context);
        mTextView.setText(name);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mLinearLayout.addView(mTextView, mLayoutParams);
        return mLinearLayout;
    }


}
