/*
 * Loads the test layout and creates an SDCard helper, a Tcp object and a button whose click
 * listener does nothing. renameFile moves AudioRecorder/record_all.raw from the SD card root into
 * MobilePayResult. It picks the target name from a device id and returns whether the move worked.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.landicorp.communication.Tcp;
import com.landicorp.fileload.FileLoad;
import com.landicorp.sdcard.SDCard;

import java.io.File;

public class TestActivity extends Activity{
	private static final String TAG = "landi_tag_AndComLib_bluetoothActivity";
	SDCard sdCard;
	FileLoad fileLoad;
	Button btn;
	int debug = 0;
	
	Tcp tcp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);

		sdCard = new SDCard();
		
		tcp = new Tcp();
		
		btn = new Button(this);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	 private boolean renameFile(int deviceId){
		 // getSDCardPath must end with a separator, because the relative paths are appended to it
		 // without one.
		 File source = new File(sdCard.getSDCardPath()+"AudioRecorder/record_all.raw");
		 
		 File target = null;
		 boolean isTrue = false;
		 if(source.exists()==true){
		    	Log.i(TAG, "file exists");
		    	// deviceId 1 gives the m35- prefix, 2 gives m36-, and any other value, including 0
		    	// or a negative one, gives itmp-.
		    	if(deviceId == 1){
			    	target = new File(sdCard.getSDCardPath()+"MobilePayResult/m35-record_all.raw");    
		    	}else if(deviceId == 2){
			    	target = new File(sdCard.getSDCardPath()+"MobilePayResult/m36-record_all.raw");
		    	}else {
			    	target = new File(sdCard.getSDCardPath()+"MobilePayResult/itmp-record_all.raw");
		    	}
		    	
		    	// renameTo signals failure by returning false, not by throwing, for example when
		    	// the MobilePayResult directory is absent; a missing source also leaves the result
		    	// false.
		    	isTrue = source.renameTo(target);
		    	
		    	Log.i(TAG,"rename "+source.getAbsolutePath()+" to  "+target.getAbsolutePath()+" :"+isTrue);
	    	}else {
	    		Log.i(TAG, "file no exists");
			}

		 
		 return isTrue;
	 }

}
