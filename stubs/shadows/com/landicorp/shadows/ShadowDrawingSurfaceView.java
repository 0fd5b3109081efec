/*
 * Stands in for the device surface behind a SurfaceView: Robolectric's holder gives no Canvas to
 * lockCanvas, a device's does. This holder gives a Canvas for each frame and keeps the last frame
 * posted with unlockCanvasAndPost, so a test can see what the view drew.
 */
package com.landicorp.shadows;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {

	private final DrawingHolder holder = new DrawingHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class DrawingHolder extends FakeSurfaceHolder {
		private volatile Canvas posted;

		@Override
		public Canvas lockCanvas() {
			// Each frame gets a new Canvas with no bitmap behind it, unlike Android, whose locked
			// Canvas draws into the surface's buffer.
			return new Canvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted = canvas;
		}

		/** The last frame posted, or null before the first. */
		public Canvas getPosted() {
			return posted;
		}
	}
}
