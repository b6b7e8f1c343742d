/*
 * Binds the row_sticker layout to a typed holder that exposes its root ConstraintLayout and the
 * imgSticker ImageView. Both inflate overloads inflate the layout without attaching it, add it to
 * the parent only when asked, and then pass the view to bind. bind looks up the child by id and
 * throws if it is absent.
 */
package com.belvitro.hailrecon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvitro.hailrecon.R;

public final class RowStickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgSticker;

  private RowStickerBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imgSticker) {
    this.rootView = rootView;
    this.imgSticker = imgSticker;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowStickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowStickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so the inflated root comes back rather than the parent;
    // any attaching happens on the next lines instead.
    View root = inflater.inflate(R.layout.row_sticker, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowStickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Breaking out of this labelled block leaves id set to the view that was not found, so the
    // message can name its resource.
    missingId: {
      id = R.id.imgSticker;
      ImageView imgSticker = ViewBindings.findChildViewById(rootView, id);
      if (imgSticker == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new RowStickerBinding((ConstraintLayout) rootView, imgSticker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
