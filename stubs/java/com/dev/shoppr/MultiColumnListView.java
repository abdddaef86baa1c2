// Stand-in for the vendored MultiColumnListView (staggered list library), for running the app
// under Robolectric: one column, with the ListView's header, footer, click and scroll behaviour.
package com.dev.shoppr;

import android.content.Context;
import android.util.AttributeSet;

import com.dev.shoppr.internal.PLA_AbsListView;

public class MultiColumnListView extends PLA_AbsListView {

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
