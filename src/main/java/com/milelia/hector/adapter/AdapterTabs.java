/*
 * Supplies the pages of a tabbed pager. Positions 0 to 3 create the home, temperature, humidity
 * and pressure fragments, and any other position gives null. The page count is whatever count the
 * constructor received, so a count above four reaches the null case. The first three fragments are
 * also published in public fields, and the pressure fragment is not kept. Every page title is
 * null.
 */
package com.milelia.hector.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milelia.hector.fragment.HomeFragment;
import com.milelia.hector.fragment.HumidityFragment;
import com.milelia.hector.fragment.PressureFragment;
import com.milelia.hector.fragment.TemperatureFragment;

public class AdapterTabs extends FragmentPagerAdapter {

    /**
     * Number of pages reported by getCount, fixed at construction.
     */
    private int tabCount;

    public HomeFragment homeFragment;
    public TemperatureFragment temperatureFragment;
    public HumidityFragment humidityFragment;

    public AdapterTabs(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment and overwrites the matching public field, so the
        // fields hold the instance created most recently for that position.
        switch (position) {
            case 0:
                homeFragment = new HomeFragment();
                return homeFragment;
            case 1:

                temperatureFragment = new TemperatureFragment();
                return temperatureFragment;
            case 2:

                humidityFragment = new HumidityFragment();
                return humidityFragment;
            case 3:
                return new PressureFragment();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return this.tabCount;
    }


}
