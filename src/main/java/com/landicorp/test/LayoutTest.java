/*
 * Activity that creates a LinearLayout and an ImageView in onCreate but attaches neither and sets
 * no content view.
 */
package com.landicorp.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LayoutTest extends Activity{
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		ImageView imageView = new ImageView(this);
		
	}
}
