/*
 * Activity whose content is a horizontal LinearLayout holding an empty Space and then a button
 * labelled OK.
 */
package com.landicorp.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

public class CodeView  extends Activity{
	    @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			View spaceView = new Space(this);
			spaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			Button btn = new Button(this);
			// MATCH_PARENT width lets the button take the width left after the Space, which wraps
			// to its zero minimum size.
			btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			btn.setText("OK");
			layout.addView(spaceView);
			layout.addView(btn);
			setContentView(layout);
		}
	}
