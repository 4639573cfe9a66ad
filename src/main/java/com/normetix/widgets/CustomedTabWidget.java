/*
 * Lays out tab items as children and draws a highlight bitmap at newRect, sliding it toward a
 * newly chosen tab. Clicks reach switchView, which records the index and tells the callback when
 * it changed. It then either places the highlight at once or sends repeated handler messages that
 * step newRect toward currentRect. Each layout pass reattaches the click listeners and reselects
 * currentIndex.
 */
package com.normetix.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.normetix.utils.Log;

import net.pellevan.R;

public class CustomedTabWidget extends LinearLayout {
	private static String THIS_FILE = "CustomedTabWidget";
	private Rect currentRect = new Rect();
	private Rect newRect = new Rect();
	private float moveProportion;
	private View view;
	/**
	 * The index selected on the first layout pass, so the second child starts highlighted.
	 */
	private int currentIndex = 1;

	private BitmapDrawable image = new BitmapDrawable(BitmapFactory
			.decodeResource(getResources(), R.drawable.topbar_select));
	View.OnClickListener clickListener = new TabItemClickListener();
	private Handler handler = new TabItemHandler(this);

	/**
	 * An index with no child yields null from getChildAt, which switchView ignores.
	 */
	public void setCurrentIndex(int index) {
		switchView(getChildAt(index), view);
	}

	public interface ISwitchTabItemCB {
		public void setTabItemVisible(int index);
	}

	public CustomedTabWidget(Context context) {
		this(context, null);
	}

	public CustomedTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		image.setBounds(newRect);
		image.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.setOnClickListener(clickListener);
		}
		// Runs on every layout; on the first pass newRect is still empty, so the highlight is
		// placed without animation.
		setCurrentIndex(currentIndex);
	}

	public void switchView(View view, View lastView) {
		if (view != null) {
			int index = this.indexOfChild(view);
			if (tabItemCB != null) {
				// The callback fires only when the index differs, so reselecting the current tab
				// or a relayout stays silent.
				if (index != currentIndex) {
					tabItemCB.setTabItemVisible(index);
				}
			}
			currentIndex = index;
			view.getHitRect(currentRect);

			currentRect.intersect(0, 0, 0, 2);
			if (newRect.isEmpty()) {
				newRect.set(currentRect.left, currentRect.top,
						currentRect.right, currentRect.bottom);
				view.setSelected(true);
			} else {
				if (currentRect.left != newRect.left
						&& currentRect.right != newRect.right) {
					// The step is one tenth of the gap, using integer division: a move from left 0
					// to 105 gives a step of 10.
					moveProportion = (currentRect.left - newRect.left) / 10;
					handler.sendEmptyMessage(0);
				}
			}

			if (this.view != null && this.view != view) {
				this.view.setSelected(false);
			}
			this.view = view;
		}
	}

	private class TabItemClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(THIS_FILE, "Item Click");
			CustomedTabWidget.this.switchView(view,
					CustomedTabWidget.this.view);

		}
	}

	private class TabItemHandler extends Handler {

		private CustomedTabWidget widget;

		public TabItemHandler(CustomedTabWidget widget) {
			this.widget = widget;
		}

		@Override
		public void handleMessage(Message msg) {
			widget.invalidate();
			synchronized (handler) {
				// Compound assignment truncates the float step to int. For a gap of 100 and a step
				// of 10, the ratio falls from 9 to 0 by the tenth step, which snaps to the target
				// and selects the view.
				newRect.left += moveProportion;
				newRect.right += moveProportion;
				if ((currentRect.left - newRect.left) / moveProportion >= 1) {
					handler.sendEmptyMessage(0);
				} else {
					newRect.set(currentRect.left, currentRect.top,
							currentRect.right, currentRect.bottom);
					view.setSelected(true);
				}
			}
		}
	}

	ISwitchTabItemCB tabItemCB;

	public void setTabItemCB(ISwitchTabItemCB tabItemCB) {
		// Drops any pending animation step, leaving newRect where the last step put it.
		handler.removeMessages(0);
		this.tabItemCB = tabItemCB;
	}
}
