/*
 * Activity that builds a debug screen in code instead of from XML. A vertical LinearLayout fills
 * the window and holds a centred "DEBUG" header, and below it a ScrollView that wraps a multi-line
 * TextView for messages. The fields keep references to the header and message views so that other
 * code can change their text.
 */
package com.landicorp.test;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CodeLayout extends Activity {
	
	/** layout **/
	RelativeLayout showView;
	TextView tv_showMessage;
	ScrollView sv_showMessage;
	
	TextView tv_caseName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		debug();
	}
	
	private void debug(){
		
		// The root layout fills the window both ways.
		ViewGroup.LayoutParams lp_ViewGroup=new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout mainLayout=new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(mainLayout,lp_ViewGroup);
		
		// The header spans the full width and is only as tall as its text.
		LinearLayout.LayoutParams lp_LinearLayout=new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tv_caseName=new TextView(this);
		tv_caseName.setText("DEBUG");
		tv_caseName.setTextSize(20f);
		tv_caseName.setBackgroundColor(Color.parseColor("#CDAD00"));
		tv_caseName.setTextColor(Color.parseColor("#66aa00"));
		tv_caseName.setGravity(Gravity.CENTER);
		mainLayout.addView(tv_caseName,lp_LinearLayout);
		
		// Added after the header, this MATCH_PARENT height takes the rest of the vertical space.
		LinearLayout.LayoutParams lp_ScrollView=new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		sv_showMessage=new ScrollView(this);
		sv_showMessage.setScrollContainer(true);
		sv_showMessage.setBackgroundColor(Color.parseColor("#C5C1AA"));
		
		
		// A ScrollView measures its child without a height limit, so text taller than the visible
		// area scrolls instead of being clipped.
		LinearLayout.LayoutParams lp_TextView=new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		tv_showMessage=new TextView(this);
		tv_showMessage.setBackgroundColor(Color.parseColor("#CDAD00"));
		tv_showMessage.setTextColor(Color.parseColor("#4D4D4D"));
		tv_showMessage.setTextSize(18f);
		tv_showMessage.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		
		sv_showMessage.addView(tv_showMessage,lp_TextView);
		
		mainLayout.addView(sv_showMessage,lp_ScrollView);
	}
}
