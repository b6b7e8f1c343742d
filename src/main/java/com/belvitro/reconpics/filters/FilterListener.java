/*
 * Callback that hands a chosen PhotoFilter to whichever object implements it.
 */
package com.belvitro.reconpics.filters;

import ja.burhanrashid52.photoeditor.PhotoFilter;

public interface FilterListener {
    void onFilterSelected(PhotoFilter photoFilter);
}
