/*
 * Gives typed access to the ticket-form views of the activity_open_ticket layout. Both inflate
 * overloads inflate the layout without attaching it, optionally add the root to the parent
 * themselves, then hand the root to bind. bind finds each child by ID and passes all nine to the
 * private constructor, or throws if one is absent. getRoot returns the bound LinearLayout, for
 * example to pass to setContentView.
 */
package com.sydedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydedex.R;

/**
 * Holds the views of R.layout.activity_open_ticket. Only bind creates instances, and every field
 * is non-null once one exists.
 */
public final class ActivityOpenTicketBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btCreateTicket;

  @NonNull
  public final AppCompatEditText etDescription;

  @NonNull
  public final AppCompatEditText etEmail;

  @NonNull
  public final AppCompatEditText etName;

  @NonNull
  public final AppCompatEditText etSubject;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final RecyclerView rvAttachments;

  @NonNull
  public final AppCompatTextView tvGroup;

  @NonNull
  public final AppCompatTextView tvPriority;

  private ActivityOpenTicketBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btCreateTicket, @NonNull AppCompatEditText etDescription,
      @NonNull AppCompatEditText etEmail, @NonNull AppCompatEditText etName,
      @NonNull AppCompatEditText etSubject, @NonNull AppCompatImageView ivBack,
      @NonNull RecyclerView rvAttachments, @NonNull AppCompatTextView tvGroup,
      @NonNull AppCompatTextView tvPriority) {
    this.rootView = rootView;
    this.btCreateTicket = btCreateTicket;
    this.etDescription = etDescription;
    this.etEmail = etEmail;
    this.etName = etName;
    this.etSubject = etSubject;
    this.ivBack = ivBack;
    this.rvAttachments = rvAttachments;
    this.tvGroup = tvGroup;
    this.tvPriority = tvPriority;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOpenTicketBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the layout's root gets no layout params generated from a parent, and
    // because attachToParent is false the null parent is never dereferenced.
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, or addView throws a NullPointerException.
   */
  @NonNull
  public static ActivityOpenTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, even when attachToParent is true. Passing parent still lets
    // LayoutInflater build the root's layout params from it. Attaching through addView below keeps
    // root as the inflated view; inflating with attachToRoot true would return the parent instead.
    View root = inflater.inflate(R.layout.activity_open_ticket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, or the cast throws ClassCastException. A missing child ends
   * in a NullPointerException.
   */
  @NonNull
  public static ActivityOpenTicketBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first missing one is reported by its ID.
    int id;
    // The labeled block ends in a return, so the error path after it is reached only through a
    // break, with id still holding the ID whose lookup failed.
    missingId: {
      // The order of these lookups decides which ID is reported when several are missing:
      // btCreateTicket is checked first and tvPriority last.
      id = R.id.btCreateTicket;
      AppCompatButton btCreateTicket = ViewBindings.findChildViewById(rootView, id);
      if (btCreateTicket == null) {
        break missingId;
      }

      id = R.id.etDescription;
      AppCompatEditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      id = R.id.etEmail;
      AppCompatEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etName;
      AppCompatEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etSubject;
      AppCompatEditText etSubject = ViewBindings.findChildViewById(rootView, id);
      if (etSubject == null) {
        break missingId;
      }

      id = R.id.ivBack;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.rvAttachments;
      RecyclerView rvAttachments = ViewBindings.findChildViewById(rootView, id);
      if (rvAttachments == null) {
        break missingId;
      }

      id = R.id.tvGroup;
      AppCompatTextView tvGroup = ViewBindings.findChildViewById(rootView, id);
      if (tvGroup == null) {
        break missingId;
      }

      id = R.id.tvPriority;
      AppCompatTextView tvPriority = ViewBindings.findChildViewById(rootView, id);
      if (tvPriority == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed. The LinearLayout cast happens here, after the
      // children are found, so a wrong root type only shows up when no child is missing.
      return new ActivityOpenTicketBinding((LinearLayout) rootView, btCreateTicket, etDescription,
          etEmail, etName, etSubject, ivBack, rvAttachments, tvGroup, tvPriority);
    }
    // getResourceName gives the full resource name rather than the integer, so the message names
    // the entry, e.g. one ending in id/tvGroup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
