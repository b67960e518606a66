package com.sysato.me.ui.base;

import android.support.v4.app.Fragment;

/**
 * 界面中 Fragment 的基类。
 */
public class BaseFragment extends Fragment {
}
