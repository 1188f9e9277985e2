package com.nortatra.mrbricolage.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.nortatra.mrbricolage.R;
import com.nortatra.mrbricolage.data.ProductImageData;
import com.nortatra.mrbricolage.helpers.Helper;

import java.util.ArrayList;

/**
 * One page per product image; each page is an ImageView loaded by Glide from the current website.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<ProductImageData> images;

    public ViewPagerAdapter(Context context, ArrayList<ProductImageData> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(Helper.getCurrentWebsite(context) + images.get(position).getUrl())
                .placeholder(R.drawable.image_placeholder)
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
