package com.sysato.me.ui.base;

/**
 * 带 Fragment 的界面（首页）的基类，行为与 WZActivity 相同。
 */
public class WZFragmentActivity extends WZActivity {
}
