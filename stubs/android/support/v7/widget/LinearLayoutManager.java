package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support LinearLayoutManager: finds and scrolls to items of a vertical list. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The first item shown whole, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.content.getChildCount(); i++) {
            View child = recyclerView.content.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom && child.getHeight() > 0) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scrolls so that the item at position is at the top, once the list is laid out. */
    public void scrollToPosition(final int position) {
        final RecyclerView view = recyclerView;
        if (view == null || position < 0 || position >= view.content.getChildCount()) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                view.scrollTo(0, view.content.getChildAt(position).getTop());
            }
        });
    }
}
