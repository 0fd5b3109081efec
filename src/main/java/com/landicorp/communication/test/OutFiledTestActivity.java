/*
 * Runs a mobile-data field test: each of excuseTime rounds reads the SIM and cell details, enables
 * mobile data, runs five TCP sessions while the link is up, and then disables data again. Opening,
 * closing, connecting, sending, receiving and socket closing each add to the success or error
 * counters kept in fields, and successful open, close and connect durations also update sum, max
 * and min. init must run before test because it creates the Mobile and Tcp helpers, loads the
 * server address from preferences and clears the counters. result then turns the counters into
 * nested maps of ratios, percentages and timings.
 */
package com.landicorp.communication.test;

import android.telephony.TelephonyManager;

import com.landicorp.communication.Mobile;
import com.landicorp.communication.Tcp;
import com.landicorp.file.FileCfg;
import com.landicorp.file.TestPreference;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.testframe.LandiTestView;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public class OutFiledTestActivity extends LandiTestView {
	Mobile mobile;
	Tcp tcp;
	/**
	 * Bytes sent and expected back in each exchange.
	 */
	final int COMM_LENGTH = 1;

	/**
	 * 条件信息
	 */
	String iccid;
	int lac;
	int cellid;
	String networkOperator;

	/**
	 * init config
	 */
	String posId = "P990";
	String caseName = "OutFieldTest";
	/**
	 * Number of open, communicate and close rounds that test runs.
	 */
	int excuseTime = 5;
	int port = 5000;
	String ip = "203.0.113.10";
	String testFieldName = "TestSite";

	/**
	 * 结果值
	 */
	// 网络连接状态
	int openSuccessTime = 0;
	int openErrorTime = 0;
	int closeSuccessTime = 0;
	int closeErrorTime = 0;
	long openSumTimes = 0;
	long openMaxTimes = 0;
	long openMinTimes = 0;
	long openAveTimes = 0;
	long closeSumTimes = 0;
	long closeMaxTimes = 0;
	long closeMinTimes = 0;
	long closeAveTime = 0;
	// tcp连接相关结果
	int tcpConnectSuccessTime = 0;
	int tcpConnectErrorTime = 0;
	long tcpConnectSumTimes = 0;
	long tcpConnectMaxTimes = 0;
	long tcpConnectMinTimes = 0;
	long tcpConnectAveTimes = 0;
	int tcpSendSuccessTime = 0;
	int tcpSendErrorTime = 0;
	int tcpRecvSuccessTime = 0;
	int tcpRecvErrorTime = 0;
	int tcpCloseSuccessTime = 0;
	int tcpCloseErrorTime = 0;
	long testBeginTime = 0;
	long testEndTime = 0;

	/**
	 * Clears every result counter but leaves the two test timestamps, which test sets itself.
	 */
	private void initCount() {
		openSuccessTime = 0;
		openErrorTime = 0;
		closeSuccessTime = 0;
		closeErrorTime = 0;
		openMaxTimes = 0;
		openMinTimes = 0;
		openAveTimes = 0;
		closeMaxTimes = 0;
		closeMinTimes = 0;
		closeAveTime = 0;
		tcpConnectSuccessTime = 0;
		tcpConnectErrorTime = 0;
		tcpConnectMaxTimes = 0;
		tcpConnectMinTimes = 0;
		tcpConnectAveTimes = 0;
		tcpSendSuccessTime = 0;
		tcpSendErrorTime = 0;
		tcpRecvSuccessTime = 0;
		tcpRecvErrorTime = 0;

		openSumTimes = 0;
		closeSumTimes = 0;
		tcpConnectSumTimes = 0;
		tcpCloseSuccessTime = 0;
		tcpCloseErrorTime = 0;
	}

	private void getOutFiledInfo() {
		iccid = mobile.getSimSerialNumber();
		lac = mobile.getLac();
		cellid = mobile.getCid();
		networkOperator = mobile.getNetworkOperator();
		// Takes the first three characters as MCC and the next two as MNC, so the operator string
		// must have at least five characters or substring throws.
		String mcc = networkOperator.substring(0, 3);
		String mnc = networkOperator.substring(3, 5);
		showMessage(mcc + ", " + mnc + ", " + lac + ", " + cellid, true);
	}

	@Override
	public String getCaseName() {
		return caseName;
	}

	@Override
	public void init() {
		mobile = new Mobile(this);
		tcp = new Tcp();
		// 服务器地址取自设置，缺省为上面写定的地址
		TestPreference testPreference = new TestPreference(this);
		ip = testPreference.getString("OUT_FIELD_IP", ip);
		// A stored port that is not an integer throws NumberFormatException here.
		port = Integer.parseInt(testPreference.getString("OUT_FIELD_PORT", "" + port));
		initCount();
	}

	@Override
	public void test() {
		testBeginTime = System.currentTimeMillis();
		outFiledTest(excuseTime);
		testEndTime = System.currentTimeMillis();
	}

	@Override
	public LinkedHashMap<String, LinkedHashMap<String, String>> result() {
		LinkedHashMap<String, LinkedHashMap<String, String>> result = new LinkedHashMap<String, LinkedHashMap<String, String>>();

		LinkedHashMap<String, String> information = new LinkedHashMap<String, String>();
		information.put("测试地点", testFieldName);
		information.put("SIM卡CCID", iccid);
		information.put("测试机型", posId);
		information.put("机器序列号", posId);
		information.put("测试开始时间", "" + getDateTime(testBeginTime));
		information.put("测试完成时间", "" + getDateTime(testEndTime));
		// Whole minutes and leftover seconds of the run, e.g. 125000 ms gives "2min5s".
		information.put("测试总用时", "" + (testEndTime - testBeginTime) / 1000 / 60
				+ "min" + (testEndTime - testBeginTime) / 1000 % 60 + "s");
		result.put("Information", information);

		LinkedHashMap<String, String> testResult = new LinkedHashMap<String, String>();
		testResult.put("基站信息", (openSuccessTime + openErrorTime) + "/"
				+ (openSuccessTime + openErrorTime));
		testResult.put("成功率", "100%");
		testResult.put("呼叫", openSuccessTime + "/"
				+ (openErrorTime + openSuccessTime));
		// Float percentage of successes; a zero denominator gives 0 rather than dividing by zero.
		testResult
				.put("call成功率",
						(openErrorTime + openSuccessTime == 0 ? 0 : (float) 100
								* openSuccessTime
								/ (openErrorTime + openSuccessTime)) + "%");
		testResult.put("TCP连接", tcpConnectSuccessTime + "/"
				+ (tcpConnectErrorTime + tcpConnectSuccessTime));
		testResult.put(
				"conn成功率",
				(tcpConnectErrorTime + tcpConnectSuccessTime == 0 ? 0 : (float) 100
						* tcpConnectSuccessTime
						/ (tcpConnectErrorTime + tcpConnectSuccessTime))
						+ "%");
		testResult.put("发送", tcpSendSuccessTime + "/"
				+ (tcpSendErrorTime + tcpSendSuccessTime));
		testResult.put(
				"send成功率",
				(tcpSendErrorTime + tcpSendSuccessTime == 0 ? 0 : (float) 100
						* tcpSendSuccessTime
						/ (tcpSendErrorTime + tcpSendSuccessTime))
						+ "%");
		testResult.put("接收", tcpRecvSuccessTime + "/"
				+ (tcpRecvSuccessTime + tcpRecvErrorTime));
		testResult
				.put("rcv成功率",
						(tcpRecvSuccessTime + tcpRecvErrorTime == 0 ? 0 : (float) 100
								* tcpRecvSuccessTime
								/ (tcpRecvSuccessTime + tcpRecvErrorTime))
								+ "%");
		testResult.put("CloseTcp", tcpCloseSuccessTime + "/"
				+ (tcpCloseErrorTime + tcpCloseSuccessTime));
		testResult
				.put("CloseTcp成功率",
						(tcpCloseErrorTime + tcpCloseSuccessTime == 0 ? 0
								: (float) 100
										* tcpCloseSuccessTime
										/ (tcpCloseErrorTime + tcpCloseSuccessTime))
								+ "%");
		testResult.put("挂断",
				closeSuccessTime + "/" + (closeSuccessTime + closeErrorTime));
		testResult.put(
				"off成功率",
				(closeSuccessTime + closeErrorTime == 0 ? 0 : (float) 100
						* closeSuccessTime
						/ (closeSuccessTime + closeErrorTime))
						+ "%");
		result.put("Result", testResult);

		LinkedHashMap<String, String> callResult = new LinkedHashMap<String, String>();
		callResult.put("MAX", "" + openMaxTimes);
		callResult.put("MIN", "" + openMinTimes);
		// Average uses integer division over successful attempts only, e.g. sum 4500 over 3 gives
		// 1500.
		callResult.put("AVE", "" + (openSuccessTime == 0 ? 0
				: openSumTimes / openSuccessTime));
		result.put("呼叫时间(ms)", callResult);

		LinkedHashMap<String, String> diaoffResult = new LinkedHashMap<String, String>();
		diaoffResult.put("MAX", "" + closeMaxTimes);
		diaoffResult.put("MIN", "" + closeMinTimes);
		diaoffResult.put("AVE", "" + (closeSuccessTime == 0 ? 0
				: closeSumTimes / closeSuccessTime));
		result.put("挂断时间(ms)", diaoffResult);

		LinkedHashMap<String, String> tcpConnectResult = new LinkedHashMap<String, String>();
		tcpConnectResult.put("MAX", "" + tcpConnectMaxTimes);
		tcpConnectResult.put("MIN", "" + tcpConnectMinTimes);
		tcpConnectResult.put("AVE", "" + (tcpConnectSuccessTime == 0 ? 0
				: tcpConnectSumTimes / tcpConnectSuccessTime));
		result.put("连接时间(ms)", tcpConnectResult);

		return result;
	}

	@Override
	public void destory() {

	}

	/**
	 * Formats an epoch-millisecond time in the default time zone with millisecond precision.
	 */
	public static String getDateTime(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		Date curDate = new Date(time);
		String str = formatter.format(curDate);
		return str;
	}

	private void outFiledTest(int excuseTime) {
		for (int i = 0; i < excuseTime; i++) {
			showMessage("执行次数" + excuseTime + "#" + (i + 1), true);
			outFiledTestDo();
		}
	}

	private void outFiledTestDo() {
		getOutFiledInfo();
		// TCP traffic runs only when the data link came up, but the close step always runs.
		boolean isTrue = openMobileData();
		if (isTrue) {
			tcpComm();
		}
		closeMobileData();
	}

	private boolean openMobileData() {
		boolean isTrue;
		long beginTime, currentTime, tmp;
		showMessage("openMobileData...", true);
		beginTime = System.currentTimeMillis();
		// Timing starts before the enable request, so the measured time includes it.
		isTrue = mobile.setMobileDataEnabled(true);
		if (isTrue) {
			// The timing covers both the enable call and up to 30 s of waiting for DATA_CONNECTED.
			isTrue = blockCheckLinkState(TelephonyManager.DATA_CONNECTED, 30000);
		}
		currentTime = System.currentTimeMillis();
		tmp = currentTime - beginTime;
		if (isTrue) {
			openSuccessTime++;
			openSumTimes += tmp;
			if (tmp > openMaxTimes) {
				openMaxTimes = tmp;
			}
			// Zero means no sample yet, so the first successful duration always becomes the
			// minimum.
			if (tmp < openMinTimes || openMinTimes == 0) {
				openMinTimes = tmp;
			}
		} else {
			openErrorTime++;
		}
		showMessage("openMobileData:" + isTrue + ".cost time:" + tmp, true);
		return isTrue;
	}

	private boolean closeMobileData() {
		boolean isTrue;
		long beginTime, currentTime, tmp;
		showMessage("closeMobileData...", true);
		beginTime = System.currentTimeMillis();
		isTrue = mobile.setMobileDataEnabled(false);
		if (isTrue) {
			// Waits up to 30 s for DATA_DISCONNECTED.
			isTrue = blockCheckLinkState(TelephonyManager.DATA_DISCONNECTED, 30000);
		}
		currentTime = System.currentTimeMillis();
		tmp = currentTime - beginTime;
		if (isTrue) {
			closeSuccessTime++;
			closeSumTimes += tmp;
			if (tmp > closeMaxTimes) {
				closeMaxTimes = tmp;
			}
			if (tmp < closeMinTimes || closeMinTimes == 0) {
				closeMinTimes = tmp;
			}
		} else {
			closeErrorTime++;
		}
		showMessage("closeMobileData:" + isTrue + "; cost time:" + tmp, true);
		return isTrue;
	}

	/**
	 * Polls the mobile data state every 100 ms until it equals the TelephonyManager DATA_* code or
	 * timeout ms pass.
	 */
	private boolean blockCheckLinkState(int state, int timeout) {
		long beginTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - beginTime < timeout)) {
			if (mobile.getMobileDataState() == state) {
				return true;
			} else {
				Sleeper.sleep(100);
			}
		}
		showMessage("等待连接||断开超时", true);
		return false;
	}

	/**
	 * Failures do not stop the five sessions; each failure re-reads the cell details so the log
	 * shows where it happened. It always returns true.
	 */
	private boolean tcpComm() {
		int i;
		int dataPushTimes = 5;
		for (i = 0; i < dataPushTimes; i++) {
			showMessage("第 " + (i + 1) + " 数据连接通讯...", true);
			boolean isTrue = tcpCommDo();
			if (!isTrue) {
				getOutFiledInfo();
			}
			showMessage("数据连接通讯 " + (isTrue ? "成功" : "失败"), true);
		}
		return true;
	}

	private boolean tcpCommDo() {
		boolean isTrue = false;
		long beginTime = System.currentTimeMillis();
		// Connect timeout is 20 s; a null socket counts as a connect error.
		Socket socket = tcp.connectSocket(ip, port, 20000);
		long currentTime = System.currentTimeMillis();
		if (socket != null) {
			tcpConnectSuccessTime++;
			long tmp = currentTime - beginTime;
			tcpConnectSumTimes += tmp;
			if (tmp > tcpConnectMaxTimes) {
				tcpConnectMaxTimes = tmp;
			}
			if (tmp < tcpConnectMinTimes || tcpConnectMinTimes == 0) {
				tcpConnectMinTimes = tmp;
			}
			isTrue = dataComm(socket);
		} else {
			tcpConnectErrorTime++;
		}
		// Close runs and is counted even when the connect returned null.
		boolean isCloseSuccess = tcp.closeSocket(socket);
		if (isCloseSuccess) {
			tcpCloseSuccessTime++;
		} else {
			tcpCloseErrorTime++;
		}
		return isCloseSuccess && isTrue;
	}

	/**
	 * Up to five exchanges on one socket, stopping at the first failure; the result is that of the
	 * last exchange tried.
	 */
	private boolean dataComm(Socket socket) {
		int j;
		int dataCommTimes = 5;
		boolean isTrue = false;
		for (j = 0; j < dataCommTimes; j++) {
			isTrue = dataCommDo(socket);
			if (!isTrue) {
				break;
			}
		}
		return isTrue;
	}

	private boolean dataCommDo(Socket socket) {
		int length;
		boolean isTrue;
		byte[] data = new byte[COMM_LENGTH];
		isTrue = tcp.sendMsg(socket, FileCfg.createBuf(COMM_LENGTH, 1));
		if (isTrue) {
			tcpSendSuccessTime++;
			// Waits up to 20 s; only a reply of exactly COMM_LENGTH bytes counts as received.
			length = tcp.receiveMsg(socket, data, COMM_LENGTH, 20000);
			if (length == COMM_LENGTH) {
				tcpRecvSuccessTime++;
			} else {
				tcpRecvErrorTime++;
			}
			isTrue = length == COMM_LENGTH ? true : false;
		} else {
			tcpSendErrorTime++;
		}
		return isTrue;
	}
}
