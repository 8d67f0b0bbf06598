/*
 * Inflates a row layout once and lets later binds reuse it. get either builds a holder, which
 * stores itself in the new view's tag, or pulls the holder back out of a recycled view's tag.
 * setTextView looks up each child id once and then serves it from the SparseArray.
 */
package com.talrolio.master.Constant;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One list row, kept in the row view's tag so a recycled row keeps its looked-up views.
 */
public class ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        // A recycled view is assumed to have been made here, with its holder in the tag; layoutId
        // is ignored on this path, so one adapter should use one layout.
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    public ViewHolder setTextView(int viewId, String text) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        ((TextView) view).setText(text);
        // Returning the holder lets calls chain, as in holder.setTextView(a, x).setTextView(b, y).
        return this;
    }
}
