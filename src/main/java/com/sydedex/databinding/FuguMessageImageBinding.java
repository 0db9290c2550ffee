/*
 * Binds the image-message layout, whose RelativeLayout root also serves as the rlImageMessage
 * view. The inflate overloads create the tree and call bind. bind looks up four children by ID and
 * passes them, with the root, to the private constructor. A missing child stops binding with an
 * exception naming it.
 */
package com.sydedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydedex.R;

public final class FuguMessageImageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton btnCancel;

  @NonNull
  public final AppCompatButton btnRetry;

  @NonNull
  public final ImageView ivMsgImage;

  @NonNull
  public final ProgressBar pbLoading;

  /**
   * Holds the same object as the private root, so getRoot and this field return one view.
   */
  @NonNull
  public final RelativeLayout rlImageMessage;

  private FuguMessageImageBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnRetry,
      @NonNull ImageView ivMsgImage, @NonNull ProgressBar pbLoading,
      @NonNull RelativeLayout rlImageMessage) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnRetry = btnRetry;
    this.ivMsgImage = ivMsgImage;
    this.pbLoading = pbLoading;
    this.rlImageMessage = rlImageMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FuguMessageImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FuguMessageImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as this layout's root, which bind
    // expects. Because of that, parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fugu_message_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FuguMessageImageBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btnCancel;
      AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      AppCompatButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.ivMsgImage;
      ImageView ivMsgImage = ViewBindings.findChildViewById(rootView, id);
      if (ivMsgImage == null) {
        break missingId;
      }

      id = R.id.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      // This view is taken directly from the root instead of being searched among its children, so
      // it can never trigger the missing-view path.
      RelativeLayout rlImageMessage = (RelativeLayout) rootView;

      return new FuguMessageImageBinding((RelativeLayout) rootView, btnCancel, btnRetry, ivMsgImage,
          pbLoading, rlImageMessage);
    }
    // This is reached only when one of the four lookups fails, and id then holds that view's
    // identifier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
