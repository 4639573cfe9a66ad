/*
 * Expandable list view that adds only a constructor taking a context.
 */
package com.normetix.widgets;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * 不用实现什么，继承ExpandableListView就足够了
 *
 */
public class IphoneTreeView extends ExpandableListView {

    public IphoneTreeView(Context context) {
        super(context);
    }

}
