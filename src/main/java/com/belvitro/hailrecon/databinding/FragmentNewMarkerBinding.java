/*
 * Holds typed references to the views of the fragment_new_marker layout so callers need no
 * repeated ID lookups. Both inflate overloads build the view tree and hand it to bind. bind looks
 * up five required children by ID and throws on the first one it cannot find. Callers that already
 * hold an inflated root can call bind directly. All references are final, so a binding describes
 * one view tree and must be rebuilt whenever that tree is.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

public final class FragmentNewMarkerBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnNewMarker;

  @NonNull
  public final FrameLayout newMarkerMapContainer;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView txtNewMarkerCity;

  @NonNull
  public final TextView txtNewMarkerStreet;

  private FragmentNewMarkerBinding(@NonNull FrameLayout rootView, @NonNull Button btnNewMarker,
      @NonNull FrameLayout newMarkerMapContainer, @NonNull TextView textView,
      @NonNull TextView txtNewMarkerCity, @NonNull TextView txtNewMarkerStreet) {
    this.rootView = rootView;
    this.btnNewMarker = btnNewMarker;
    this.newMarkerMapContainer = newMarkerMapContainer;
    this.textView = textView;
    this.txtNewMarkerCity = txtNewMarkerCity;
    this.txtNewMarkerStreet = txtNewMarkerStreet;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNewMarkerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewMarkerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout parameters for the
    // root but leaves attaching to the next step; attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.fragment_new_marker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewMarkerBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID before searching, so breaking out of this block leaves id naming the
    // first missing view in search order.
    missingId: {
      id = R.id.btn_new_marker;
      Button btnNewMarker = ViewBindings.findChildViewById(rootView, id);
      if (btnNewMarker == null) {
        break missingId;
      }

      id = R.id.new_marker_map_container;
      FrameLayout newMarkerMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (newMarkerMapContainer == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.txt_new_marker_city;
      TextView txtNewMarkerCity = ViewBindings.findChildViewById(rootView, id);
      if (txtNewMarkerCity == null) {
        break missingId;
      }

      id = R.id.txt_new_marker_street;
      TextView txtNewMarkerStreet = ViewBindings.findChildViewById(rootView, id);
      if (txtNewMarkerStreet == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new FragmentNewMarkerBinding((FrameLayout) rootView, btnNewMarker,
          newMarkerMapContainer, textView, txtNewMarkerCity, txtNewMarkerStreet);
    }
    // getResourceName turns the numeric ID into a readable package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
