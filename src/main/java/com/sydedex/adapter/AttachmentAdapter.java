/*
 * Renders a caller-owned list of attachments as tiles. The list is kept by reference, so the
 * caller edits it and notifies the adapter. The click handlers are attached once per holder in
 * onCreateViewHolder and look up the bound position only when tapped, so they still report the
 * right index after items move. onBindViewHolder picks one of three looks per item: the add tile,
 * an image loaded by Glide, or a file-name tile.
 */
package com.sydedex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sydedex.R;
import com.sydedex.model.Attachment;
import com.sydedex.utils.filepicker.Util;

import java.util.ArrayList;

/**
 * Grid of ticket attachments. An item with showAddBtn is the "add" tile and reports onClick; the
 * others show the image (or the file name) with a delete control that reports onDelete.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

    public interface OnAttachmentClick {
        void onClick(int position);

        void onDelete(int position);
    }

    private final ArrayList<Attachment> attachments;
    private final Context context;
    private final OnAttachmentClick listener;

    /**
     * The list is stored, not copied; additions and removals the caller makes show up after a
     * notify call.
     */
    public AttachmentAdapter(ArrayList<Attachment> attachments, Context context, OnAttachmentClick listener) {
        this.attachments = attachments;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.hippo_attachment_item, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // NO_POSITION happens while a holder is being removed or rebound; such taps are
            // ignored. Taps on tiles that are not the add tile are ignored too.
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION && attachments.get(position).getShowAddBtn()) listener.onClick(position);
        });
        // The delete control is hidden on the add tile, so onDelete only comes from real
        // attachments.
        holder.ivDelete.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) listener.onDelete(position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Attachment attachment = attachments.get(position);
        boolean add = attachment.getShowAddBtn();
        // A type such as "image/png" counts as an image; a null type, or any other prefix, falls
        // back to the name tile.
        boolean image = !add && attachment.getType() != null && attachment.getType().startsWith("image");
        holder.ivDelete.setVisibility(add ? View.GONE : View.VISIBLE);
        holder.ivAttachment.setVisibility(image ? View.VISIBLE : View.GONE);
        holder.tvName.setVisibility(image ? View.GONE : View.VISIBLE);
        // The add tile shows a large "+" at size 32, while the other tiles show the file name from
        // the path at size 12.
        holder.tvName.setText(add ? "+" : Util.extractFileNameWithSuffix(attachment.getPath()));
        holder.tvName.setTextSize(add ? 32 : 12);
        // The placeholder is shown while the image loads and again if loading fails.
        if (image) {
            Glide.with(context).load(attachment.getPath()).placeholder(R.drawable.hippo_placeholder)
                    .error(R.drawable.hippo_placeholder).into(holder.ivAttachment);
        }
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    /**
     * Looks up the three child views once per inflated item so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivAttachment;
        final TextView tvName;
        final ImageView ivDelete;

        ViewHolder(View itemView) {
            super(itemView);
            ivAttachment = itemView.findViewById(R.id.ivAttachment);
            tvName = itemView.findViewById(R.id.tvAttachmentName);
            ivDelete = itemView.findViewById(R.id.ivDelete);
        }
    }
}
