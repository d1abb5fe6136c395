/*
 * Shows state save slots, given as GameItem entries, as cards in a RecyclerView, each with a
 * title, a cover image and an option menu. Taps on a card and on its option menu are passed by
 * position to StateSaveActivity's onSlotSelected and confirmSlotDelete, but only when the hosting
 * activity is a StateSaveActivity. The first position is handled apart from the rest: its title
 * leaves out the tag, and it keeps its option menu even when its tag is empty.
 */
package com.cyderel.retrobox.statesave;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.StateSaveActivity;
import com.cyderel.retrobox.main.GameItem;
import com.cyderel.retrobox.utility.FileUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StateSaveAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private Context context;
    private List<GameItem> saves;
    private Activity activity;

    public StateSaveAdapter(Context context, List<GameItem> data) {
        this.context = context;
        // The constructor casts the context, so it must be an Activity.
        activity = (Activity) context;
        inflater = LayoutInflater.from(context);
        this.saves = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_state_save_view_list, parent, false);
        return new StateSaveHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StateSaveHolder stateSaveHolder = (StateSaveHolder) holder;

        String text = saves.get(position).title;
        String mod = saves.get(position).tag;

        // Example: title "Slot 3" with tag "x" shows "<Slot 3> x", while at position 0 only "<Slot
        // 3>" is shown.
        String temp = "<" + text + ">";
        if (position != 0) {
            temp += " " + mod;
        }
        stateSaveHolder.title.setText(temp);

        String coverPath = saves.get(position).coverPath;
        if (coverPath == null) {
            ImageView imageView = stateSaveHolder.card.findViewById(R.id.cardArticleImage);
            Picasso.with(context).load(R.drawable.noimage).into(imageView);
        } else {
            // The cover is decoded here on the calling thread by FileUtils, while the no-cover
            // case uses Picasso with the bundled noimage drawable.
            Bitmap bitmap = FileUtils.decodeSampledBitmap(coverPath);
            ImageView imageView = stateSaveHolder.card.findViewById(R.id.cardArticleImage);
            imageView.setImageBitmap(bitmap);
        }

        stateSaveHolder.card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity instanceof StateSaveActivity) {
                    ((StateSaveActivity)activity).onSlotSelected(position);
                }
            }
        });
        // Made visible again on every bind because holders are reused and an earlier bind may have
        // hidden the menu.
        stateSaveHolder.card.findViewById(R.id.cardArticleOptionMenu).setVisibility(View.VISIBLE);
        // Empty slots other than the first have no option menu
        if (mod.equals("") && position != 0) {
            // Returning here skips setting the delete listener for this slot.
            stateSaveHolder.card.findViewById(R.id.cardArticleOptionMenu).setVisibility(View.INVISIBLE);
            return;
        }
        stateSaveHolder.card.findViewById(R.id.cardArticleOptionMenu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity instanceof StateSaveActivity) {
                    ((StateSaveActivity)activity).confirmSlotDelete(position);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return saves.size();
    }

    private static class StateSaveHolder extends RecyclerView.ViewHolder {
        TextView title;
        CardView card;

        public StateSaveHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.cardArticleTitle);
            card = itemView.findViewById(R.id.cardView);
        }
    }
}
