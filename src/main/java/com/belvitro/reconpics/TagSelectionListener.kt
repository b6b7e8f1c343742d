/*
 * Defines the callback for a tap on a mention suggestion in ReconPicTagAdapter.
 */
package com.belvitro.reconpics

import com.belvitro.reconpics.models.ReconPicMentionable

interface TagSelectionListener
{
    fun onTagSelected(suggestion: ReconPicMentionable)
}
