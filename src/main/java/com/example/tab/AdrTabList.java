/*
 * Supplies the two pages of the tabbed pager: position 0 builds a Tab_Show_Directory fragment and
 * position 1 an Unzip fragment.
 */
package com.example.tab;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

public class AdrTabList extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;

    public AdrTabList(FragmentManager fm) {
		super(fm);
    }

	@Override
	public Fragment getItem(int arg0) {
	   // Stays null for any position other than 0 or 1, which the pager does not ask for while
	   // getCount returns 2.
	   SherlockFragment sherlockFragment=null;
	   switch (arg0) {

	       case 0:
	           sherlockFragment = new Tab_Show_Directory();
	           break;
	       case 1:
	           sherlockFragment = new Unzip();
	       break;
	   }
	
	   return sherlockFragment;
	}

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

}
