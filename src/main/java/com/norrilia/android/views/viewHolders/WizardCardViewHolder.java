/*
 * Binds one campaign from the adapter to a card row showing its title and image, and turns a tap
 * anywhere on the card into a logged navigation to the campaign URL. The campaign field links the
 * two paths: onBindViewHolder sets it and onClick reads it, so a tap acts on the most recently
 * bound campaign. Before any bind the field is null and taps do nothing.
 */
package com.norrilia.android.views.viewHolders;

import android.graphics.drawable.Animatable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.norrilia.android.adapters.WizardAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Campaign;
import com.norrilia.android.utils.StringUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class WizardCardViewHolder extends WizardBaseViewHolder  implements View.OnClickListener {

    public TextView title;
    public SimpleDraweeView image;
    public View rowView;
    /**
     * Last bound campaign; it is null before the first bind or when the adapter has none for the
     * bound position.
     */
    Campaign campaign;

    /**
     * The row must contain a TextView with id title and a SimpleDraweeView with id image;
     * otherwise the cast or the listener setup below throws.
     */
    public WizardCardViewHolder(WizardAdapter adapter, final View rowView) {
        super(rowView);

        this.adapter = adapter;
        this.rowView = rowView;
        title = (TextView) rowView.findViewById(R.id.title);
        image = (SimpleDraweeView) rowView.findViewById(R.id.image);

        // All three views share this handler, so a tap on the title, the image or the rest of the
        // row behaves the same.
        title.setOnClickListener(this);
        image.setOnClickListener(this);
        rowView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A null campaign (row hidden) or an empty URL makes the tap do nothing, not even log.
        if (campaign != null) {
            String url = campaign.getUrl();

            if (!StringUtils.isEmpty(url)) {
                ChecklistLogger.event(adapter.main.context, "wizard", "navigation", url, null);
                navigateTo(url);
            }
        }
    }

    public void onBindViewHolder(int position) {
        // May be null, which hides the whole row below.
        campaign = adapter.getCampaign(position);

        if (campaign == null) {
            rowView.setVisibility(View.GONE);
        }
        else {
            // A recycled holder may have hidden the row for a null campaign.
            rowView.setVisibility(View.VISIBLE);
            // The else branch sets the title visible again, because a recycled holder may have
            // hidden it for an earlier campaign with no title.
            if (StringUtils.isEmpty(campaign.getTitle())) {
                title.setVisibility(View.GONE);
            }
            else {
                title.setText(campaign.getTitle());
                title.setVisibility(View.VISIBLE);
            }

            String imageUrl = campaign.getImageLargeOrDefault();
            if (StringUtils.isEmpty(imageUrl)) {
                image.setVisibility(View.GONE);
            }
            else {
                // After loading, a decoded image keeps the view shown and a failed load hides it,
                // so a broken URL leaves no empty space on the card.
                ControllerListener controllerListener = new
                        BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onFinalImageSet(String id,
                                                        @Nullable ImageInfo imageInfo,
                                                        @Nullable Animatable animatable) {
                                // With null image info the visibility stays as it was.
                                if (imageInfo != null) {
                                    image.setVisibility(View.VISIBLE);
                                }
                            }
                            @Override
                            public void onFailure(String id, Throwable throwable) {
                                image.setVisibility(View.GONE);
                            }
                        };

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(controllerListener)
                        .setUri(imageUrl)
                        .build();

                image.setController(controller);
                // The view is shown before loading ends, and this also undoes a GONE left by an
                // earlier bind with an empty URL; the listener changes it only once the load
                // finishes.
                image.setVisibility(View.VISIBLE);
            }
        }
    }
}
