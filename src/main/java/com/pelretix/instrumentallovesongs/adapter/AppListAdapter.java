/*
 * Feeds a RecyclerView from a list of AppItem rows whose own view type picks the layout. App rows
 * show a title and a Picasso-loaded image and open the item's link on tap, ad rows load a native
 * ad into a template, and other types show a progress bar. getItemViewType passes each item's type
 * to onCreateViewHolder, which inflates the matching holder, and onBindViewHolder fills only app
 * rows.
 */
package com.pelretix.instrumentallovesongs.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.SplashActivity;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter
{
    /**
     * Static, so it is shared by every adapter instance, and each constructor call replaces the
     * list that all of them read.
     */
    public static List<AppItem> items;

    public Context context;

    /**
     * Written by each AdViewHolder constructor, so it holds the card of the most recently created
     * ad row.
     */
    private CardView adCard;
    private ColorDrawable adBackground;

    /**
     * Codes compared with AppItem.getViewType(); any other value falls through to a progress row.
     */
    private final int viewTypeApp = 0;
    private final int viewTypeAd = 1;

    Placeholder placeholder;


    public AppListAdapter(List<AppItem> items, Context context){
        this.items = items;
        this.context = context;
        this.placeholder = new Placeholder();
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
    {
        // Only app rows are bound here. Ad rows load their ad when the holder is created, and
        // progress rows need no data. The instanceof check skips a holder whose type does not
        // match the item.
        if(getItem(position).getViewType() == viewTypeApp)
        {
            if (viewHolder instanceof AppViewHolder)
            {
                final AppItem item = items.get(position);
                AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
                appViewHolder.titleView.setText(item.getName());

                String uri = item.getImageUrl();
                // Picasso cancels any earlier request on this ImageView, so a recycled row does
                // not end up showing the image of the row it held before.
                Picasso.get().load(uri).into(appViewHolder.artworkView);

                // A new listener replaces the one from the row's previous binding and captures
                // this position's item, so a tap parses that item's link and hands it to whatever
                // activity handles ACTION_VIEW.
                appViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String urli = item.getLink();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urli)));
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // RecyclerView pools holders by this value, so an item's type decides which holder kind it
        // can be bound to.
        return items.get(position).getViewType();
    }

    /**
     * Type 0 inflates an app row, type 1 an ad row, and anything else a progress row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        if(viewType == viewTypeApp)
        {
            View form_view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.more_list, viewGroup, false);
            return new AppViewHolder(form_view);
        }
        else if(viewType == viewTypeAd)
        {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ad_unified, viewGroup, false);
            return new AdViewHolder(view);
        }
        else
        {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new AppListAdapter.ProgressViewHolder(view);
        }
    }

    public AppItem getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Looks up the row's views once per inflation, so binding needs no findViewById calls.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;
        public ImageView artworkView;
        public RelativeLayout itemLayout;
        public Button actionButton;

        public AppViewHolder(View view)
        {
            super(view);
            titleView = view.findViewById(R.id.username);
            artworkView = view.findViewById(R.id.imageView);
            itemLayout = view.findViewById(R.id.linearLayout);
            actionButton = view.findViewById(R.id.imageView5);
        }
    }

    /**
     * progressBar is static, so it points at the bar of the most recently created progress row.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder
    {
        private static ProgressBar progressBar;

        private ProgressViewHolder(View view)
        {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    /**
     * The ad is requested from the constructor, so each inflated ad row makes one request and a
     * recycled ad row keeps the ad it already loaded.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder
    {
        public AdViewHolder(final View view)
        {
            super(view);
            adCard = view.findViewById(R.id.iklannative);

            // ADD NATIVE
            loadAd(view);
        }
        private void loadAd(final View view){
            // The listener runs when the ad arrives and writes into the template inside this
            // holder's view, applying the styles before setting the ad.
            AdLoader adLoader = new AdLoader.Builder(context,SplashActivity.nativeAdId)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {

                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().withMainBackgroundColor(adBackground).build();
                            TemplateView templateAd = view.findViewById(R.id.my_template);
                            templateAd.setStyles(styles);
                            templateAd.setNativeAd(unifiedNativeAd);
                        }
                    }).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }
}
