/*
 * Turns one CMS component in JSON form into a typed slot: a product list, a link to a product, a
 * link to a category, a search, or a plain link. init_from_json first unwraps a container to its
 * defaultCmsComponent. It then takes an image URL from media, reads productCodes and title, and
 * picks the slot type from urlLink, falling back to a product list when there is no link. It
 * returns null when the component matches none of these. The private factory methods fill only the
 * fields that their type uses.
 */
package com.nortatra.mrbricolage.data;

import com.nortatra.mrbricolage.helpers.Helper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentSlot {

    /**
     * Slot type codes. OTHER is the default, and no factory method here assigns it.
     */
    public final static int SLOT_TYPE_OTHER = 0;
    public final static int SLOT_TYPE_LINK_TO_CATEGORY = 1;
    public final static int SLOT_TYPE_LINK_TO_PRODUCT = 2;
    public final static int SLOT_TYPE_PRODUCT_LIST = 3;
    public final static int SLOT_TYPE_LINK = 4;
    public final static int SLOT_TYPE_SEARCH = 5;

    public String title;
    public String image_url;
    public String link_url;
    public int type = SLOT_TYPE_OTHER;
    public ArrayList<String> products; // should contain only 1 product for product view when type = SLOT_TYPE_LINK_TO_PRODUCT
    public CategoryData category;

    public static ContentSlot init_from_json(String json) throws JSONException {

        JSONObject jsonObject = new JSONObject(json);

        JSONObject currentComponent = null;

        // org.json's getString throws if "container" is missing, so this key is required. The
        // "true" comparison ignores case.
        String isContainer = jsonObject.getString("container");
        if (isContainer != null && isContainer.toLowerCase().equals("true"))
        {
            currentComponent = jsonObject.getJSONObject("defaultCmsComponent");
        }else{
            currentComponent = jsonObject;
        }

        if (currentComponent == null)
        {
            return null;
        }

        String image_url = null;

        if (currentComponent.has("media")){
            JSONObject medias = currentComponent.getJSONObject("media");

            // Image sources are tried in this order: mobile, tablet, desktop, widescreen. If none
            // of them is present, "url" is read from the media object itself.
            if (medias.has("mobile")){
                medias = medias.getJSONObject("mobile");
            }else if (medias.has("tablet")){ //tablet
                medias = medias.getJSONObject("tablet");
            }else if (medias.has("desktop")){ //desktop
                medias = medias.getJSONObject("desktop");
            }else if (medias.has("widescreen")){
                medias = medias.getJSONObject("widescreen");
            }

            image_url = medias.getString("url");
        }


        String productCodesString = null;
        if (currentComponent.has("productCodes")) {
            productCodesString = currentComponent.getString("productCodes");
        }

        String title = null;
        if (currentComponent.has("title")) {
            title = currentComponent.getString("title");
        }

        // Parsing goes on unless there are neither product codes nor an image, or there are
        // product codes but no title. For example, an image alone goes on, codes with a title go
        // on, and codes without a title return null.
        if (!(productCodesString == null && image_url == null) && !(productCodesString != null && title == null)) {

            String urlLink = null;

            if (currentComponent.has("urlLink")) {
                urlLink = currentComponent.getString("urlLink");
            }

                if (urlLink != null)
                {
                    // "/search" is tested before "/p/", so a search link that also contains "/p/"
                    // becomes a search slot. The test is on lower case, but the link is passed on
                    // unchanged.
                    if (urlLink.toLowerCase().contains("/search"))
                    {
                        return init_search(title, image_url, urlLink);
                    }else if (urlLink.toLowerCase().contains("/p/"))
                    {
                        // The product code is the part after the last "/p/". For example,
                        // "/tools/drill/p/12345" gives "12345".
                        String[] urlParts = urlLink.split("/p/");
                        String product = urlParts[urlParts.length - 1];
                        return init_link_to_product(image_url, product);
                    }else
                    {
                        // If the link resolves to a known category, the slot links to that
                        // category; otherwise it becomes a plain link.
                        CategoryData cat = Helper.getCategoryByLink(urlLink, null);
                        if (cat != null)
                        {
                            return init_link_to_category(title, image_url, cat);
                        }else
                            return init_link(title, image_url, urlLink); //global link
                    }
                }else
                if (productCodesString != null) {

                    // Codes are split on single spaces, so "A1 B2 C3" gives three codes, and a
                    // double space would give an empty entry.
                    String[] products = productCodesString.split(" ");

                    return init_product_list(title, products);
                }

            }


        // This is also reached when there is an image but neither a link nor product codes.
        return null;
    }

    private static ContentSlot init_product_list(String title, String[] prodCodesArray)
    {
        ContentSlot rv = new ContentSlot();
        rv.type = SLOT_TYPE_PRODUCT_LIST;
        rv.title = title;
        // The codes are copied into a resizable ArrayList.
        rv.products = new ArrayList<String>(Arrays.asList(prodCodesArray));
        return rv;
    }

    private static ContentSlot init_link(String title, String image_url, String link_url)
    {
        ContentSlot rv = new ContentSlot();
        rv.type = SLOT_TYPE_LINK;
        rv.title = title;
        rv.image_url = image_url;
        rv.link_url = link_url;

        return  rv;
    }

    private static ContentSlot init_link_to_category(String title, String image_url, CategoryData category)
    {
        ContentSlot rv = new ContentSlot();
        rv.type = SLOT_TYPE_LINK_TO_CATEGORY;
        rv.image_url = image_url;
        rv.title = title;
        rv.category = category;
        return rv;
    }

    private static ContentSlot init_link_to_product(String image_url, String product)
    {
        ContentSlot rv = new ContentSlot();
        rv.type = SLOT_TYPE_LINK_TO_PRODUCT;
        rv.products = new ArrayList<String>();
        rv.products.add(product);
        rv.image_url = image_url;
        return rv;
    }


    private static ContentSlot init_search(String title, String image_url, String link_url)
    {
        // Every occurrence of "/search?q=" is removed, so "/search?q=paint" becomes "paint". A
        // link without that exact text is kept as it is.
        String link = link_url.replace("/search?q=", "");
        ContentSlot rv = init_link(title, image_url, link);
        rv.type = SLOT_TYPE_SEARCH;
        return rv;
    }

    @Override
    public String toString()
    {
        return "title: " + title +
                "\nimage_url: " + image_url +
                "\nlink_url: " + link_url +
                "\ntype:  " + type +
                "\nproducts: " + products +
                "\ncategory: " + category;
    }
}
