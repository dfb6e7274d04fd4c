package com.pribelix.android.sdk.rich.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;

/**
 * Size conversions and bitmap scaling for the rich card views.
 */
public class ScalingUtilities {

	public enum ScalingLogic {
		/**
		 * Scales the whole image to the largest size that fits inside the target box, keeping its
		 * aspect ratio.
		 */
		FIT
	}

	public static int dpToPx(int dp, Context context) {
		// Rounded to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static Point getDisplaySize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Returns a new bitmap scaled by the given logic; e.g. FIT scales a 200x100 image into a
	 * 100x100 box as 100x50. Each side is at least 1 pixel.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		float srcAspect = (float) unscaledBitmap.getWidth() / (float) unscaledBitmap.getHeight();
		float dstAspect = (float) dstWidth / (float) dstHeight;

		int width;
		int height;
		// A wider source fills the width; otherwise it fills the height. E.g. 100x200 into 100x100
		// has aspect 0.5, giving 50x100.
		if (srcAspect > dstAspect) {
			width = dstWidth;
			height = Math.round(dstWidth / srcAspect);
		} else {
			width = Math.round(dstHeight * srcAspect);
			height = dstHeight;
		}

		// Filtering is on, so scaling smooths the image instead of picking the nearest pixels.
		return Bitmap.createScaledBitmap(unscaledBitmap, Math.max(width, 1), Math.max(height, 1), true);
	}
}
