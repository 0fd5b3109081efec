/*
 * ScrollView holding one TextView that shows the most recent entries, up to size. Each appendText
 * drops the oldest entry when the list is full, rebuilds the whole text from the list, and scrolls
 * toward the bottom.
 */
package com.landicorp.testframe;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 主体内容View
 * 用于显示数据
 * 
 */
public class LogView extends ScrollView {
    private TextView textView;
    private ArrayList<String> textList = new ArrayList<String>();
    /**
     * Cap on stored entries; appendText compares the list length to it with ==.
     */
    private int size = 100;

    public LogView(Context context) {
        super(context);
        this.addTextView(context);
    }

    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addTextView(context);
    }

    public LogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.addTextView(context);
    }

    @SuppressWarnings("unused")
    private void setScrollView() {
        int bgColor = Color.parseColor("#C5C1AA");
        this.setBackgroundColor(bgColor);
    }

    private void addTextView(Context context) {
        textView = new TextView(context);
        this.addView(textView);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Clears the list as well as the text, so the next append starts with no old lines.
     */
    public void clsShow() {
        textList.clear();
        textView.setText("");
    }

    public void setBackGround(int color) {
        this.setBackgroundColor(color);
    }

    public void appendText(String text) {
        // With size 100 and 100 entries, the first is removed and the new one added, leaving 100.
        if (textList.size() == size)
            textList.remove(0);
        textList.add(text);
        StringBuilder sb = new StringBuilder();
        for (String str : textList)
            sb.append(str);
        textView.setText(sb.toString());
        // Scrolls to the TextView's measured height from its most recent layout pass.
        scrollTo(0, textView.getMeasuredHeight());
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
