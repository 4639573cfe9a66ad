package net.pellevan.graphics;

import android.graphics.drawable.Drawable;

/**
 * An animated GIF of a skin.
 */
public abstract class GifDrawable extends Drawable {
}
