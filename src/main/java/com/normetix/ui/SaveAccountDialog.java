/*
 * Shows a popup list of saved accounts, one row per profile with its scaled avatar and display
 * name, placed at a position and width the caller gives. onCreate builds the inner layout and pins
 * the window's top-left corner at xPos and yPos. onStart clears and refills the rows each time the
 * dialog is shown. The two vectors are read by the same index, so avatarVector must hold a
 * BitmapDrawable for each entry of userVector. Tapping a row dismisses the dialog and hands the
 * chosen SipProfile to the caller's handler in a message with what 13.
 */
package com.normetix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.normetix.utils.Log;
import com.normetix.widgets.PelleVanDialog;

import java.util.Vector;

import net.pellevan.R;
import net.pellevan.UICore;

public class SaveAccountDialog extends AlertDialog {
	
	private static final String THIS_FILE = "SaveAccountDialog";
	
	private Vector userVector;
	private Vector avatarVector;
	private PelleVanDialog dialog;
	private SaveAccountLayout saveAccountLayout;
	private int selectedIndex;
	private Context context;
	private int xPos;
	private int yPos;
	private int width;
	private Handler handler;
	private float density;
	
	public SaveAccountDialog(Context context, Vector aUserVector, 
			Vector aAvatarVector, int xpos, int ypos, int dialogWidth, Handler handler) {
		super(context);
		
		userVector = aUserVector;
		avatarVector = aAvatarVector;
		this.context = context;
		xPos = xpos;
		yPos = ypos;
		width = dialogWidth;
		this.handler = handler;
		density = context.getResources().getDisplayMetrics().density;
	}

	// Checks whether the event lies within the bounds of the decor view
	private boolean isInView(MotionEvent event)
    {
        // Coordinates are truncated to int, and both edges count as inside: with a width of 300,
        // an x of 300.0 still returns true.
        int x = (int)event.getX();
        int y = (int)event.getY();
        View decorView = getWindow().getDecorView();
        decorView.invalidate();
        if ((x >= 0) && (y >= 0))
        {
            int right = decorView.getWidth();
            if (x <= right)
            {
                int bottom = decorView.getHeight();
                if (y <= bottom)
                  return true;
            }
        }
        return false;
    }

	/**
	 * Vertical container with one clickable row per account; it reads the same Vector objects the
	 * dialog was given, so rows reflect their contents at the time fillList runs.
	 */
	private class SaveAccountLayout extends LinearLayout implements Handler.Callback, View.OnClickListener
	{
	  
		private Vector userVector;
		private Vector avatarVector;
		private SaveAccountDialog saveAccountDialog;
		private int selectedIndex;
		private Context context;
		private Handler handler;
		private int offset;
		private int rowHeight;
		private int avatarSize;
		private PelleVanDialog firstDialog;
		private PelleVanDialog secondDialog;
		private PelleVanDialog thirdDialog;
		private PelleVanDialog fourthDialog;

		public SaveAccountLayout(SaveAccountDialog aSaveAccountDialog, Context aContext)
	    {
	      super(aContext);
	      
	      saveAccountDialog = aSaveAccountDialog;
	      userVector = saveAccountDialog.userVector;
	      avatarVector = saveAccountDialog.avatarVector;
	      selectedIndex = -1;
	      offset = 0;
	      firstDialog = null;
	      secondDialog = null;
	      thirdDialog = null;
	      fourthDialog = null;
	      handler = new Handler(this);
	      context = aContext;
	      setOrientation(LinearLayout.VERTICAL);
	      setFocusable(true);
	      
	      float density = aContext.getResources().getDisplayMetrics().density;
	      // Converts dp to pixels with rounding: at density 1.5, 44 * 1.5 + 0.5 = 66.5 gives 66 px
	      // for rowHeight, and 64 dp gives 96 px for avatarSize.
	      rowHeight = (int) (44.0F * density + 0.5F);
	      avatarSize = (int) (64.0F * density + 0.5F);      
	    }

	    /**
	     * Appends one row per entry of userVector and adds nothing when it is null or empty; the
	     * caller clears old rows first.
	     */
	    private void fillList()
	    {
	    	Log.d(THIS_FILE, "Height:" + rowHeight);
	    	if(userVector != null && userVector.size() > 0)
	    	{
	    		
	    		Log.d(THIS_FILE, "Set Text");
	    		for(int i = 0; i < userVector.size(); i++)
	    		{
	    			LinearLayout contentLayout = new LinearLayout(context);
	    			android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
	    					android.view.ViewGroup.LayoutParams.FILL_PARENT, rowHeight);
	    			contentLayout.setLayoutParams(layoutParams);
	    			contentLayout.setGravity(Gravity.CENTER_VERTICAL);
	    			contentLayout.setFocusable(true);
	    			contentLayout.setBackgroundResource(R.drawable.more_account_select_bg);
	    			// The row id equals its index, so the ids run from 0 to size - 1.
	    			contentLayout.setId(i);
	    			LayoutOnClickListener layoutOnClickListener = 
	    					new LayoutOnClickListener(this, (SipProfile)userVector.get(i));
	    			contentLayout.setOnClickListener(layoutOnClickListener);		
	    			
	    			ImageView imageView = new ImageView(context);
	    			imageView.setPadding(0, 5, 0, 5);
	    			
	    			// Throws if avatarVector is shorter than userVector or if an element is not a
	    			// BitmapDrawable.
	    			Bitmap avatarBitmap = ((BitmapDrawable)avatarVector.elementAt(i)).getBitmap();
	    			float density = getResources().getDisplayMetrics().density;
	    			// The avatar is scaled to a 40 dp square without filtering, which ignores its
	    			// aspect ratio; at density 2.0 that is 40 * 2 + 0.5 = 80.5, so 80 px.
	    			int avatarSizePx = (int) (40.0F * density + 0.5F);	    			
	    			imageView.setImageBitmap(Bitmap.createScaledBitmap(avatarBitmap, avatarSizePx, avatarSizePx, false));
	    			
	    			contentLayout.addView(imageView);
	    			
	    			TextView textView = new TextView(context);
	    			textView.setTextColor(Color.BLACK);
	    			textView.setTextSize(16.0f);
	    			textView.setText(((SipProfile)userVector.get(i)).display_name);
	    			contentLayout.addView(textView);
	    			
	    			addView(contentLayout);
	    		}
	    	}
	    }
	    
	    /**
	     * Returning false lets the Handler fall back to its own handleMessage.
	     */
	    public boolean handleMessage(Message msg)
	    {
	      return false;
	    }

	    public void onClick(View v)
	    {
		}
	    
	    private class LayoutOnClickListener implements View.OnClickListener
	    {
	      SaveAccountLayout layout;
	      SipProfile account;
	      
	      public LayoutOnClickListener(SaveAccountLayout layout, SipProfile account)
	      {
	        this.layout = layout;
	        this.account = account;
	      }

	      public void onClick(View v)
	      {
	    	  // The current view is set and the dialog dismissed before the message goes out.
	    	  // dispatchMessage runs the caller's handler at once on this thread rather than
	    	  // queuing the message, so that code finishes before onClick returns.
	    	  UICore.setCurrentView(layout);
	          SaveAccountLayout.this.saveAccountDialog.dismiss();
	          Message message = Message.obtain(SaveAccountDialog.this.handler, 13);
	          Log.d(THIS_FILE, "LayoutOnclick message"+account.display_name);
	          message.obj = account;
	          SaveAccountDialog.this.handler.dispatchMessage(message);
	      }
	    }
	}
	
	/**
	 * Dialog.onTouchEvent only sees touches that no view in the window consumed. A press down
	 * inside the decor bounds cancels the dialog here, and the base call still applies the
	 * cancel-on-outside setting from onCreate.
	 */
	public boolean onTouchEvent(MotionEvent event)
    {
      if (event.getAction() == MotionEvent.ACTION_DOWN && isInView(event))
      {
    	  cancel();
      }
      return super.onTouchEvent(event);
    }
	
	protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      
      // The context field must already be set, which the constructor does.
      saveAccountLayout = new SaveAccountLayout(this, context);
      
      Window window = getWindow();
      window.setContentView(saveAccountLayout);
      // This fill-parent size is replaced by the attributes set below, which use the caller's
      // width and a wrap-content height.
      window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, 
    		  ViewGroup.LayoutParams.FILL_PARENT);
      
      // With LEFT | TOP gravity, x and y are offsets from the top-left of the screen: xPos 20 and
      // yPos 100 put the dialog's left edge at 20 px and its top edge at 100 px.
      WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, 
    		  xPos, yPos, WindowManager.LayoutParams.TYPE_APPLICATION,
    		  0, PixelFormat.OPAQUE);
      layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
      window.setAttributes(layoutParams);
      window.setBackgroundDrawableResource(R.drawable.more_account_dialog_bg);
      setCanceledOnTouchOutside(true);
    }
	
    /**
     * Returns true when the event's truncated coordinates fall within 0..width and 0..height of
     * the decor view, edges included.
     */
    private boolean isInsideDecorView(MotionEvent event)
    {
      int x = (int)event.getX();
      int y = (int)event.getY();
      View decorView = getWindow().getDecorView();
      decorView.invalidate();
      if ((x >= 0) && (y >= 0))
      {
        int right = decorView.getWidth();
        if (x <= right)
        {
          int bottom = decorView.getHeight();
          if (y <= bottom)
            return true;
        }
      }
      return false;
    }
	

	/**
	 * Runs on every show, after onCreate has created the layout. Removing the old rows first keeps
	 * repeated shows from stacking duplicate rows and picks up any changes made to the vectors in
	 * between.
	 */
	protected void onStart()
	{
	    super.onStart();
	    saveAccountLayout.removeAllViews();
	    saveAccountLayout.fillList();
	}
}
