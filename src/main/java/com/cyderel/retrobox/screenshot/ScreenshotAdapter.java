/*
 * Shows a list of image file paths as cards in a RecyclerView and loads each file into its card's
 * image with Picasso. Tapping a card hands that card's path to the hosting ScreenshotActivity's
 * showBoxArtDialog.
 */
package com.cyderel.retrobox.screenshot;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.ScreenshotActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ScreenshotAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private Context context;
    private List<String> paths;

    public ScreenshotAdapter(Context context, List<String> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The list is kept by reference, so the caller's later changes to it show once the adapter
        // is notified.
        this.paths = data;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_screenshot_view_card, parent, false);
        return new ScreenshotHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ScreenshotHolder screenshotHolder = (ScreenshotHolder) holder;

        String path = paths.get(position);
        ImageView imageView = screenshotHolder.card.findViewById(R.id.cardArticleImage);

        File imageFile = new File(path);
        // Picasso loads and decodes the file away from the UI thread, then sets it on the image
        // view.
        Picasso.with(context).load(imageFile).into(imageView);

        screenshotHolder.card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ScreenshotActivity) context).showBoxArtDialog(path);
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    private class ScreenshotHolder extends RecyclerView.ViewHolder {
        CardView card;
        public ScreenshotHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.cardView);
        }
    }
}
