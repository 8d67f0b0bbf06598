/*
 * Inflates item_empty_image with no parent, writes the message into empty_tv and returns the view
 * for callers to attach.
 */
package com.talrolio.master.Util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrolio.master.R;

public class ViewUtil {

    public static View getEmptyView(String message, Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_empty_image, null, false);
        ((TextView) view.findViewById(R.id.empty_tv)).setText(message);

        return view;
    }
}
