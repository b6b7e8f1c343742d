/*
 * Declares an empty bottom-sheet dialog fragment with no behaviour of its own.
 */
package com.belvitro.reconpics

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CameraBottomBar : BottomSheetDialogFragment()
