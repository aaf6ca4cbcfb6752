/*
 * A RecyclerView that, each time it is detached from its window, swaps its adapter for null and
 * removes and recycles its item views; the three constructors only pass their arguments on to
 * RecyclerView.
 */
package com.dralerio.dangdutpanturaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        // The parent's detach handling runs first, and only then is the adapter taken away.
        super.onDetachedFromWindow();

        //Drop the adapter once the view is detached from its window.
        swapAdapter(null, true);
    }
}
