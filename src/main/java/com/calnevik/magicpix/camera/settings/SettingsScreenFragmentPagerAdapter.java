/*
 * Supplies the four settings pages and their tab-strip icons to a ViewPager. Positions 0 to 3
 * select the general, image, video and voice-control fragments in that order, and the same
 * position indexes tabIcons. PAGE_COUNT, the switch cases and the icon array must therefore stay
 * the same length and in the same order.
 */
package com.calnevik.magicpix.camera.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.calnevik.magicpix.R;

public class SettingsScreenFragmentPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider{
	private final int PAGE_COUNT = 4;
	
	private int tabIcons[] = {R.drawable.settings_black, R.drawable.camera_mode_icon_black, 
			R.drawable.video_mode_icon_black, R.drawable.mic_off_black};
	
    public SettingsScreenFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
    	Fragment fragment = null;
    	// Each fragment gets its own position as its page argument.
    	switch(position) {
	    	case 0:
	    		fragment = SettingsGeneralFragment.newInstance(position);
	    		break;
	    	case 1:
	    		fragment = SettingsImageFramgent.newInstance(position);
	    		break;
	    	case 2:
	    		fragment = SettingsVideoFragment.newInstance(position);
	    		break;
	    	case 3:
	    		fragment = SettingsVoiceControlFramgent.newInstance(position);
    	}
    	    	
    	return fragment;
    }

	@Override
	public int getPageIconResId(int position) {
		return tabIcons[position];
	}

}
