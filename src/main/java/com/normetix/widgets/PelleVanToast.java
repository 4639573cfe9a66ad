package com.normetix.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import net.pellevan.R;

/**
 * 自定义Toast, 同一时间只保留一个实例
 */
public class PelleVanToast extends Toast
{
	/**
	 * The most recently created toast; at most one is kept at a time.
	 */
	private static Toast sToast;
	private Context context = null;
	private ToastWrapper wrapper;
	private int duration;
	private View view;
	private View shownView;
	final Handler handler = new Handler();

	/**
	 * Each new instance cancels the held toast and takes its place in sToast.
	 */
	private PelleVanToast(Context context)
	{
		super(context);
		if (sToast != null)
			sToast.cancel();

		sToast = this;
		// Keeps the application context rather than the caller's, so the toast does not hold an
		// Activity.
		this.context = context.getApplicationContext();
		this.wrapper = new ToastWrapper(this, this.context);
	}

	/**
	 * 带资源ID的建立方法
	 * @param context
	 * @param resId
	 * @param duration
	 * @return
	 */
	public static Toast makeToast(Context context, int resId, int duration)
	{
		// Resolves the text, then goes through makeText, so it uses makeText's layout, not
		// qq_transient_notification.
		Resources res = context.getResources();
		CharSequence s = res.getText(resId);
		return makeText(context, s, duration);
	}

	/**
	 * 带字符串的建立方法
	 * @param context
	 * @param text
	 * @param duration
	 * @return
	 */
	public static Toast makeToast(Context context, CharSequence text, int duration)
	{
		PelleVanToast toast = new PelleVanToast(context);
		// The inflated layout must contain qq_message, or setText throws.
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.qq_transient_notification, null);
		TextView textview = (TextView)view.findViewById(R.id.qq_message);
		textview.setText(text);
		toast.setView(view);
		toast.setDuration(duration);
		return toast;
	}

	/**
	 * 第四个参数为真时不新建toast, 返回当前的toast
	 * @param context
	 * @param text
	 * @param duration
	 * @param keepCurrent
	 * @return
	 */
	public static Toast makeToast(Context context, CharSequence text, int duration, boolean keepCurrent)
	{
		// The current toast is cancelled first. It is then returned as is when the context is null
		// or keepCurrent is true, and may be null if none was created yet.
		if (sToast != null)
			sToast.cancel();

		if (context == null)
			return sToast;

		if (keepCurrent)
			return sToast;

		// Otherwise a platform toast replaces the held one.
		sToast = Toast.makeText(context.getApplicationContext(), text, duration);
		return sToast;
	}

	public static PelleVanToast makePelleVanToast(Context context)
	{
		PelleVanToast toast = new PelleVanToast(context);
		return toast;
	}
	
	/**
	 * 创建自己的Toast通知
	 * @param context
	 * @param resId
	 * @param duration
	 * @return
	 */
	public static Toast makeLayoutToast(Context context, int resId, int duration)
	{
		Resources res = context.getResources();
		CharSequence s = res.getText(resId);
		return makeLayoutToast(context, s, duration);
	}

	/**
	 * 创建自己的Toast通知
	 * @param context
	 * @param text
	 * @param duration
	 * @return
	 */
	public static Toast makeLayoutToast(Context context, CharSequence text, int duration)
	{
		PelleVanToast toast = new PelleVanToast(context);
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pellevan_layout_toast, null);
		TextView textview = (TextView)view.findViewById(R.id.qq_message);
		textview.setText(text);
		toast.setView(view);
		toast.setDuration(duration);
		return toast;
	}

	public static Toast makeText(Context context, CharSequence s, int duration)
	{
		PelleVanToast toast = new PelleVanToast(context);
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pellevan_toast, null);
		// The inflated layout must contain android.R.id.message.
		TextView textview = (TextView)view.findViewById(android.R.id.message);
		textview.setText(s);

		// Sets the fields directly; getView and getDuration read them back.
		toast.view = view;
		toast.duration = duration;
		return toast;
	}

	public boolean isViewShown()
	{
		return (shownView != null && shownView.isShown());
	}

	@Override
	public void cancel()
	{
		handler.removeCallbacks(wrapper.showRunnable);
		handler.removeCallbacks(wrapper.hideRunnable);
		handler.post(wrapper.hideRunnable);
	}

	@Override
	public int getDuration()
	{
		return duration;
	}

	@Override
	public View getView()
	{
		return this.view;
	}

	@Override
	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	@Override
	public void setText(CharSequence cs)
	{
		// makeToast and makeLayoutToast show qq_message, makeText android's message
		TextView textview = (TextView)view.findViewById(R.id.qq_message);
		if (textview == null)
			textview = (TextView)view.findViewById(android.R.id.message);
		textview.setText(cs);
	}

	@Override
	public void setView(View view)
	{
		this.view = view;
	}

	/**
	 * Adds the view to the window manager now and takes it off after the toast's duration.
	 */
	@Override
	public void show()
	{
		handler.post(wrapper.showRunnable);
		handler.postDelayed(wrapper.hideRunnable, duration == Toast.LENGTH_LONG ? 3500 : 2000);
	}

	private class HideRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if (shownView != null && shownView.getParent() != null)
				wrapper.wm.removeView(shownView);
			shownView = null;
		}
	}

	private class ShowRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if (view != null && view.getParent() == null)
			{
				wrapper.wm.addView(view, wrapper.layoutParams);
				shownView = view;
			}
		}
	}


	private class ToastWrapper
	{
		Runnable showRunnable = new ShowRunnable();
		Runnable hideRunnable = new HideRunnable();
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		WindowManager wm;

		ToastWrapper(Toast toast, Context context)
		{
			// The window fills both directions, takes no touch or focus, keeps the screen on and
			// uses the platform toast animation.
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			layoutParams.windowAnimations = android.R.style.Animation_Toast;
			layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		}
	}
}
