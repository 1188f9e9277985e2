/*
 * Fills product rows from ProductData items. Each row gets a Glide image loaded from the current
 * website base plus the stored path, an upper-cased bold name, a summary, a price with an optional
 * strike price, and a star rating. Rows are reused through a holder kept in the view tag, and
 * every field is either set or cleared on each bind so a reused row does not keep the previous
 * product's values. Binding the last row asks ProductsListActivity to request products for its
 * current search query, so more data is fetched as the user scrolls to the end.
 */
package com.nortatra.mrbricolage.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.nortatra.mrbricolage.ProductsListActivity;
import com.nortatra.mrbricolage.R;
import com.nortatra.mrbricolage.data.ProductData;
import com.nortatra.mrbricolage.helpers.Helper;

import java.util.ArrayList;

public class ProductsAdapter extends ArrayAdapter<ProductData> {

    /**
     * Kept for Glide's lifecycle binding and for runOnUiThread.
     */
    private Activity activity;

    public ProductsAdapter(Activity activity, ArrayList<ProductData> resource) {
        super(activity, R.layout.product_item_layout, resource);
        this.activity = activity;
    }

    @Override
    public ProductData getItem(int position) {
        return super.getItem(position);
    }


    private static class ViewHolder {
        ImageView productImage;
        TextView productName, productPrice, productStrikePrice, productSummary;
        RatingBar productRating;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1; //we have all the listview rows with same layout
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ProductData productData = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.product_item_layout, parent, false);

            // Each view is looked up once, when the row is inflated, and the holder then keeps the
            // references for later reuse.
            viewHolder.productImage = convertView.findViewById(R.id.productImage_listView);
            viewHolder.productName = convertView.findViewById(R.id.productName_listView);
            viewHolder.productSummary = convertView.findViewById(R.id.productSummary_listView);
            viewHolder.productPrice = convertView.findViewById(R.id.productPrice_listView);
            viewHolder.productStrikePrice = convertView.findViewById(R.id.productStrikePrice_listView);
            viewHolder.productRating = convertView.findViewById(R.id.productRating_listView);

            convertView.setTag(viewHolder);
        }else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The stored image path is appended to the current website base. If the path is null, a
        // reused row drops the previous product's image and shows the placeholder.
        if (productData.mainImageURL != null)
        {
            String mainImageURL = Helper.getCurrentWebsite(getContext()) + productData.mainImageURL;
            Glide.with(activity).load(mainImageURL).placeholder(R.drawable.image_placeholder).into(viewHolder.productImage);
        } else {
            Glide.with(activity).clear(viewHolder.productImage);
            viewHolder.productImage.setImageResource(R.drawable.image_placeholder);
        }

        // This runs each time position getCount()-1 is bound. For example, with 20 products,
        // binding position 19 calls requestProducts with the current searchQuery.
        if (position == getCount()-1){ //the last row so we need to reload data
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProductsListActivity.requestProducts(ProductsListActivity.searchQuery);
                }
            });
        }

        if (productData.productName != null)
        {
            // The name is upper-cased and set in bold custom font and black, so a reused row never
            // keeps another style.
            viewHolder.productName.setText(productData.getProductName().toUpperCase());
            Helper.setCustomFontBold(viewHolder.productName, getContext());
            viewHolder.productName.setTextColor(ContextCompat.getColor(getContext(), R.color.my_black));
        } else {
            viewHolder.productName.setText("");
        }

        if (productData.productSummary != null)
        {
            viewHolder.productSummary.setText(productData.getProductSummary());
            Helper.setCustomFont(viewHolder.productSummary, getContext());
            viewHolder.productSummary.setTextColor(ContextCompat.getColor(getContext(), R.color.my_black));
        } else {
            viewHolder.productSummary.setText("");
        }

        // When there is a strike price, it is shown in black and the current price is shown in
        // brico_red. Without one, the strike view is hidden and the price is shown in black.
        if (productData.getProductStrikePrice() != null && !productData.getProductStrikePrice().toString().isEmpty())
        {
            viewHolder.productStrikePrice.setVisibility(View.VISIBLE);
            viewHolder.productStrikePrice.setText(productData.getProductStrikePrice());
            Helper.setCustomFont(viewHolder.productStrikePrice, getContext());
            viewHolder.productStrikePrice.setTextColor(ContextCompat.getColor(getContext(), R.color.my_black));
            viewHolder.productPrice.setText(productData.getProductPrice());
            Helper.setCustomFont(viewHolder.productPrice, getContext());
            viewHolder.productPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.brico_red));
        }else{ //i have no strikeprice
            viewHolder.productStrikePrice.setVisibility(View.GONE);
            // A null price clears the row's previous price text.
            if (productData.productPrice != null)
            {
                viewHolder.productPrice.setText(productData.getProductPrice());
                Helper.setCustomFont(viewHolder.productPrice, getContext());
                viewHolder.productPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.my_black));
            } else {
                viewHolder.productPrice.setText("");
            }
        }

        // The rating is always set, converted through Helper.ratingStars, so reused rows never
        // keep an old star count.
        viewHolder.productRating.setRating(Helper.ratingStars(productData.getRating()));

        return convertView;
    }
}
