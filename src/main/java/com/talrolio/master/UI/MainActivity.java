/*
 * Tab switches run from the RadioGroup's checked-change listener into showTab, which finds the tab
 * from the checked button's position among the group's children. In one transaction, showTab hides
 * every fragment the manager holds, then shows the one tagged for that index or adds a new one.
 * initValue picks the first tab by checking a button, and this shows a fragment only because
 * initEvent has already attached the listener.
 */
package com.talrolio.master.UI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.talrolio.master.Fragment.ImageFragment;
import com.talrolio.master.Fragment.MyFragment;
import com.talrolio.master.Fragment.TranslateFragment;
import com.talrolio.master.Fragment.WordsFragment;
import com.talrolio.master.R;
import com.talrolio.master.Util.UpdateUtils;

/**
 * The launcher: four tabs switched from the bottom bar. Each tab's fragment is made the first time
 * it is shown, and found again by its tag. After sign-up or login the "UserData" extra opens 我的.
 */
public class MainActivity extends BaseActivity {

    private RadioGroup tabGroup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUI();
        initEvent();
        initValue();
    }

    @Override
    void initUI() {
        tabGroup = findViewById(R.id.tab_group);
    }

    @Override
    void initEvent() {
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The index is the child's place in the group, so the order of children in the
                // layout decides which fragment each button opens.
                showTab(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
    }

    @Override
    void initValue() {
        // check fires the listener set in initEvent, which shows the first fragment before the
        // update check starts.
        tabGroup.check(getIntent().hasExtra("UserData") ? R.id.tab_my : R.id.tab_words);
        new UpdateUtils(this).update();
    }

    private void showTab(int index) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            transaction.hide(fragment);
        }
        Fragment fragment = manager.findFragmentByTag("tab" + index);
        if (fragment == null) {
            // Indexes 0 to 2 map to words, image and translate; any other index gets MyFragment.
            fragment = index == 0 ? new WordsFragment() : index == 1 ? new ImageFragment()
                    : index == 2 ? new TranslateFragment() : new MyFragment();
            transaction.add(R.id.main_container, fragment, "tab" + index);
        } else {
            transaction.show(fragment);
        }
        // commitNow applies the change at once, so findFragmentByTag on the next switch already
        // sees the fragment just added.
        transaction.commitNow();
    }
}
