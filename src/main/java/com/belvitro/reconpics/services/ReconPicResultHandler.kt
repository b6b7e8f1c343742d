/*
 * Callback contract that delivers a loaded ReconPic or an error.
 */
package com.belvitro.reconpics.services

import com.belvitro.reconpics.models.ReconPic

interface ReconPicResultHandler {
    fun onReconPicResult(pic: ReconPic?, error: Error?)
}
