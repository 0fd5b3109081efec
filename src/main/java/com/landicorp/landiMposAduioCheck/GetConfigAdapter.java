/*
 * Runs an audio-channel calibration through mpayLib on a background thread and turns its outcome
 * into result files and callbacks. Each start method sets the upload flag and launches
 * calibrateCommParameter with the inner callback. When that callback reports completion, it stops
 * calibration, writes result files under a model-specific folder on the SD card, and reports to
 * the subclass through onSuccess or onError. If the upload flag is set, the whole folder is then
 * sent with FileLoad on another thread. Subclasses supply showMessage, onSuccess and onError.
 */
package com.landicorp.landiMposAduioCheck;

import android.content.Context;
import android.util.Log;

import com.landicorp.file.FileCfg;
import com.landicorp.fileload.FileLoad;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;
import com.landicorp.sdcard.SDCard;
import com.landicorp.system.ProductInfo;
import com.landicorp.test.mpaylib.MpayLib;

public abstract class GetConfigAdapter {
	
	 /**
	  * Built once at class load from the SD card path and the device model, so model X gives
	  * <sd>TestApp/X/X.xml. The result depends on getSDCardPath() ending in a separator, since
	  * "TestApp/" is appended directly.
	  */
	 public static final String CONFIG_NAME_XML = new SDCard().getSDCardPath()+"TestApp/"+ProductInfo.getModel()+"/"+ProductInfo.getModel()+".xml";
	
	 public static final String CONFIG_NAME_TXT = new SDCard().getSDCardPath()+"TestApp/"+ProductInfo.getModel()+"/"+ProductInfo.getModel()+".txt";
	
	 /**
	  * The folder holding both result files; uploadData sends this whole folder.
	  */
	 public static final String CONFIG_NAME_PATH = new SDCard().getSDCardPath()+"TestApp/"+ProductInfo.getModel()+"";

	/**
	 * Upload host, port and credentials used by uploadData. They are read only when the upload
	 * thread starts, so setFtp and setUserInfo must run before calibration completes to take
	 * effect.
	 */
	String ip = "203.0.113.10";
	int port = 21 ;
	String user = "YOUR_FTP_USER";
	String password = "YOUR_FTP_PASSWORD";
	/**
	 * Path handed to CommParamLoader.SaveToFileSystem after a successful calibration; setSavePath
	 * replaces it.
	 */
	String savePath = "com/landicorp/robert/comm/setting/M15CommParams.xml";
	
    private Context context;
	MpayLib mpayLib;
	
	 /**
	  * Read in onComplete to decide whether to upload; the no-argument startAdapter forces it to
	  * true.
	  */
	 boolean isUpLoad = false;
	 public void setFtp(String ip,int port){
		 this.ip = ip;
		 this.port = port;
	 }
	public void setUserInfo(String user,String password){
		this.user = user;
		this.password = password;
	}
	
	 public void setSavePath(String path){
		 this.savePath = path;
	 }
	/**
	 * Obtains mpayLib with native-audio and full-duplex settings; the context is kept for
	 * getFilesDir in writeConfigXml.
	 */
	public GetConfigAdapter(Context context) {
		this.context = context;
		mpayLib = MpayLib.getInstance(this.context,
				MpayLib.COM_TYPE_NATIVE_AUDIO, MpayLib.COM_MODE_FULL_DUPLEX);
	}

	
	/**
	 * Same as startAdapter(true).
	 */
	public void startAdapter() {
		this.isUpLoad = true;
		// Calibration runs off the caller's thread, and its results arrive only through
		// MyCalibrateParamCallback.
		new Thread() {
			public void run() {
				super.run();
				mpayLib.calibrateCommParameter("", new MyCalibrateParamCallback());
			}
		}.start();
	}
	
	public void startAdapter(boolean isUpLoad) {
		this.isUpLoad = isUpLoad;
		
		new Thread() {
			public void run() {
				super.run();
				mpayLib.calibrateCommParameter("", new MyCalibrateParamCallback());
			}
		}.start();
	}

	/**
	 * Also called from onComplete, so stopCalibrate runs on a fresh thread rather than inside the
	 * callback.
	 */
	public void stopAdapter() {
		new Thread() {
			public void run() {
				super.run();
				mpayLib.stopCalibrate();
			}

		}.start();
	}

	/**
	 * Receives the same progress text on every onProgress call; the percentage goes only to the
	 * log.
	 */
	public abstract void showMessage(String msg);

	public abstract void onSuccess(String msg);

	/**
	 * Gets the return code from calibration: -1 and -2 get specific texts, and any other non-zero
	 * code is passed with a generic message.
	 */
	public abstract void onError(int errorcode, String msg);

	class MyCalibrateParamCallback implements CalibrateParamCallback {

		@Override
		public void onProgress(double percentage) {
			Log.e("onProgress", "正在适配，请稍后..." + percentage);
			showMessage("正在适配，请稍后...");
		}

		@Override
		public void onInformation(String information) {
			Log.e("onInformation", "" + information);

		}

		@Override
		public void onComplete(int ret, CommParameter commParameter) {
			stopAdapter();
			// Only ret 0 carries usable parameters. The XML is written first, then the txt, then
			// onSuccess, so the subclass hears of success only after both writes have been tried.
			if (ret == 0) {
				writeConfigXml(commParameter);
				writeConfigTxt(commParameter);
				onSuccess("适配成功");
				
				
			} else if (ret == -1) {
				// On failure, onError comes before the file write, and only the txt file is
				// overwritten; an XML file from an earlier success stays in place.
				onError(ret, "获取适配失败，没有兼容性参数");
				writeErrorConfigTxt("获取适配失败，没有兼容性参数");
			} else if (ret == -2) {
				onError(ret, "获取适配失败，设备没接入");
				writeErrorConfigTxt("获取适配失败，设备没接入");
			} else {
				onError(ret, "其他错误 , code:" + ret);
				writeErrorConfigTxt("其他错误 , code:" + ret);
			}
			// Runs after either outcome, so error reports are uploaded too.
			if(isUpLoad){
				uploadData();
			}

		}

	}
	
	/**
	 * Builds one phone entry with seven audio parameters and writes it to adapter.xml in the app
	 * files directory. It copies the entry to the SD card only if that write succeeded, then saves
	 * the parameter object to savePath.
	 */
	private void writeConfigXml(CommParameter commParameter) {
		FileCfg fileCfg = new FileCfg();
		String fileName = CONFIG_NAME_XML;
		String data = "";
		// The SD-card file is deleted and recreated before the write at the end.
		fileCfg.rmFile(fileName);
		boolean isTrue = fileCfg.mkFile(fileName);
		data += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		data += "<params>";
		data += "<audio class=\"com.landicorp.robert.comm.setting.AudioCommParam\">";
		// With no brand, the manufacturer attribute is left out, e.g. <phone model="X">.
		if (null==ProductInfo.getBrand()||ProductInfo.getBrand().equals("")){
			data += " <phone model=\"" + ProductInfo.getModel() + "\">"
				+ "\r\n";
		}else{
			data += " <phone manufacturer = \"" + ProductInfo.getBrand() + "\" model=\"" + ProductInfo.getModel() + "\">"
					+ "\r\n";
		}
		data += " 	<Wave type=\"int\">"+commParameter.getAudioCommParam().XCP_getWave() + "</Wave>"+ "\r\n";
		data += " 	<SendBaud type=\"short\">"+commParameter.getAudioCommParam().XCP_getSendBaud()+ "</SendBaud>"+ "\r\n";
		data += " 	<SendVolume type=\"float\">"+commParameter.getAudioCommParam().XCP_getSendVolume()+ "</SendVolume>"+ "\r\n";
		data += " 	<RecvBaud type=\"short\">"+commParameter.getAudioCommParam().XCP_getRecvBaud()+ "</RecvBaud>"+ "\r\n";
		data += " 	<Voltage type=\"short\">"+commParameter.getAudioCommParam().XCP_getVoltage() + "</Voltage>"+ "\r\n";
		data += " 	<AudioSource type=\"int\">"+commParameter.getAudioCommParam().XCP_getAudioSource() + "</AudioSource>"+ "\r\n";
		data += " 	<FrameLength type =\"short\">"+commParameter.getAudioCommParam().XCP_getFrameLength() + "</FrameLength>" + "\r\n";
		data += " </phone>";
		data += "</audio>";
		data += "</params>";
		
		// The boolean from mkFile is replaced here, so the SD-card copy depends only on whether
		// this internal write succeeded.
		isTrue = fileCfg.writeFile(context.getFilesDir()+"/adapter.xml", data, false);
		Log.i("landi_tag_andcomlib_TestLogger", "local addr:"+context.getFilesDir()+"/adapter.xml");
		if (isTrue) {
			isTrue = fileCfg.writeFile(fileName, data, true);
			Log.i("landi_tag_andcomlib_TestLogger", "写入结果到xml文件：" + isTrue);
		} else {
			Log.i("landi_tag_andcomlib_TestLogger", "create File error.fileName:" + fileName);
		}
		
		// Stores the parameter object itself at savePath with a loader tagged "audio", apart from
		// the XML text.
		CommParamLoader<AudioCommParam> saveAudioParam = new CommParamLoader<AudioCommParam>(
				"audio");
		isTrue = saveAudioParam.SaveToFileSystem(savePath, commParameter.getAudioCommParam());
		
	}
	/**
	 * Writes one line of key:value pairs, each followed by " ^!^ " and marked
	 * adapterResult:success. It adds two sample-frequency fields that the XML lacks, and writes
	 * nothing if mkFile failed.
	 */
	private void writeConfigTxt(CommParameter commParameter) {
		FileCfg fileCfg = new FileCfg();
		String fileName = CONFIG_NAME_TXT;
		String data = "";
		fileCfg.rmFile(fileName);
		boolean isTrue = fileCfg.mkFile(fileName);
		
		// When brand is null or empty, the manufacturer pair is skipped, so the line starts with
		// model.
		if (null==ProductInfo.getBrand()||ProductInfo.getBrand().equals("")){
			
		}else{
			data += "Manufacturers:" + ProductInfo.getBrand() + " ^!^ ";//厂商
		}
		data += "model:" + ProductInfo.getModel() + " ^!^ ";
		data += "adapterResult:success" + " ^!^ ";
		data += "wave:"+commParameter.getAudioCommParam().XCP_getWave() + " ^!^ ";
		data += "sendBaud:"+commParameter.getAudioCommParam().XCP_getSendBaud()+ " ^!^ ";
		data += "sendVolume:"+commParameter.getAudioCommParam().XCP_getSendVolume()+ " ^!^ ";
		data += "recvBaud:"+commParameter.getAudioCommParam().XCP_getRecvBaud()+ " ^!^ ";
		data += "voltage:"+commParameter.getAudioCommParam().XCP_getVoltage() + " ^!^ ";
		data += "audioSource:"+commParameter.getAudioCommParam().XCP_getAudioSource() + " ^!^ ";
		data += "frameLength:"+commParameter.getAudioCommParam().XCP_getFrameLength() + " ^!^ ";
		data += "playSampleFrequency:"+commParameter.getAudioCommParam().XCP_getPlaySampleFrequency() + " ^!^ ";
		data += "recorderSampleFrequency:"+commParameter.getAudioCommParam().XCP_getRecordSampleFrequency() + " ^!^ ";
		

		if (isTrue) {
			isTrue = fileCfg.writeFile(fileName, data, true);
			Log.i("landi_tag_andcomlib_TestLogger", "写入到txt文件：" + isTrue);
		} else {
			Log.i("landi_tag_andcomlib_TestLogger", "create File error.fileName:" + fileName);
		}
		
	}
	
	
	/**
	 * Same layout as writeConfigTxt, but it holds only manufacturer, model and the error text,
	 * e.g. "model:X ^!^ adapterResult:<message> ^!^ ".
	 */
	private void writeErrorConfigTxt(String errorText) {
		FileCfg fileCfg = new FileCfg();
		String fileName = CONFIG_NAME_TXT;
		String data = "";
		fileCfg.rmFile(fileName);
		boolean isTrue = fileCfg.mkFile(fileName);
		if (null==ProductInfo.getBrand()||ProductInfo.getBrand().equals("")){
			
		}else{
			data += "Manufacturers:" + ProductInfo.getBrand() + " ^!^ ";//厂商
		}
		data += "model:" + ProductInfo.getModel() + " ^!^ ";
		data += "adapterResult:" + errorText + " ^!^ ";
		

		if (isTrue) {
			isTrue = fileCfg.writeFile(fileName, data, true);
			Log.i("landi_tag_andcomlib_TestLogger", "写入到txt文件：" + isTrue);
		} else {
			Log.i("landi_tag_andcomlib_TestLogger", "create File error.fileName:" + fileName);
		}
		
	}
	
	/**
	 * Starts a thread that sends CONFIG_NAME_PATH to /BackUploadAdapter/<model> on the configured
	 * host, passing 20000 as the last argument. The result code is only logged.
	 */
	private synchronized void uploadData() {
		
		new Thread() {
		public void run() {
			FileLoad fileLoad = new FileLoad(ip, port, user, password);
			int result = fileLoad.uploadPath(CONFIG_NAME_PATH, "/BackUploadAdapter/"+ProductInfo.getModel(), 20000);
			Log.e("upload result", result+"");
		}
	}.start();
	}

}
