/*
 * Abstract fragment that makes subclasses supply three setup hooks for views, listeners and
 * values.
 */
package com.talrolio.master.Fragment;

import android.support.v4.app.Fragment;

/*
 * Fragment Base Class
 * */
abstract class BaseFragment extends Fragment {

    abstract void initUI();

    abstract void initEvent();

    abstract void initValue();
}
