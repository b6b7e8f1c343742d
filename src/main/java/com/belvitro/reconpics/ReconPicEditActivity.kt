/*
 * Hosts the pic editor by giving a ReconPicEditFragment the pic currently selected in
 * ReconPicManager. It does this both on first creation and after the activity is recreated.
 */
package com.belvitro.reconpics

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.belvitro.hailrecon.R
import com.belvitro.reconpics.services.ReconPicManager

class ReconPicEditActivity : FragmentActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_pic)

        // After a recreation the framework restores the editor itself; it only needs its pic back.
        if (savedInstanceState == null) {
            // The editor is added only on a fresh start; otherwise a second editor would stack on
            // top of the restored one.
            startEditor()
        } else {
            (fragmentManager.findFragmentById(R.id.fragment_container) as? ReconPicEditFragment)?.reconPic =
                ReconPicManager.getInstance(this).selectedReconPic
        }
    }

    private fun startEditor()
    {
        val editor = ReconPicEditFragment()
        editor.reconPic = ReconPicManager.getInstance(this).selectedReconPic

        val manager = fragmentManager
        val transaction = manager.beginTransaction()

        transaction.replace(R.id.fragment_container, editor)
        // Back first pops this entry, and then onBackPressed finishes the activity, so one press
        // leaves the editor.
        transaction.addToBackStack("edit")
        transaction.commit()

    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        finish()
    }
}
