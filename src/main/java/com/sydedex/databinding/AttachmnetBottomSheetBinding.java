/*
 * Gives typed access to the attachment bottom sheet's views: six LinearLayout children and six
 * text views under a LinearLayout root. The inflate overloads build the layout and pass its root
 * to bind. bind resolves all twelve children by ID and builds the binding through the private
 * constructor, and it can also wrap a root inflated elsewhere. References are final and tied to
 * one view tree. If any child is absent, construction stops with an exception naming it.
 */
package com.sydedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydedex.R;

public final class AttachmnetBottomSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView audioTxt;

  @NonNull
  public final AppCompatTextView cameraTxt;

  @NonNull
  public final AppCompatTextView fileTxt;

  @NonNull
  public final LinearLayout llAudio;

  @NonNull
  public final LinearLayout llCamera;

  @NonNull
  public final LinearLayout llFiles;

  @NonNull
  public final LinearLayout llGallery;

  @NonNull
  public final LinearLayout llLocation;

  @NonNull
  public final LinearLayout llVideo;

  @NonNull
  public final AppCompatTextView locationTxt;

  @NonNull
  public final AppCompatTextView photoTxt;

  @NonNull
  public final AppCompatTextView videoTxt;

  /**
   * This constructor is reached only from bind after every lookup succeeded, so none of its
   * arguments is null.
   */
  private AttachmnetBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView audioTxt, @NonNull AppCompatTextView cameraTxt,
      @NonNull AppCompatTextView fileTxt, @NonNull LinearLayout llAudio, @NonNull LinearLayout llCamera,
      @NonNull LinearLayout llFiles, @NonNull LinearLayout llGallery, @NonNull LinearLayout llLocation,
      @NonNull LinearLayout llVideo, @NonNull AppCompatTextView locationTxt,
      @NonNull AppCompatTextView photoTxt, @NonNull AppCompatTextView videoTxt) {
    this.rootView = rootView;
    this.audioTxt = audioTxt;
    this.cameraTxt = cameraTxt;
    this.fileTxt = fileTxt;
    this.llAudio = llAudio;
    this.llCamera = llCamera;
    this.llFiles = llFiles;
    this.llGallery = llGallery;
    this.llLocation = llLocation;
    this.llVideo = llVideo;
    this.locationTxt = locationTxt;
    this.photoTxt = photoTxt;
    this.videoTxt = videoTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmnetBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root XML element's layout attributes go unresolved until the caller adds
    // the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmnetBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the call returns the sheet's own root. Attaching through
    // the inflater would return the parent, which bind could not use. The parent still supplies
    // layout parameters when it is present.
    View root = inflater.inflate(R.layout.attachmnet_bottom_sheet, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmnetBottomSheetBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Lookups run in the same order as the fields, and id is set before each one, so a break
    // leaves id holding the identifier of the view not found. Example: a layout lacking both
    // llGallery and videoTxt reports llGallery, because the block exits before videoTxt is
    // checked.
    missingId: {
      id = R.id.audioTxt;
      AppCompatTextView audioTxt = ViewBindings.findChildViewById(rootView, id);
      if (audioTxt == null) {
        break missingId;
      }

      id = R.id.cameraTxt;
      AppCompatTextView cameraTxt = ViewBindings.findChildViewById(rootView, id);
      if (cameraTxt == null) {
        break missingId;
      }

      id = R.id.fileTxt;
      AppCompatTextView fileTxt = ViewBindings.findChildViewById(rootView, id);
      if (fileTxt == null) {
        break missingId;
      }

      id = R.id.llAudio;
      LinearLayout llAudio = ViewBindings.findChildViewById(rootView, id);
      if (llAudio == null) {
        break missingId;
      }

      id = R.id.llCamera;
      LinearLayout llCamera = ViewBindings.findChildViewById(rootView, id);
      if (llCamera == null) {
        break missingId;
      }

      id = R.id.llFiles;
      LinearLayout llFiles = ViewBindings.findChildViewById(rootView, id);
      if (llFiles == null) {
        break missingId;
      }

      id = R.id.llGallery;
      LinearLayout llGallery = ViewBindings.findChildViewById(rootView, id);
      if (llGallery == null) {
        break missingId;
      }

      id = R.id.llLocation;
      LinearLayout llLocation = ViewBindings.findChildViewById(rootView, id);
      if (llLocation == null) {
        break missingId;
      }

      id = R.id.llVideo;
      LinearLayout llVideo = ViewBindings.findChildViewById(rootView, id);
      if (llVideo == null) {
        break missingId;
      }

      id = R.id.locationTxt;
      AppCompatTextView locationTxt = ViewBindings.findChildViewById(rootView, id);
      if (locationTxt == null) {
        break missingId;
      }

      id = R.id.photoTxt;
      AppCompatTextView photoTxt = ViewBindings.findChildViewById(rootView, id);
      if (photoTxt == null) {
        break missingId;
      }

      id = R.id.videoTxt;
      AppCompatTextView videoTxt = ViewBindings.findChildViewById(rootView, id);
      if (videoTxt == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type fails with
      // ClassCastException.
      return new AttachmnetBottomSheetBinding((LinearLayout) rootView, audioTxt, cameraTxt, fileTxt,
          llAudio, llCamera, llFiles, llGallery, llLocation, llVideo, locationTxt, photoTxt,
          videoTxt);
    }
    // getResourceName converts the saved identifier into its readable resource name. The
    // NullPointerException marks a required view that resolved to null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
