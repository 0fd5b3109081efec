/*
 * Checks the camera screen end to end on a shadow back camera that offers one preview size and
 * torch flash. The preview must start at 176 wide with the torch on. A picture must land in the
 * LandiTest folder under a timestamp name. Recording must start and stop, and destroy must end the
 * preview and release the camera. Setup registers the camera info and parameters before the
 * activity is built. At the end LCamera is used directly to read the same camera info and open
 * camera 0.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;

import com.landicorp.camera.LCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

	@Before
	public void mountSdCardAndGiveTheCamera() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a device's back camera with a torch, which also previews at 176x144 (below the screen's
		// 300 px view)
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// Camera 0 is opened only to reach its parameters and released again before the screen
		// opens it.
		Camera device = Camera.open(0);
		shadowOf(device.getParameters()).addSupportedPreviewSize(176, 144);
		shadowOf(device.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
				Camera.Parameters.FLASH_MODE_TORCH);
		device.release();
	}

	@Test
	public void cameraScreenPreviewsAndSavesAPicture() throws Exception {
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
				AppStart.tap(AppStart.launch(), "照相测试")).setup();
		CameraActivity screen = controller.get();
		screen.btn_preview.performClick();
		// The android Camera sits in the private field mCamera of screen.camera and is read by
		// reflection to get its shadow.
		Camera camera = ReflectionHelpers.getField(screen.camera, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		// 176x144 is the only preview size added in setup, so the screen must pick it.
		assertEquals(176, camera.getParameters().getPreviewSize().width);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

		File folder = new File(Environment.getExternalStorageDirectory(), "LandiTest");
		screen.btn_pic.performClick();
		// Picture taking finishes on another thread; this polls isTakePicFin every 20 ms for at
		// most 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!screen.camera.isTakePicFin() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		File[] pictures = folder.listFiles();
		assertEquals(1, pictures.length);
		// The name must be fourteen digits plus .jpg, and the file must not be empty.
		assertTrue(pictures[0].getName().matches("\\d{14}\\.jpg") && pictures[0].length() > 0);
		assertTrue(shadowOf(camera).isPreviewing());

		assertTrue(screen.camera.startRecord());
		assertTrue(screen.camera.stopRecord());
		controller.destroy();
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
		// with the camera closed no picture comes, and takePicture returns
		Thread closed = new Thread(screen.camera::takePicture);
		closed.setDaemon(true);
		closed.start();
		closed.join(5000);
		assertFalse(closed.isAlive());

		LCamera lCamera = new LCamera();
		assertEquals(1, lCamera.getNumberOfCameras());
		Camera.CameraInfo info = new Camera.CameraInfo();
		lCamera.getCameraInfo(0, info);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, info.facing);
		lCamera.openCamera(0);
		// LCamera keeps the opened Camera in its private field camera.
		assertFalse(shadowOf((Camera) ReflectionHelpers.getField(lCamera, "camera")).isReleased());
	}
}
