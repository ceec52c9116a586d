// Stand-in for OnRangeSeekbarChangeListener of the CrystalRangeSeekbar library
// (com.crystal.crystalrangeseekbar), which no reachable registry serves. Written from this app's
// callers only.
package com.crystal.crystalrangeseekbar.interfaces;

/** Told the selected values of a CrystalRangeSeekbar, as whole numbers. */
public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
