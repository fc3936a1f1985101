/*
 * A RecyclerView that replaces its adapter with none once it is removed from the window; the three
 * constructors only forward to the matching RecyclerView constructors.
 */
package com.mivorio.dev676590.app682354;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// RecyclerView that swaps out its adapter when detached from the window.
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true makes swapAdapter remove and recycle the current child views while the
        // adapter becomes null.
        swapAdapter(null, true);
    }
}
