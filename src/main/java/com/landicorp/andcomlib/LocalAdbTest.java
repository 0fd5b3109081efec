/*
 * Runs a stress test of local package management: FTP download of an APK, `pm install` and `pm
 * uninstall` run through su, and FTP upload of the local folder. Each step bumps a success or
 * error counter kept in instance fields. The full flow repeats these steps twenty times in that
 * order, then writes success rates and uploads the result log. Every list row and the menu item
 * run their work on a new thread, because both FTP and su block. The counters are shared by all
 * rows, so single-step runs add onto the totals from the last full flow.
 */
package com.landicorp.andcomlib;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.landicorp.file.FileCfg;
import com.landicorp.file.TestPreference;
import com.landicorp.fileload.EM_RETURN;
import com.landicorp.fileload.FileLoad;
import com.landicorp.poslog.Log;
import com.landicorp.poslog.LoggerConfig;
import com.landicorp.poslog.OutputRet;
import com.landicorp.sdcard.SDCard;
import com.landicorp.system.ProductInfo;
import com.landicorp.testframe.AndComLibBaseActivity;
import com.landicorp.testframe.LogView;
import com.landicorp.testframe.ShowLogHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LocalAdbTest extends AndComLibBaseActivity {
	private static final String TAG = "landi_tag_andcomlib_BluetoothTransTest";
	ListView listView;
	LogView logView;
	ShowLogHandler showLogHandler;
	FileLoad fileLoad;
	FileCfg fileCfg = new FileCfg();
	SDCard sdCard = new SDCard();
	String localPath;
	String localFileName;
	String packageName = "com.example.minsheng";
	/**
	 * False while a worker thread from the list is running, true once it finishes or the activity
	 * is destroyed.
	 */
	boolean isExit = true;
	
	/**
	 * Reset only by initCount at the start of the full flow.
	 */
	int ftpDownLoadError = 0;
	int ftpDownLoadSuccess = 0;
	int ftpUpLoadError = 0;
	int ftpUpLoadSuccess = 0;
	int pmInstallSuccess = 0;
	int pmInstallError= 0;
	int pmUninstallSuccess = 0;
	int pmUninstallError = 0;
	
	// 通过su执行命令，返回命令输出
	public static String exc(String commands) {
		Log.i(TAG, "------cmd:" + commands);
		String result = "";
		try {
			
			Process process = Runtime.getRuntime().exec(
					"/system/bin/su");
			DataOutputStream dOutput = new DataOutputStream(
					process.getOutputStream());
			dOutput.writeBytes(commands);
			dOutput.flush();
			dOutput.close();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			try {
				String line;
				// Lines are joined with no separator, so "Pkg: x" then "Success" becomes "Pkg:
				// xSuccess", which is why callers test endsWith.
				while ((line = in.readLine()) != null) {
					result += line;
					Log.i(TAG, "#####Msg:" + line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} 
		Log.i(TAG, "-----------------------------------------");
		return result;
	}
	
	private void initCount(){
		ftpDownLoadError = 0;
		ftpDownLoadSuccess = 0;
		ftpUpLoadError = 0;
		ftpUpLoadSuccess = 0;
		pmInstallSuccess = 0;
		pmInstallError= 0;
		pmUninstallSuccess = 0;
		pmUninstallError = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initView();
		setListener();
		// 服务器地址 "ip:port" 取自设置 LOCAL_ADB_FTP_SERVER
		String[] server = new TestPreference(this).getString("LOCAL_ADB_FTP_SERVER", "192.168.55.100:8989").split(":");
		fileLoad = new FileLoad(server[0], Integer.parseInt(server[1]), "test","test");
		localPath = sdCard.getSDCardPath()+ "LocalAdbTest";
		localFileName = localPath+"/debug.apk";
		// A failed mkDir only shows a toast; the test rows stay usable.
		boolean isTrue = fileCfg.mkDir(localPath);
		if(!isTrue){
			Toast.makeText(this, "创建本地文件失败,不要进行测试", Toast.LENGTH_LONG).show();
		}

	}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_test_castList);
		listView.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_expandable_list_item_1, getData()));
		logView = (LogView) findViewById(R.id.lv_test_showMessage);
		showLogHandler = new ShowLogHandler(logView);
	}
	
	//FTP下载
	private void ftpDownloadTest(){
		int iRet = fileLoad.downLoadFile(localFileName,
				"/LocalAdbTest/debug.apk", 5000);
		// Any code other than EM_SUCCESS counts as an error and is shown with the running error
		// count.
		if (iRet == EM_RETURN.EM_SUCCESS) {
			ftpDownLoadSuccess++;
			showMessage("downLoadFile success:" + ftpDownLoadSuccess, true);
		} else {
			ftpDownLoadError++;
			showMessage("downLoadFile error.ret:" + iRet+";errorTime:"+ftpDownLoadError, true);
		}
	}
	
	//FTP上传
	private void ftpUploadTest(){
		// Uploads the whole local folder, including the downloaded APK, into a remote folder named
		// after the device model.
		int iRet = fileLoad.uploadPath(localPath,
				"/LocalAdbTest/" + ProductInfo.getModel(), 5000);
		if (iRet == EM_RETURN.EM_SUCCESS) {
			ftpUpLoadSuccess++;
			showMessage("upLoadPath success:" + ftpUpLoadSuccess, true);
		} else {
			ftpUpLoadError++;
			showMessage("upLoadPath error.ret:" + iRet+";errorTime:"+ftpUpLoadError, true);
		}
	}
	
	//pm:安装
	private void pmInstallTest(){
		String result = exc("pm install -r " + localFileName);
		// exc joins the output lines, so pm's Success is the end of it
		if (result.toLowerCase().endsWith("success")) {
			pmInstallSuccess++;
			showMessage("pmInstall success:" + pmInstallSuccess, true);
		} else {
			pmInstallError++;
			showMessage("pmInstall error:" + pmInstallError, true);
		}
	}
	
	//pm:卸载
	private void pmUninstallTest(){
		// Uninstalls the fixed packageName, not whatever package the downloaded APK contains.
		String result = exc("pm uninstall " + packageName);
		// exc joins the output lines, so pm's Success is the end of it
		if (result.toLowerCase().endsWith("success")) {
			pmUninstallSuccess++;
			showMessage("pmUninstall success:" + pmUninstallSuccess, true);
		} else {
			pmUninstallError++;
			showMessage("pmUninstall error:" + pmUninstallError, true);
		}
	}

	//am:启动某个activity
	private void amStartActivity(){
		exc("am start -n "
				+ "\"com.landicorp.landicomtest/com.landicorp.landicomtest.MyActivity\" "
				+ "-a android.intent.action.MAIN "
				+ "-c android.intent.category.LAUNCHER");
	}
	
	private void localAdbTest(){
		// Counters are cleared first, so the rates cover just these twenty rounds.
		initCount();
		for(int i=0;i<20;i++){
			//流程测试
			showMessage("流程测试,第:"+(i+1)+"次", true);
			// Download comes first in each round because install reads the file it writes to
			// localFileName.
			ftpDownloadTest();
			pmInstallTest();
			pmUninstallTest();
			ftpUploadTest();
		}
		// The summary is written before the result log is uploaded.
		writeResult();
		uploadResult();
	}
	
	private void writeResult(){
		LinkedHashMap<String,LinkedHashMap<String,String>> result = new LinkedHashMap<String,LinkedHashMap<String,String>>();
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		// Each rate is success*100/total, with 0 when nothing ran; for example 18 of 20 downloads
		// gives "18/20=90.0".
		float downRate = ftpDownLoadError+ftpDownLoadSuccess==0?0:(((ftpDownLoadSuccess * 100f) / (ftpDownLoadError+ftpDownLoadSuccess)));
		float upRate = ftpUpLoadError+ftpUpLoadSuccess==0?0:(((ftpUpLoadSuccess * 100f) / (ftpUpLoadError+ftpUpLoadSuccess)));
		float install = pmInstallError+pmInstallSuccess==0?0:((pmInstallSuccess*100f/(pmInstallError+pmInstallSuccess)));
		float uninstall = pmUninstallError+pmUninstallSuccess==0?0:(pmUninstallSuccess*100f/(pmUninstallError+pmUninstallSuccess));
		map.put("FtpDown", ftpDownLoadSuccess + "/"
				+(ftpDownLoadError+ftpDownLoadSuccess) + "="
				+downRate);
		map.put("FtpUp", ftpUpLoadSuccess + "/"
				+(ftpUpLoadError+ftpUpLoadSuccess) + "="
				+upRate);
		map.put("Install", pmInstallSuccess + "/"
				+(pmInstallSuccess+pmInstallError) + "=" 
				+install);
		map.put("Uninstall", pmUninstallSuccess + "/"
				+(pmUninstallError+pmUninstallSuccess) + "="
				+uninstall);
		// LinkedHashMap keeps insertion order, so the entries come out FtpDown, FtpUp, Install,
		// Uninstall.
		result.put("LocalAdb", map);
		OutputRet.writeOutputResult("LocalAdbTest", result, false);
	}
	
	private void uploadResult(){
		showMessage("测试结果上传中，请稍等...", true);
		//上传结果
		int iRet = fileLoad.uploadFile(LoggerConfig.getTestLogPath()
				+ File.separator + "case_LocalAdbTest_result_log.txt",
				"/LocalAdbTest/"+ProductInfo.getModel()+"/case_LocalAdbTest_result_log.txt",
				5000);
		if (iRet == EM_RETURN.EM_SUCCESS) {
			showMessage("成功上传测试结果", true);
		} else {
			// On failure the user is pointed to the menu item, which calls this method again on
			// its own thread.
			showMessage("测试结果未上传，请通过Menu重新上传", true);
		}
	}
	

	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Positions follow getData's labels; each case starts a thread because the work
				// blocks.
				switch (position) {
				case 0:
					//流程测试
					new Thread() {
						@Override
						public void run() {
							super.run();
							isExit = false;
							localAdbTest();
							isExit = true;
							
						}
					}.start();
					break;
				case 1:
					//FTP 下载
					new Thread() {
						@Override
						public void run() {
							super.run();
							isExit = false;
							ftpDownloadTest();
							isExit = true;
						}
					}.start();
					break;
				case 2:
					//pm:安装
					new Thread() {
						@Override
						public void run() {
							super.run();
							isExit = false;
							pmInstallTest();
							isExit = true;
						}
					}.start();
					break;
				case 3:
					//pm：卸载
					new Thread() {
						@Override
						public void run() {
							super.run();
							isExit = false;
							pmUninstallTest();
							isExit = true;
						}
					}.start();
					break;
					
				case 4:
					//FTP 上传
					new Thread() {
						@Override
						public void run() {
							super.run();
							isExit = false;
							ftpUploadTest();
							isExit = true;
							
						}
					}.start();
					break;
					
				case 5:
					//am:启动某个activity
					new Thread() { 
						@Override
						public void run() {
							super.run();
							isExit = false;
							amStartActivity();
							isExit = true;
						}
					}.start();
					break;
				case 6:
					new Thread() { 
						@Override
						public void run() {
							super.run();
							// Runs the install without touching counters and logs the raw joined
							// output in brackets, showing exactly the string pmInstallTest tests
							// with endsWith.
							String msg = exc("pm install -r " + localFileName);
							Log.i(TAG, "{{{{{{[" + msg + "]}}}}}}");
						}
					}.start();
					break;
				}
			}
		});
	}


	/**
	 * The order here sets the positions that the click switch tests.
	 */
	private List<String> getData() {
		List<String> data = new ArrayList<String>();
		data.add("整体测试");
		data.add("单项:下载");
		data.add("单项:安装");
		data.add("单项:卸载");
		data.add("单项:上传");
		data.add("运行");
		data.add("调试");
		return data;
	}

	public void showMessage(String strMsg, boolean isWriteFile) {
		showLogHandler.showMessage(strMsg, isWriteFile);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isExit = true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id onOptionsItemSelected checks for.
		menu.add(0, 1, 0, "上传测试结果").setIcon(android.R.drawable.ic_delete);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// Upload blocks on FTP, so it runs off the UI thread.
			new Thread() {
				@Override
				public void run() {
					super.run();
					uploadResult();
				}
			}.start();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
