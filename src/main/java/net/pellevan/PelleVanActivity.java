/*
 * Base activity for screens built from one frame layout with top, body and bottom slots. makeView
 * fills each slot from a layout resource id or from a ready View, and hides a slot that ends up
 * empty. The back panel, cancel panel and text-title helpers give it views to put in those slots.
 * onCreate makes the activity UICore's current context and drops the title bar, and
 * onUserLeaveHint posts the app's ongoing notification through UICore. In onKeyDown, LoginActivity
 * answers the back key from shouldGoBack, any other activity passes it to the superclass, and
 * every other key returns false.
 */
package net.pellevan;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

public class PelleVanActivity extends MenuActivity {
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * onKeyDown returns this result only for a LoginActivity. The superclass back handling is then
	 * skipped, so true marks the key as handled.
	 */
	protected boolean shouldGoBack() {
		return true;
	}

	/**
	 * The default back action finishes this activity and returns to whatever is beneath it.
	 */
	public View createBackPanel() {
		View.OnClickListener onclick = new View.OnClickListener() {
			public void onClick(View v) {
				PelleVanActivity.this.finish();
			}
		};
		return createBackPanel(onclick);
	}

	/**
	 * The panel is inflated with no parent, so the caller must add it to a container, as makeView
	 * does with its bottom slot. The layout must contain back_btn_id, or the listener call fails.
	 */
	public View createBackPanel(View.OnClickListener onclick) {
		LayoutInflater xmlInflater = LayoutInflater.from(this);
		View view = xmlInflater.inflate(R.layout.qq_bottom_back, null);
		view.findViewById(R.id.back_btn_id).setOnClickListener(onclick);
		return view;
	}

	/**
	 * No default action exists here, so the caller's listener decides what cancelling does.
	 */
	public View createCancelPanel(View.OnClickListener onclick) {
		LayoutInflater xmlInflater = LayoutInflater.from(this);
		View view = xmlInflater.inflate(R.layout.qq_bottom_cancel, null);
		View cancelBtn = view.findViewById(R.id.cancel_btn_id);
		cancelBtn.setOnClickListener(onclick);
		return view;
	}

	/**
	 * For each slot, an id other than -1 wins over the View passed in. PelleVanViewActivity passes
	 * -1 with a title View and a back panel, so those Views are used, while its body comes from an
	 * inflated layout id.
	 */
	public View makeView(int top_view_id, View pTopView, int body_view_id,
			View pBodyView, int bottom_view_id, View pBottomView) {
		// Only a body View passed in gets the selector, and this runs before inflation, so a
		// ListView inflated from body_view_id keeps its default selector.
		if (pBodyView instanceof ListView) {
			((ListView) pBodyView).setSelector(getResources().getDrawable(
					R.drawable.selectitem));
		}
		LayoutInflater xmlLayout = LayoutInflater.from(this);

		View app_frame = xmlLayout.inflate(R.layout.qq_app_frame_layout, null);
		ViewGroup app_top = (ViewGroup) app_frame.findViewById(R.id.qq_top);
		ViewGroup app_body = (ViewGroup) app_frame.findViewById(R.id.qq_body);

		ViewGroup app_bottom = (ViewGroup) app_frame
				.findViewById(R.id.qq_bottoom);

		// Top and bottom span the width at their own height, while the body takes all the
		// remaining room.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		ViewGroup.LayoutParams bodylayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		View topView;
		if (top_view_id != -1) {
			topView = xmlLayout.inflate(top_view_id, null);
		} else {
			topView = pTopView;
		}

		// GONE collapses an empty top slot so the body can move up.
		if (topView == null) {
			app_top.setVisibility(View.GONE);
		} else {
			app_top.addView(topView, layoutParams);
		}

		View bottomView;
		if (bottom_view_id != -1) {
			bottomView = xmlLayout.inflate(bottom_view_id, null);
		} else {
			bottomView = pBottomView;
		}

		if (bottomView == null) {
			app_bottom.setVisibility(View.GONE);
		} else {
			app_bottom.addView(bottomView, layoutParams);
		}

		View bodyView;
		if (body_view_id != -1) {
			bodyView = xmlLayout.inflate(body_view_id, null);
		} else {
			bodyView = pBodyView;
		}

		// An empty body is INVISIBLE rather than GONE, so it still takes its space and the bottom
		// panel stays at the foot.
		if (bodyView == null) {
			app_body.setVisibility(View.INVISIBLE);
		} else {
			app_body.addView(bodyView, bodylayoutParams);
		}

		return app_frame;
	}

	/**
	 * The layout's root must itself be a TextView, since the inflated view is cast straight to
	 * one.
	 */
	public View makeSimpleTopTextTitleView(String title) {
		LayoutInflater xmlInflate = LayoutInflater.from(this);

		View view = xmlInflate
				.inflate(R.layout.simeple_top_texttitle, null);
		TextView textView = (TextView) view;

		textView.setText(title);
		return view;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this instanceof LoginActivity) {
				flag = shouldGoBack();
			} else {
				// Only the back key reaches the superclass, and a key that is not back leaves flag
				// false.
				flag = super.onKeyDown(keyCode, event);
			}
		}
		return flag;
	}

	/**
	 * Each created PelleVanActivity becomes UICore's context, so dialogs and toasts use the latest
	 * one.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		UICore.getInstance().setContext(this);
		// requestWindowFeature must run before any content is set, so subclasses call
		// super.onCreate before setContentView.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public void onUserLeaveHint() {
		// Runs when the user leaves the task, for example with Home, so the notification gives a
		// way back to this activity.
		UICore.getInstance().showNotificationIcon(this, false);
	}
	
}
