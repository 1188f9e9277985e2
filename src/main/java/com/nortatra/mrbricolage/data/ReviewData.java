/*
 * Builds a read-only review record from one review JSON object, passes each text value through
 * Helper.fixText and exposes it through getters. Parsing runs in the constructor in a fixed order.
 * The first missing or mistyped key throws a JSONException, which is caught and printed, so every
 * field after that point stays null.
 */
package com.nortatra.mrbricolage.data;

import android.content.Context;

import com.nortatra.mrbricolage.R;
import com.nortatra.mrbricolage.helpers.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewData {
    private String reviewID, author_alias,description,title,date;
    private String author_name, author_uid;
    private String rating;

    public ReviewData(JSONObject reviewJSON, Context context) {

        try {
            // The id is stored exactly as read; it is the only value here that does not go through
            // Helper.fixText.
            reviewID= reviewJSON.getString("id");

            // The Context is used only in the branch where "alias" is absent, in which case the
            // author alias becomes the app's anonymous text.
            if(reviewJSON.has("alias")){
                author_alias=Helper.fixText(reviewJSON.getString("alias"));
            }else{
                author_alias=context.getString(R.string.anonymous_txt);
            }

            description=Helper.fixText(reviewJSON.getString("comment"));
            title=Helper.fixText(reviewJSON.getString("headline"));
            date=Helper.fixText(reviewJSON.getString("date"));
            rating=Helper.fixText(reviewJSON.getString("rating"));

            // "principal" is a nested object that supplies the author's name and uid. If it is
            // missing, both of those fields stay null.
            JSONObject principalJSON= reviewJSON.getJSONObject("principal");

            author_name=Helper.fixText(principalJSON.getString("name"));
            author_uid=Helper.fixText(principalJSON.getString("uid"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getReviewID() {
        return reviewID;
    }

    public String getAuthor_alias() {
        return author_alias;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public String getAuthor_uid() {
        return author_uid;
    }

    public String getRating() {
        return rating;
    }
}
