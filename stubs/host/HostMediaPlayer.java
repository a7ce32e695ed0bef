/*
 * The device's media decoder, which Robolectric leaves out: MediaPlayer.create(context, resId)
 * gets the media info of the app's raw resource (its length, read from the WAV header), so that
 * the player is made instead of null; a looping player starts each round with only that round's
 * events queued, as a device plays it. Registered in robolectric.properties.
 */
package host;

import android.content.Context;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

	@Implementation
	protected static MediaPlayer create(Context context, int resId) {
		setMediaInfoProvider(dataSource -> new MediaInfo(durationOf(context, resId), 0));
		return ShadowMediaPlayer.create(context, resId);
	}

	@Override
	public void doStart() {
		getHandler().removeMessages(MEDIA_EVENT);
		super.doStart();
	}

	/** Milliseconds of a PCM WAV: the data after the 44-byte header over the byte rate. */
	private static int durationOf(Context context, int resId) {
		try (InputStream in = context.getResources().openRawResource(resId)) {
			byte[] wav = in.readAllBytes();
			int byteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
			return (int) ((wav.length - 44) * 1000L / byteRate);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
