/*
 * Shows the items as a tappable list in an AlertDialog and passes the tapped string to the
 * ItemSelected callback. The list, title and callback are fixed by the constructor. onCreateDialog
 * copies the list into an array once, and the click handler indexes that array.
 */
package com.sydedex.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Lets the user pick one of the items under a title.
 */
public class BottomListFragment extends DialogFragment {

    public interface ItemSelected {
        void onItemSelected(String value);
    }

    private final ArrayList<String> items;
    private final String title;
    private final ItemSelected itemSelected;

    /** For the system recreating it; such a copy has nothing to pick. */
    public BottomListFragment() {
        this(new ArrayList<>(), "", null);
    }

    public BottomListFragment(ArrayList<String> items, String title, ItemSelected itemSelected) {
        this.items = items;
        this.title = title;
        this.itemSelected = itemSelected;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The array is taken when the dialog is built, so later changes to the list do not reach a
        // dialog that already exists.
        String[] values = items.toArray(new String[0]);
        return new AlertDialog.Builder(requireContext()).setTitle(title).setItems(values, (dialog, which) -> {
            // which is the tapped row's position in values; with a null callback a tap only closes
            // the dialog.
            if (itemSelected != null) itemSelected.onItemSelected(values[which]);
        }).create();
    }
}
