/*
 * Checks under Robolectric that the ServiceDo wrappers reach the system service only while
 * AndComLib holds a bound binder. It binds three times: with no matching service, with a service
 * that returns no binder, and with a SystemServiceStandIn registered as the binder. After each
 * bind it compares what that object recorded with the calls made. Finally it unbinds and confirms
 * the calls fail again without reaching the object.
 */
package com.landicorp.aidl_do;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.landicorp.aidl.SystemServiceStandIn;
import com.landicorp.config.AndComLib;
import com.landicorp.system.SystemLib;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServiceDoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void bindingReachesTheSystemServiceOnlyWithABinder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceDo service = ServiceConfig.getServiceDo();
		String action = "com.landicorp.aidl.AndComLibAidl";
		// no service installed, then one that gives no binder: no connection, the wrappers do nothing
		AndComLib.bindService(app);
		ComponentName name = new ComponentName("com.landicorp.service", "com.landicorp.service.System");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(action));
		AndComLib.bindService(app);
		// Idling the main looper delivers any pending service-connection callback. Without it,
		// isServerConnect would be read before the connection could be made.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AndComLib.isServerConnect());
		// Answers false here but true once the service is bound, showing the value comes from the
		// service.
		assertFalse(service.setEthEnable_aidl(true));
		service.setApn_aidl("cmnet");

		// the maker's service answers
		SystemServiceStandIn system = new SystemServiceStandIn();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(action).setComponent(name), name, system);
		AndComLib.bindService(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AndComLib.isServerConnect());
		assertTrue(service.reboot_aidl());
		assertTrue(service.setPppoeEnable_aidl(true));
		assertTrue(service.setEthEnable_aidl(true));
		assertTrue(service.setGpsOpen_aidl(true));
		service.setScanMode_aidl(23, 120);
		assertTrue(service.cancelPairingUserInput_aidl("00:11:22:33:44:55"));
		assertFalse(service.cancelPairingUserInput_aidl("not a mac"));
		service.setApn_aidl("cmnet");
		service.setAirPhone_aidl(true);
		service.startLogcat_aidl();
		File apk = folder.newFile("debug.apk");
		// SystemLib goes through the same bound service. The existing file is reported installed
		// and recorded, while the path of a file never created gives false.
		assertTrue(new SystemLib(app).salientInstallApk(apk.getPath()));
		assertFalse(service.salientInstallApk_aidl(new File(folder.getRoot(), "none.apk").getPath()));
		assertEquals(1, system.reboots);
		assertTrue(system.pppoe && system.eth && system.gps && system.airplane && system.logcat);
		assertEquals(23, system.scanMode);
		assertEquals(120, system.scanTimeout);
		assertEquals("cmnet", system.apn);
		assertEquals(apk.getPath(), system.installed.get(0));
		service.stopLogcat_aidl();
		assertFalse(system.logcat);

		AndComLib.unBindService();
		assertFalse(AndComLib.isServerConnect());
		assertFalse(service.reboot_aidl());
		// reboots staying at 1 shows the call made after unbinding never reached the object.
		assertEquals(1, system.reboots);
	}
}
