/*
 * Custom view that paints a background drawable with an icon on top of it, at fixed offsets. Both
 * drawables are loaded from resources in the constructor, and setIcon replaces the icon and
 * requests a redraw.
 */
package com.normetix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import net.pellevan.R;

public class CustomedHeadShow extends View {

	private Drawable icon;
	private Drawable topface_back;

	private Rect rect = new Rect();
	private Paint paint = new Paint();

	private float density;

	public CustomedHeadShow(Context context) {
		this(context, null);
	}

	public CustomedHeadShow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.icon = context.getResources().getDrawable(R.drawable.icon);
		topface_back = context.getResources().getDrawable(
				R.drawable.topface_back);
		density = getContext().getResources().getDisplayMetrics().density;
		rect.set(5, 5, 42, 42);
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int saveCount = canvas.save();
		// The background keeps its intrinsic size, shifted 5 px right and 2 px down.
		topface_back.setBounds(5, 2, topface_back.getIntrinsicWidth() + 5, 2
				+ topface_back.getIntrinsicHeight());
		topface_back.draw(canvas);
		// Left and top stay raw pixels while right and bottom are scaled by density and rounded:
		// at density 2.0 the icon spans 8 to 72 across and 5 to 66 down.
		icon.setBounds(8, 5, (int) ((36 * density + 0.5f)),
				(int) ((33 * density + 0.5f)));
		icon.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
