package com.normetix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A CompoundButton that takes the platform checkbox style unless the layout or caller supplies
 * another, so it draws as a checkbox by default.
 */
public class MyCheckBox extends CompoundButton //checkboxStyle
{
    private Drawable drawable;
    
    public MyCheckBox(final Context paramContext, final AttributeSet attributeSet, final int paramInt)
    {
        super(paramContext, attributeSet, paramInt);
    }
    
    public MyCheckBox(final Context paramContext)
    {
        this(paramContext, null);
    }
    
    public MyCheckBox(final Context paramContext, final AttributeSet paramAttributeSet)
    {
        // Inflation goes through here with android.R.attr.checkboxStyle as the default style
        // attribute. The one-argument constructor also ends up here, with null attributes.
        this(paramContext, paramAttributeSet, android.R.attr.checkboxStyle);
    }
    
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (drawable != null)
        {
            final int[] arrayOfInt = getDrawableState();
            drawable.setState(arrayOfInt);
            invalidate();
        }
    }
    
    @Override
    protected int getBottomPaddingOffset()
    {
        // Returns 0, so no bottom padding offset is added to this view's bounds.
        return 0;
    }
    
    @Override
    protected void onDraw(final Canvas paramCanvas)
    {
        super.onDraw(paramCanvas);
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
    protected boolean verifyDrawable(final Drawable paramDrawable)
    {
        return (super.verifyDrawable(paramDrawable)) || (drawable == paramDrawable);
    }
}
