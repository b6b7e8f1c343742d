/*
 * Address-entry menu inside ReconActivity2: four text preferences keyed _street, _city, _state and
 * _zip, plus a Find choice. Find reads the values back from HailRecon under the same keys. If any
 * of them is non-empty, it asks the recon map fragment to drop a marker at that address and closes
 * the menu; otherwise it shows a dialog. Done on the zip keyboard runs the same find, and back
 * returns to MapOptionsFragment.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconActivity2;

public class FindAddressFragment extends SupportAsyncFragment
{
    @Override
    public Context getContext()
    {
        return SupportTheme.make(super.getContext(),
            SupportColors.get("white"),
            SupportColors.get("material dark"),
            SupportColors.get("orange"));
    }

    public ReconActivity2 getReconActivity()
    {
        return((ReconActivity2) getSupportActivity());
    }

    /**
     * Kept so the zip field's editor listener can be attached after the row is added.
     */
    SupportListItemView zip;

    @Override
    public View onCreateView()
    {
        final SupportListView list_view = new SupportListView(getContext());

        getReconActivity().setBackAction(new Runnable()
        {
            @Override
            public void run()
            {
                getReconActivity().setMenuFragment(new MapOptionsFragment());
            }
        });

        list_view.add(new SupportListItemView(getContext())
            .setAsHeader("Hail Recon", "Find Address",
                SupportColors.get("white"),
                SupportColors.get("orange")));

        list_view.add(new SupportListItemView(getContext())
            .setStringPreference("_street", "", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
            .setSubtitle("Street"));

        list_view.add(new SupportListItemView(getContext())
            .setStringPreference("_city", "", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
            .setSubtitle("City"));

        list_view.add(new SupportListItemView(getContext())
            .setStringPreference("_state", "", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
            .setSubtitle("State"));

        // The return value of add is stored, so the zip row can be reached later for its focusable
        // EditText.
        zip = list_view.add(new SupportListItemView(getContext())
            .setStringPreference("_zip", "", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
            .setSubtitle("Zip"));

        Runnable find = new Runnable()
        {
            @Override
            public void run()
            {
                boolean invalidStreet = HailRecon.getString("_street", "").isEmpty();
                boolean invalidCity = HailRecon.getString("_city", "").isEmpty();
                boolean invalidState = HailRecon.getString("_state", "").isEmpty();
                boolean invalidZip = HailRecon.getString("_zip", "").isEmpty();

                // One non-empty field is enough to search; for example, with only a zip filled in,
                // the marker request still goes ahead with three empty strings.
                if(!invalidStreet || !invalidCity ||
                    !invalidState || !invalidZip)
                {
                    getReconActivity().getReconMapFragment().dropAddressMarkerAtAddress(
                        HailRecon.getString("_street", ""),
                        HailRecon.getString("_city", ""),
                        HailRecon.getString("_state", ""),
                        HailRecon.getString("_zip", ""));
                    getReconActivity().closeMenu();
                }
                else
                {
                    getReconActivity().showDialog("You must enter a street address, city, and state before using Find Address.");
                }
            }
        };

        list_view.add(new SupportListItemView(getContext())
            .addChoice("Find", find));

        // Moves focus to the first empty input on the UI thread once the rows exist.
        getSupportActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                list_view.focusOnFirstEmptyInput();
            }
        });

        zip.getFocusableEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Done on the zip keyboard runs the same find as the Find choice.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    find.run();
                }
                // Returning false leaves the event unconsumed, so the keyboard's default Done
                // handling still happens.
                return(false);
            }
        });

        return(list_view);
    }

}
