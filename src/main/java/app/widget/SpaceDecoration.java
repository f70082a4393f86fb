/*
 * Computes per-item offsets for a RecyclerView with a linear layout, putting them on the vertical
 * or horizontal axis according to the orientation given.
 */
package app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space between the items of a list, and space before the first and after the last.
 */
public class SpaceDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int space;
    private final int edgeSpace;

    public SpaceDecoration(Context context, int orientation, int space, int edgeSpace) {
        this.orientation = orientation;
        this.space = space;
        this.edgeSpace = edgeSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Example with 3 items, space 8 and edgeSpace 16: item 0 gets 16 before and 0 after, item
        // 1 gets 8 before, item 2 gets 8 before and 16 after; a single item gets 16 on both sides.
        int start = position == 0 ? edgeSpace : space;
        int end = position == state.getItemCount() - 1 ? edgeSpace : 0;
        // Any orientation other than VERTICAL is laid out as horizontal.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, start, 0, end);
        } else {
            outRect.set(start, 0, end, 0);
        }
    }
}
