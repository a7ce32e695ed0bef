/*
 * The device's part of SurfaceView, which Robolectric leaves out: once the attached view is laid
 * out with a size (before its first draw, as a device makes the surface), its holder calls
 * surfaceCreated on the callbacks, and lockCanvas() gives a canvas on a bitmap the view's size;
 * surfaceDestroyed follows when it is detached. Registered in robolectric.properties.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView realView;
	private final Holder holder = new Holder();
	private boolean created;

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		realView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (realView.getWidth() > 0 && realView.getHeight() > 0) {
					realView.getViewTreeObserver().removeOnPreDrawListener(this);
					created = true;
					for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
						callback.surfaceCreated(holder);
					}
				}
				return true;
			}
		});
	}

	@Implementation
	protected void onDetachedFromWindow() {
		if (created) {
			created = false;
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	private class Holder extends FakeSurfaceHolder {
		private Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			int width = realView.getWidth(), height = realView.getHeight();
			if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(bitmap);
		}
	}
}
