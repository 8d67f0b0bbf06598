/*
 * Builds a stepper in code: a minus button, a centred count and a plus button laid out in a row.
 * Each button click goes through changeNum with -1 or +1. changeNum updates the stored count and
 * its text together and then tells the optional listener, so getNum and the display agree after
 * every click.
 */
package com.talrolio.master.Control;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "−", the number, "+". The number never goes below 1.
 */
public class AddAndSubView extends LinearLayout {

    private int num;
    private TextView numTv;
    private OnNumChangeListener onNumChangeListener;

    public AddAndSubView(Context context, int num) {
        super(context);
        this.num = num;
        setGravity(Gravity.CENTER_VERTICAL);
        Button subBt = new Button(context);
        subBt.setText("−");
        numTv = new TextView(context);
        numTv.setGravity(Gravity.CENTER);
        numTv.setMinWidth(120);
        numTv.setText(String.valueOf(num));
        Button addBt = new Button(context);
        addBt.setText("+");
        addView(subBt);
        addView(numTv);
        addView(addBt);
        subBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeNum(-1);
            }
        });
        addBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeNum(1);
            }
        });
    }

    private void changeNum(int step) {
        // A step that would take the count under 1 is dropped whole. At 1, "−" tries 0, so nothing
        // changes and the listener is not called. The starting value passed to the constructor is
        // not checked.
        if (num + step < 1) {
            return;
        }
        num += step;
        numTv.setText(String.valueOf(num));
        // The listener is optional and hears only about changes that happened; it gets this view
        // and the new count.
        if (onNumChangeListener != null) {
            onNumChangeListener.onNumChange(this, num);
        }
    }

    public int getNum() {
        return num;
    }

    public void setOnNumChangeListener(OnNumChangeListener onNumChangeListener) {
        this.onNumChangeListener = onNumChangeListener;
    }

    public interface OnNumChangeListener {
        void onNumChange(View view, int num);
    }
}
