/*
 * Callbacks for the tab at a given position becoming selected or being selected again.
 */
package com.jaltevel.smartview.entity;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
