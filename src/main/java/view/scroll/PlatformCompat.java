/*
 * Static one-call wrappers: a layer save covering the given width and height, an object animator
 * driven along a path, and deactivating a media session.
 */
package view.scroll;

import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.media.session.MediaSession;
import android.util.Property;

public abstract class PlatformCompat {

	public static int saveLayer(Canvas canvas, float width, float height) {
		return canvas.saveLayer(0f, 0f, width, height, null);
	}

	public static ObjectAnimator createPathAnimator(Object target, Property property, Path path) {
		return ObjectAnimator.ofObject(target, property, null, path);
	}

	public static void deactivateSession(MediaSession session) {
		session.setActive(false);
	}
}
