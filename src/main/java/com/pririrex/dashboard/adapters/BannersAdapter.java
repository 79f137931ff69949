/*
 * Shows banner images from resource arrays in a RecyclerView and reports taps with the URL paired
 * to each banner. The constructor reads the homepage_banners drawables and homepage_urls strings
 * once and pairs them by index into a fixed list of BannerItem. onCreateViewHolder inflates the
 * same layout for every row, and onBindViewHolder puts the item's drawable in both the row
 * background and its image view, then sends clicks on the row to the BannersClickListener. The
 * adapter's own onClick instead opens a URL taken from a clicked view's String tag.
 */
package com.pririrex.dashboard.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.pririrex.dashboard.R;

import java.util.ArrayList;

public class BannersAdapter extends RecyclerView.Adapter<BannersAdapter.MainViewHolder> implements View.OnClickListener {

    private final        ArrayList<BannerItem> mItems;
    private final        BannersClickListener  mCb;
    private final        Context               mContext;

    public static class MainViewHolder extends RecyclerView.ViewHolder {

        final View content;
        final ImageView image;
        private final BannersClickListener mCb;

        public MainViewHolder(final View itemView, BannersClickListener cb) {
            super(itemView);
            content = ButterKnife.findById(itemView, R.id.content);
            image = ButterKnife.findById(itemView, R.id.image__bgr);
            mCb = cb;
        }
    }

    public BannersAdapter(Activity ctx, BannersClickListener cb) {
        mContext = ctx;
        final Resources res = ctx.getResources();
        // The TypedArray must be recycled once read, so the try/finally releases it even if
        // reading a drawable throws.
        TypedArray ta = res.obtainTypedArray(R.array.homepage_banners);
        Drawable[] drawables;
        try {
            drawables = new Drawable[ta.length()];
            for (int i = 0; i < drawables.length; i++) {
                // An empty entry leaves a null drawable in that slot rather than skipping it, so
                // indexes stay aligned with the URL array.
                if (ta.hasValue(i)) {
                    drawables[i] = ta.getDrawable(i);
                }
            }
        } finally {
            ta.recycle();
        }
        String[] urls = res.getStringArray(R.array.homepage_urls);

        mItems = new ArrayList<>(drawables.length);
        // Pairs by index, so homepage_urls needs at least as many entries as homepage_banners; a
        // shorter URL array throws here, and extra URLs are ignored.
        for (int i = 0; i < drawables.length; ++i) {
            mItems.add(new BannerItem(drawables[i], urls[i]));
        }

        mCb = cb;
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final @LayoutRes int layoutResource = getLayoutResourceForViewType();
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(layoutResource, parent, false);

        return new MainViewHolder(v, mCb);
    }

    @Override
    public void onBindViewHolder(final MainViewHolder holder, int position) {
        final BannerItem item = mItems.get(position);
        // The same drawable serves as the row background and as the image content.
        holder.content.setBackground(item.drawable);
        holder.image.setImageDrawable(item.drawable);
        // A new listener is attached on every bind, so a recycled row always reports the URL of
        // the item it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCb.onBannerClick(item.url);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private @LayoutRes
    int getLayoutResourceForViewType() {
        return R.layout.list_item_homepage_banner;
    }


    @Override
    public int getItemViewType(int position) {
        // Returns the position itself, so every row counts as its own view type;
        // onCreateViewHolder ignores the type and inflates the same layout anyway.
        return position;
    }

    public interface BannersClickListener {
        void onBannerClick(String url);
    }

    public static class BannerItem {

        public final Drawable drawable;
        public final String   url;

        public BannerItem(final Drawable drawable, final String url) {
            this.drawable = drawable;
            this.url = url;
        }
    }

    @Override public void onClick(final View v) {
        // Views without a String tag are ignored.
        if (!(v.getTag() instanceof String)) {
            return;
        }
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse((String) v.getTag())));
        } catch (Exception e) {
            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
