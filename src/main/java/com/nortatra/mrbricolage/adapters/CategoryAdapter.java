/*
 * Shows a list of categories as list rows, with one extra row added at the end whose name is the
 * "show all" string. getCount reports one more item than the backing list, and getItem maps that
 * last position to the extra entry, so the two methods must stay in step. getView reads a colour
 * from the "APP_COLOR" preferences on every call and reuses row views through a holder kept in the
 * view tag. It colours each category name and shows a ">>" marker when the category has
 * subcategories.
 */
package com.nortatra.mrbricolage.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortatra.mrbricolage.R;
import com.nortatra.mrbricolage.data.CategoryData;
import com.nortatra.mrbricolage.helpers.Helper;

import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter<CategoryData> {
    /**
     * Extra trailing entry built with the no-argument constructor, so its subcategory list is
     * empty and getView never shows ">>" for it.
     */
    private CategoryData showAll;
    public CategoryAdapter(Activity activity, ArrayList<CategoryData> resource) {
        super(activity, R.layout.category_item_layout, resource);
        showAll = new CategoryData();
        showAll.name = activity.getString(R.string.showAll);
    }

    @Override
    public CategoryData getItem(int position) {
        // With three categories getCount returns 4, so position 3 returns showAll and positions 0
        // to 2 come from the backing list.
        if (position == getCount()-1) //last item
            return showAll;


        return super.getItem(position);
    }

    private static class ViewHolder {
        TextView cat_name;
        TextView cat_has_sub;
    }
    @Override
    public int getViewTypeCount() {
        return 1; //we have all the listview rows with same layout
    }

    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getCount() {
        return super.getCount() + 1; //add one for the "All" category option
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CategoryData categoryData = getItem(position);

        ViewHolder viewHolder;


        // The colour is read again for every row; if no COLOR_ID has been stored, my_black is
        // used.
        SharedPreferences prefs = getContext().getSharedPreferences("APP_COLOR", Context.MODE_PRIVATE);
        int colorID = prefs.getInt("COLOR_ID", ContextCompat.getColor(getContext(), R.color.my_black));
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.category_item_layout, parent, false);

            viewHolder.cat_name = convertView.findViewById(R.id.cat_name);
            viewHolder.cat_has_sub = convertView.findViewById(R.id.cat_has_sub);

            // The holder is stored in the tag so that reused rows can skip findViewById.
            convertView.setTag(viewHolder);
        }else
        {
            Helper.changeTextColor(parent, getContext(), true);
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (categoryData.getName() != null)
        {
            viewHolder.cat_name.setText(categoryData.getName());
        }

        if (categoryData.getSubcategories().size() > 0){
            viewHolder.cat_has_sub.setText(">>");
            viewHolder.cat_has_sub.setTextColor(colorID);
        }

        viewHolder.cat_name.setTextColor(colorID);
        Helper.changeTextColor(parent, getContext(), true);
        return convertView;

    }
}
