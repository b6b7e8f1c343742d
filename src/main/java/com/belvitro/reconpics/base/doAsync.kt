package com.belvitro.reconpics.base

import android.os.AsyncTask

/**
 * Each instance runs once; AsyncTask throws if execute is called again on the same object.
 */
class doAsync(val handler: () -> Unit) : AsyncTask<Void, Void, Void>() {
    // The task starts as soon as it is created.
    init { execute() }
    override fun doInBackground(vararg args: Void?): Void? {
        handler()
        return null
    }
}
