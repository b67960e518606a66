/*
 * Composite emoticon keyboard that inflates a page view, a page indicator and a package bar, then
 * wires them so that each follows the others. Emoticon taps come from the page view: small
 * emoticons are typed into the attached EditText, the delete item sends a backspace key, and large
 * ones go to an outside listener. Page events drive the indicator, package changes highlight the
 * bar, and bar taps select a page in the page view. Nothing is loaded until setEmoticonManager
 * supplies the package list, and typing needs setEditText first.
 */
package com.sysato.me.ui.view.emoticon;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.intracircle.cnt.R;

import java.util.List;

public class EmoticonKeyboardView extends LinearLayout {

    private EmoticonPageView pageView;
    private EmoticonIndicatorView indicatorView;
    private EmoticonListBarView listBarView;
    private EmoticonManager emoticonManager;

    EditText editText;

    EmoticonClickListener largeEmoticonClickListener;

    public EmoticonKeyboardView(Context context) {
        this(context, null);
    }

    public EmoticonKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmoticonKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with this as the root attaches the layout's children directly, so initViews
        // can find them with findViewById.
        LayoutInflater.from(context).inflate(R.layout.layout_emoticon_view, this);

        initViews();
        initListeners();
    }

    public void setEmoticonManager(EmoticonManager emoticonManager) {
        this.emoticonManager = emoticonManager;

        // Reloads both the pages and the bar from the new manager's package list.
        refreshPackages();
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void setOnLargeEmoticonClickListener(EmoticonClickListener listener) {
        this.largeEmoticonClickListener = listener;
    }

    private void initViews() {
        pageView = (EmoticonPageView) findViewById(R.id.emoticon_view_page_view);
        indicatorView = (EmoticonIndicatorView) findViewById(R.id.emoticon_view_page_view_indicator);
        listBarView = (EmoticonListBarView) findViewById(R.id.emoticon_view_list_bar_view);
    }

    private void initListeners() {

        pageView.setOnEmoticonClickListener(new EmoticonClickListener() {
            @Override
            public void onClick(EmoticonItem emoticonItem) {
                if (emoticonItem == null) {
                    return;
                }

                // Only the LARGE, SMALL and DEL_BTN types are handled; any other type does
                // nothing.
                switch (emoticonItem.getType()) {
                    case LARGE:
                        if (largeEmoticonClickListener != null) {
                            largeEmoticonClickListener.onClick(emoticonItem);
                        }
                        break;
                    case SMALL:
                        if (editText != null && emoticonItem.getContent() != null) {
                            // The field is made focusable and focused before its cursor position
                            // is read, so the insertion goes to it.
                            editText.setFocusable(true);
                            editText.setFocusableInTouchMode(true);
                            editText.requestFocus();

                            int idx = editText.getSelectionStart();
                            Editable editable = editText.getEditableText();
                            // getSelectionStart returns -1 when there is no cursor, so the
                            // emoticon is appended at the end. Otherwise it goes in at the cursor:
                            // with the cursor at 3 in "hello", the result is "hel", then the
                            // emoticon, then "lo".
                            if (idx < 0) {
                                editable.append(emoticonItem.getContent());
                            } else {
                                editable.insert(idx, emoticonItem.getContent());
                            }
                        }
                        break;
                    case DEL_BTN:
                        if (editText != null) {
                            // A synthetic DEL key-down lets the EditText delete exactly as the
                            // hardware backspace key would, including its handling of the
                            // selection.
                            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                            editText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                        }
                        break;
                }
            }
        });

        pageView.setOnEmoticonPackageChangeListener(new EmoticonPageView.OnEmoticonPackageChangeListener() {
            @Override
            public void onPackageChanged(int position) {
                listBarView.setPackageSelect(position);
            }
        });

        pageView.setOnEmoticonPageViewListener(new EmoticonPageView.OnEmoticonPageViewListener() {
            @Override
            public void onPageSelected(int position) {
                indicatorView.selectIndicator(position);
            }

            @Override
            public void onPageScrolled(int position, int percent) {
                indicatorView.scrollIndicator(position, percent);
            }

            @Override
            public void onPageUnselected(int position) {
                indicatorView.unselectIndicator(position);
            }

            @Override
            public void onPageCountChanged(int count) {
                indicatorView.setIndicatorCount(count);
            }
        });

        listBarView.setItemClickListener(new EmoticonListBarView.OnPackageItemClickListener() {
            @Override
            public void onItemClick(EmoticonListBarView view, int position) {
                pageView.setPageSelect(position);
            }
        });

        // At construction the manager is still null, so this call does nothing; setEmoticonManager
        // makes the same call again.
        refreshPackages();
    }

    private void refreshPackages() {
        if (emoticonManager != null) {
            List<? extends EmoticonPackage> packageList = emoticonManager.getEmoticonPackageList();
            pageView.setEmoticonPackageInfo(packageList);
            listBarView.setEmoticonPackageInfo(packageList);

            // With no list or a single package there is nothing to switch between, so the bar is
            // hidden.
            if (packageList == null || packageList.size() < 2) {
                listBarView.setVisibility(GONE);
            }
        }
    }
}
