/*
 * onCreateView wires one shared click listener to all four source rows (camera, gallery, video,
 * files), so the activity tells them apart only by view id. onStart then stretches the dialog
 * window to full width and content height and pins it to the screen's bottom.
 */
package com.sydedex.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.sydedex.activity.OpenTicketActivity;
import com.sydedex.databinding.AttachmnetBottomSheetBinding;

/**
 * Sheet at the bottom of the ticket screen to choose where an attachment comes from. The chosen
 * row's id goes to OpenTicketActivity.openScreenFromSheet.
 */
public class BottomAttachment extends DialogFragment {

    public BottomAttachment newInstance() {
        return new BottomAttachment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AttachmnetBottomSheetBinding binding = AttachmnetBottomSheetBinding.inflate(inflater, container, false);
        View.OnClickListener click = v -> {
            ((OpenTicketActivity) requireActivity()).openScreenFromSheet(v.getId());
            dismiss();
        };
        for (View row : new View[]{binding.llCamera, binding.llGallery, binding.llVideo, binding.llFiles}) {
            row.setOnClickListener(click);
        }
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs after super.onStart, which shows the dialog, so the width and gravity set
        // below apply to the displayed window.
        Window window = requireDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }
}
