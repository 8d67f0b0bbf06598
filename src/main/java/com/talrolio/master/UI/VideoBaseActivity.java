/*
 * Base class for FragmentActivity screens. onCreate calls setWindowView, initViews and initEvents
 * in that order, and subclasses supply all three along with onClick. It adds two helpers: one
 * shows a short toast, the other starts an activity by class from a given activity.
 */
package com.talrolio.master.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

public abstract class VideoBaseActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initViews, so a layout set here is already in place when initViews looks up
        // views.
        setWindowView();
        initViews();
        initEvents();
    }
    protected abstract void initViews();

    protected abstract void initEvents();

    protected abstract void setWindowView();

    protected void showToastMsg(String msg) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    protected void startActivity(Activity mActivity, Class clazz){
        Intent intent = new Intent(mActivity,clazz);
        mActivity.startActivity(intent);
    }


}
