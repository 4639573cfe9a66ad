package com.normetix.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.pellevan.R;

public class PelleVanDialog extends Dialog implements View.OnClickListener
{ 
	/**
	 * Message code the handler uses to focus the text field and show the soft keyboard.
	 */
	private static final int TEXTCHANGE = 10;
	/**
	 picture resource file 
	 alert往往出现在有一些警告， default is a prompt
	 */
	public class IconEnum
	{
		/**
		 默认  
		*/
		public static final int DEFAULTICON = 0;
		/**
		 错误  
		*/
		public static final int ERRORICON = 1;
		/**
		 alert  
		 */
		public static final int ALERTICON = 2;
	}
	
	private View.OnClickListener okClickListener;	
	private View.OnClickListener cancelClickListener;
	
	private boolean flag=true;
	private Button okButton;
	private Button cancelButton;
	private ViewGroup viewGroup = null;
	/**
	 * Built during field initialization, so every constructor must run on a thread with a Looper,
	 * normally the UI thread.
	 */
	private DialogHandler dialogHandler = new DialogHandler(this);
	private EditText editText;
	private InputMethodManager methodManager;
	private int textId = -1;
	
	
	
	/**
	 * Dialog frame whose content is inflated from a layout resource
	 * @param context
	 * @param layoutResID
	 */
	public PelleVanDialog(Context context, int layoutResID)
	{
		// Inflated with a null parent, so the resource's root layout params are dropped and
		// FILL_PARENT from the frame constructor applies.
		this(context, LayoutInflater.from(context).inflate(layoutResID, null));
		flag = true;
	}

	/**
	 * Dialog with an EditText whose id is given by aTextId
	 * @param context
	 * @param layoutResID
	 * @param aTextId
	 */
	public PelleVanDialog(Context context, int layoutResID, int aTextId)
	{
		// Looked up only after the content is attached. With -1, editText and methodManager stay
		// null, so the keyboard message must not be sent.
		this(context, layoutResID);
		textId = aTextId;
		if(textId != -1){
			editText = (EditText)findViewById(aTextId);
			methodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		flag = true;
	}
	
	/**
	 * Simple message dialog with an OK button and an optional cancel button
	 * @param context
	 * @param aTitle title resource
	 * @param aIcon one of IconEnum
	 * @param aMsg message text
	 * @param aOkBtnText text of the OK button
	 * @param aCancelBtnText text of the cancel button, null to keep it hidden
	 */
	public PelleVanDialog(Context context, int aTitle, int aIcon, String aMsg, String aOkBtnText, String aCancelBtnText)
	{
		this(context, R.layout.qq_dialog_simple_content);
		((TextView)findViewById(R.id.qq_dialog_msg_id)).setText(aMsg);
		
		okButton = (Button)findViewById(R.id.qq_dialog_ok_btn_id);
		okButton.setOnClickListener(this);
		okButton.setText(aOkBtnText);
		
		cancelButton = (Button)findViewById(R.id.qq_dialog_cancel_btn_id);
		// The cancel button is shown only when text is given; otherwise it keeps the layout's own
		// visibility and has no listener.
		if (aCancelBtnText != null){
			cancelButton.setText(aCancelBtnText);
			cancelButton.setOnClickListener(this);
			cancelButton.setVisibility(View.VISIBLE);
		}
		
		setTitle(aTitle);
		setIcon(aIcon);
		flag = true;
	}

	public PelleVanDialog(Context context, int resId, int menuTitle, int icon, String msg, String okBtnText, String cancelBtnText)
	{
		// resId must contain the message, OK and cancel ids of the simple layout, or the lookups
		// return null and the calls below throw.
		this(context, resId);
		((TextView)findViewById(R.id.qq_dialog_msg_id)).setText(msg);
		
		okButton = (Button)findViewById(R.id.qq_dialog_ok_btn_id);
		okButton.setOnClickListener(this);
		okButton.setText(okBtnText);
		
		cancelButton = (Button)findViewById(R.id.qq_dialog_cancel_btn_id);
		if (cancelBtnText != null){
			cancelButton.setText(cancelBtnText);
			cancelButton.setOnClickListener(this);
			cancelButton.setVisibility(View.VISIBLE);
		}
		
		setTitle(menuTitle);
		setIcon(icon);
		flag = true;
	}
	
	
	/**
	 * 全功能面板构造构造方法
	 */
	public PelleVanDialog(Context context, View contentView){
		// Every other constructor chains here. The frame layout replaces the window content and
		// the platform title bar is hidden. Width is 280dp, or the screen width minus 32dp on
		// screens narrower than that. At density 1.5 that is 420px; a 320px screen gets 320 - 48 =
		// 272px.
		super(context, R.style.MyDialogStyle);
		flag = true;
		LayoutInflater inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewGroup = (ViewGroup) inflater.inflate(R.layout.qq_dialog_frame, null);
		getWindow().setContentView(viewGroup);
		
		//去掉原有的顶部title 
		getWindow().findViewById(android.R.id.title).setVisibility(View.GONE);

		float scale = getContext().getResources().getDisplayMetrics().density;
		int dialogMinWidth = (int) (280f * scale + 0.5f);
		int offset = (int) (32f * scale + 0.5f);
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int windowwidth = wm.getDefaultDisplay().getWidth();
		int dialogwidth ;
		if (windowwidth < dialogMinWidth)
			dialogwidth = windowwidth - offset;
		else
			dialogwidth = dialogMinWidth;
			
		getWindow().setLayout(dialogwidth, ViewGroup.LayoutParams.WRAP_CONTENT); 
		
		// The caller's view fills qq_dialog_bottom_viewgroup inside the frame, so that id must
		// exist in qq_dialog_frame.
		ViewGroup contentViewgroup = (ViewGroup) viewGroup.findViewById(R.id.qq_dialog_bottom_viewgroup);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		contentViewgroup.addView(contentView, lp);
		flag = true;
	}
	
	/**
	 * Writes into the frame's own title view and does nothing if the frame has none.
	 * Dialog.setTitle(int) resolves the resource and lands here.
	 */
	public void setTitle(CharSequence s)
	{
		TextView textview = (TextView) viewGroup.findViewById(R.id.qq_dialog_frame_title);
		if (textview != null)
			textview.setText(s);
		
	}
	
	/**
	 * message warning or default
	 * @param resource
	 */
	public void setIcon(int resource)
	{
		// Maps IconEnum values to frame icons. Does nothing when the layout has no icon view.
		ImageView imageview = (ImageView) this.findViewById(R.id.qq_dialog_frame_icon);
		if (imageview != null)
		{
			if (resource == IconEnum.DEFAULTICON)
				imageview.setImageResource(R.drawable.qq_dialog_default_icon);
			else if (resource  == IconEnum.ERRORICON)
				imageview.setImageResource(R.drawable.qq_dialog_err_icon);
			else if (resource  == IconEnum.ALERTICON)
				imageview.setImageResource(R.drawable.qq_dialog_alert_icon);
			else{
				cancelButton.setVisibility(View.GONE);
			}
		}	
	}

	/**
	 * Cancel dismisses, then goes to cancelClickListener if one is set. Any other view using this
	 * listener goes to okClickListener. If none is set, OK neither acts nor closes the dialog.
	 */
	public void onClick(View v)
	{
		if (v == cancelButton)
		{
			dismiss();
			if (cancelClickListener != null)
				cancelClickListener.onClick(v);
		} 
		else
		{
			if (okClickListener != null)
				okClickListener.onClick(v);
		}
	}
	
	public void setOkClickListener(View.OnClickListener aListener) 
	{
		okClickListener = aListener;
	}

	public void setCancelClickListener(View.OnClickListener aListener) 
	{
		cancelClickListener = aListener;
	}
	
	/**
	 * On TEXTCHANGE, focuses the EditText with textId and opens the soft keyboard. This needs the
	 * constructor that takes a text id.
	 */
	private class DialogHandler extends Handler{
		
		PelleVanDialog dialog;
		public DialogHandler(PelleVanDialog aDialog){
			dialog = aDialog;
		}
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case TEXTCHANGE:
				EditText editText = (EditText)dialog.findViewById(textId);
				editText.requestFocus();
				methodManager.showSoftInput(editText, 0);
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	}
}
