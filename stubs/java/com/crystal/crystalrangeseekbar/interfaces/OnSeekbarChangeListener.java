// Stand-in for OnSeekbarChangeListener of the CrystalRangeSeekbar library
// (com.crystal.crystalrangeseekbar), which no reachable registry serves. Written from this app's
// callers only.
package com.crystal.crystalrangeseekbar.interfaces;

/** Told the selected value of a CrystalSeekbar, as a whole number. */
public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
