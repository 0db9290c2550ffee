/*
 * Holds typed references to the lobby screen's views so that callers need no repeated lookups.
 * Both inflate overloads build the layout and pass its root to bind. bind finds fifteen required
 * children by ID and hands them, with the root, to the private constructor; it can also be called
 * directly on a root inflated elsewhere. Every field is final and set once, so a binding mirrors
 * one view tree and must be rebuilt if that tree is replaced. A missing child stops construction
 * with an exception that names that child's resource.
 */
package com.sydedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydedex.R;

public final class ActivityLobbyBinding implements ViewBinding {
  /**
   * The layout's top-level view is kept private and reached only through getRoot, so callers
   * attach or display the whole tree through that one accessor.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView btnJoinMeeting;

  @NonNull
  public final AppCompatTextView btnTestAudioVideo;

  @NonNull
  public final CardView cvVideoBox;

  @NonNull
  public final AppCompatEditText etMeetingId;

  @NonNull
  public final AppCompatEditText etName;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final AppCompatImageView ivPingDot;

  @NonNull
  public final AppCompatImageView ivSpeaker;

  @NonNull
  public final AppCompatImageView ivSwitchCamera;

  @NonNull
  public final AppCompatImageView ivToggleCam;

  @NonNull
  public final AppCompatImageView ivToggleMic;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final AppCompatTextView tvCameraOff;

  @NonNull
  public final AppCompatTextView tvPing;

  /**
   * This field is typed only as View, so callers get no widget-specific methods on it, and bind
   * accepts any view that carries this ID.
   */
  @NonNull
  public final View vSpeakingBorder;

  /**
   * Only bind calls this constructor, and it stores its arguments without checks because bind has
   * already rejected every null lookup.
   */
  private ActivityLobbyBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView btnJoinMeeting, @NonNull AppCompatTextView btnTestAudioVideo,
      @NonNull CardView cvVideoBox, @NonNull AppCompatEditText etMeetingId,
      @NonNull AppCompatEditText etName, @NonNull AppCompatImageView ivBack,
      @NonNull AppCompatImageView ivPingDot, @NonNull AppCompatImageView ivSpeaker,
      @NonNull AppCompatImageView ivSwitchCamera, @NonNull AppCompatImageView ivToggleCam,
      @NonNull AppCompatImageView ivToggleMic, @NonNull PreviewView previewView,
      @NonNull AppCompatTextView tvCameraOff, @NonNull AppCompatTextView tvPing,
      @NonNull View vSpeakingBorder) {
    this.rootView = rootView;
    this.btnJoinMeeting = btnJoinMeeting;
    this.btnTestAudioVideo = btnTestAudioVideo;
    this.cvVideoBox = cvVideoBox;
    this.etMeetingId = etMeetingId;
    this.etName = etName;
    this.ivBack = ivBack;
    this.ivPingDot = ivPingDot;
    this.ivSpeaker = ivSpeaker;
    this.ivSwitchCamera = ivSwitchCamera;
    this.ivToggleCam = ivToggleCam;
    this.ivToggleMic = ivToggleMic;
    this.previewView = previewView;
    this.tvCameraOff = tvCameraOff;
    this.tvPing = tvPing;
    this.vSpeakingBorder = vSpeakingBorder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so layout attributes on the root XML element are not resolved against any
   * container.
   */
  @NonNull
  public static ActivityLobbyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLobbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the inflater build the root's layout
    // parameters from the parent. Attaching is left to the step below, because attaching here
    // would make the inflater return the parent instead of the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_lobby, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLobbyBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Each step writes id before its lookup, so a break leaves id naming the view that was not
    // found. The return inside the block is reached only when all fifteen are present. Example: if
    // both etName and ivBack are absent, the break at etName's check skips ivBack, and etName is
    // reported.
    missingId: {
      id = R.id.btnJoinMeeting;
      AppCompatTextView btnJoinMeeting = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinMeeting == null) {
        break missingId;
      }

      id = R.id.btnTestAudioVideo;
      AppCompatTextView btnTestAudioVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnTestAudioVideo == null) {
        break missingId;
      }

      id = R.id.cvVideoBox;
      CardView cvVideoBox = ViewBindings.findChildViewById(rootView, id);
      if (cvVideoBox == null) {
        break missingId;
      }

      id = R.id.etMeetingId;
      AppCompatEditText etMeetingId = ViewBindings.findChildViewById(rootView, id);
      if (etMeetingId == null) {
        break missingId;
      }

      id = R.id.etName;
      AppCompatEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.ivBack;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivPingDot;
      AppCompatImageView ivPingDot = ViewBindings.findChildViewById(rootView, id);
      if (ivPingDot == null) {
        break missingId;
      }

      id = R.id.ivSpeaker;
      AppCompatImageView ivSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (ivSpeaker == null) {
        break missingId;
      }

      id = R.id.ivSwitchCamera;
      AppCompatImageView ivSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (ivSwitchCamera == null) {
        break missingId;
      }

      id = R.id.ivToggleCam;
      AppCompatImageView ivToggleCam = ViewBindings.findChildViewById(rootView, id);
      if (ivToggleCam == null) {
        break missingId;
      }

      id = R.id.ivToggleMic;
      AppCompatImageView ivToggleMic = ViewBindings.findChildViewById(rootView, id);
      if (ivToggleMic == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.tvCameraOff;
      AppCompatTextView tvCameraOff = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraOff == null) {
        break missingId;
      }

      id = R.id.tvPing;
      AppCompatTextView tvPing = ViewBindings.findChildViewById(rootView, id);
      if (tvPing == null) {
        break missingId;
      }

      id = R.id.vSpeakingBorder;
      View vSpeakingBorder = ViewBindings.findChildViewById(rootView, id);
      if (vSpeakingBorder == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
      // ClassCastException here even after every child was found.
      return new ActivityLobbyBinding((ConstraintLayout) rootView, btnJoinMeeting,
          btnTestAudioVideo, cvVideoBox, etMeetingId, etName, ivBack, ivPingDot, ivSpeaker,
          ivSwitchCamera, ivToggleCam, ivToggleMic, previewView, tvCameraOff, tvPing,
          vSpeakingBorder);
    }
    // getResourceName turns the integer identifier into its full package, type and entry name, so
    // the message names the view in readable text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
