/*
 * Builds a tiled striped drawable from one of two bitmap resources. Optionally, the stripes are
 * layered over a medium gray fill whose insets leave gray bands at the top and bottom.
 */
package de.tum.mw.fsmb.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import de.tum.mw.fsmb.R;

/**
 * A utility class that builds repeating striped background drawables in code.
 */
public class BackgroundHack {

    /**
     * Decodes the resource and repeats it on both axes, so the stripes fill any size instead of
     * stretching.
     */
    private static Drawable getRepeatingDrawable(Resources res, int resId) {
        final Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        final BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return drawable;
    }

    public static Drawable getStripedBackground(Resources res, boolean thin) {
        return getRepeatingDrawable(res, thin ? R.drawable.bg_light_stripes : R.drawable.bg_dark_stripes);
    }

	public static LayerDrawable getStripedBackgroundWithBorder(Resources res, boolean thin, int borderSize, int bottomShadowSize) {
		final ColorDrawable color = new ColorDrawable(res.getColor(R.color.mediumGray));
		final Drawable stripes = getStripedBackground(res, thin);
		final LayerDrawable combo = new LayerDrawable(new Drawable[] {color, stripes});

		combo.setLayerInset(0, 0, 0, 0, 0);
		// Layer 0 fills the whole bounds. Layer 1 is inset by borderSize at the top and by
		// bottomShadowSize at the bottom, so with 0 and 6 only a 6-pixel gray band shows at the
		// bottom.
		combo.setLayerInset(1, 0, borderSize, 0, bottomShadowSize);

		return combo;
	}

}
