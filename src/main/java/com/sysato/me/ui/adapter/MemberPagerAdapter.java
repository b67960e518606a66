/*
 * Supplies a fixed list of fragments to a ViewPager, one page per fragment, in list order.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MemberPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public MemberPagerAdapter(Context context, FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {

        return this.fragments.get(position);
    }
    
    /**
     * Reports a fragment's current index, or POSITION_NONE once it is no longer in the list. After
     * notifyDataSetChanged, the pager then drops removed fragments and moves shifted ones.
     */
    @Override
    public int getItemPosition(Object object) {
    
        int index = this.fragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public int getCount() {

        return this.fragments.size();
    }
}
