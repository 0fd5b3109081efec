/*
 * AlertDialog subclass that sets a layout resource as its content and logs a fixed tag when that
 * layout's button is clicked.
 */
package com.landicorp.test;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.landicorp.andcomlib.R;

public class DialogTest extends AlertDialog{
	
	Button btn;
	
	public DialogTest(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_layout);
		// findViewById works only after setContentView, and the cast requires that view to be a
		// Button.
		btn = (Button) findViewById(R.id.enableBluetooth);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("landi_tag_","&&&&DDDDDDDDDDDDDDD&&&&&&&&&&&&&&&&&");
			}
		});
	}

	

}
