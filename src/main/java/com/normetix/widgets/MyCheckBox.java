/*
 * A CompoundButton that takes the platform checkbox style by default and keeps one extra drawable
 * in step with the button's state. drawableStateChanged copies the current drawable state into
 * that drawable and redraws, while verifyDrawable accepts it so the drawable's own redraw requests
 * reach this view.
 */
package com.normetix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class MyCheckBox extends CompoundButton //checkboxStyle
{
    private Drawable drawable;
    
    public MyCheckBox(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public MyCheckBox(final Context context)
    {
        // Chains through the two-argument constructor so views built in code also get the checkbox
        // style.
        this(context, null);
    }
    
    public MyCheckBox(final Context context, final AttributeSet attrs)
    {
        // Using checkboxStyle as the default style attribute gives standard checkbox looks unless
        // attrs override them.
        this(context, attrs, android.R.attr.checkboxStyle);
    }
    
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Skipped when no drawable is held.
        if (drawable != null)
        {
            final int[] state = getDrawableState();
            drawable.setState(state);
            invalidate();
        }
    }
    
    @Override
    protected int getBottomPaddingOffset()
    {
        return 0;
    }
    
    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
    }
    
    /**
     * @see android.widget.CompoundButton#setButtonDrawable(android.graphics.drawable.Drawable)
     */
    @Override
    public void setButtonDrawable(final Drawable buttonDrawable)
    {
        super.setButtonDrawable(buttonDrawable);
    }
    
    /**
     * @see android.view.View#verifyDrawable(android.graphics.drawable.Drawable)
     */
    @Override
    protected boolean verifyDrawable(final Drawable who)
    {
        // Matching drawable here means invalidation requests from it redraw this view instead of
        // being ignored.
        return (super.verifyDrawable(who)) || (drawable == who);
    }
}
