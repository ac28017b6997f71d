/*
 * Caches child-view lookups on each row view.
 */
package com.ps.journal.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps the child views that were looked up in the view's tag, so a recycled view finds them
 * without another search.
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static View get(View view, int id) {
        // The view's tag is reserved for this cache: any other tag object makes this cast fail.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            // A null result is stored too, but it reads back as absent, so a missing id is
            // searched again on every call.
            viewHolder.put(id, childView);
        }
        return childView;
    }
}
