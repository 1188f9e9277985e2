/*
 * Builds a tree of categories from JSON. Each node reads its id, url and subcategories array, and
 * its optional name is passed through Helper.fixText and defaults to "". Each subcategory is
 * parsed by calling the same constructor recursively and gets the parent's id as its mainCategory.
 * A JSONException is printed and not rethrown, so fields read before the failure stay set and the
 * rest stay null.
 */
package com.nortatra.mrbricolage.data;

import com.nortatra.mrbricolage.helpers.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryData {
    public CategoryData parent;
    public String mainCategory;
    public String id, name, url;
    public ArrayList<CategoryData> subcategories = new ArrayList<>();

    public CategoryData(){}
    public CategoryData(JSONObject catJSONData){
        try {
            id = catJSONData.getString("id");
            // Only name is optional. A missing id, url or subcategories key throws, and the
            // exception is caught below.
            if (catJSONData.has("name"))
                name = Helper.fixText(catJSONData.getString("name"));
            else
                name = "";
            url = catJSONData.getString("url");
            ArrayList<JSONObject> subJSONObjects = new ArrayList<>();

            JSONArray subcatJSON_array = catJSONData.getJSONArray("subcategories");
            for (int i = 0 ; i< subcatJSON_array.length(); i++) {
                JSONObject subcatJSON_object = subcatJSON_array.getJSONObject(i);
                subJSONObjects.add(subcatJSON_object);
            }

            // Each child gets this node's id as mainCategory. For example, category "10" with two
            // children gives both children mainCategory "10", while grandchildren get their own
            // parent's id.
            for (JSONObject subJSONObject : subJSONObjects){
                CategoryData subcat = new CategoryData(subJSONObject);
                subcat.mainCategory = id;
                subcategories.add(subcat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getMainCategory() {
        return mainCategory;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<CategoryData> getSubcategories() {
        return subcategories;
    }

    @Override
    public String toString() {
        // Subcategories are printed through their own toString, so the output covers the whole
        // subtree.
        return "maincategory: " + mainCategory +
                ", id: " + id +
                ", name: " + name +
                ", url: " + url +
                ", subcategories: " + subcategories;
    }
}
