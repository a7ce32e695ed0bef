/*
 * The device's part of SurfaceView, which Robolectric leaves out: when the view is attached its
 * holder calls surfaceCreated on the callbacks, and lockCanvas() gives a canvas on a bitmap the
 * view's size; surfaceDestroyed follows when it is detached. Registered in robolectric.properties.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView realView;
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	private class Holder extends FakeSurfaceHolder {
		private Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			int width = Math.max(1, realView.getWidth()), height = Math.max(1, realView.getHeight());
			if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(bitmap);
		}
	}
}
