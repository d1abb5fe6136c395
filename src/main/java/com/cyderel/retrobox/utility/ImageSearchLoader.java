/*
 * Runs one image search for a box-art name on its own thread and, if the search returns at least
 * one hit, downloads the first hit's image into the public bitmap field. The constructor builds
 * the request URL, run sends the JSON query and starts the download, and bitmap stays null on any
 * failure. Callers read bitmap after the thread has finished, for example after join.
 */
package com.cyderel.retrobox.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ImageSearchLoader extends Thread {

    private final String tag = this.getClass().getSimpleName();
    /**
     * The endpoint can be overridden by a system property. The fixed parameters come first and q=
     * comes last, so the constructor can append the search terms directly.
     */
    private final String searchUrlPrefix = System.getProperty("retrobox.imagesearch.url", "https://www.googleapis.com/customsearch/v1") + "?" +
            "key=YOUR_API_KEY&" +
            "cx=YOUR_SEARCH_ENGINE_ID&" +
            "searchType=image&" +
            "imgSize=large&" +
            "q=";
    private String searchUrl = searchUrlPrefix;
    public URL url;
    public Bitmap bitmap;

    public ImageSearchLoader(String systemName, String boxartName) {
        // systemName is appended as given, while boxartName is percent-encoded: "Super Mario"
        // becomes "Super+Mario". If encoding fails, the box-art part is empty.
        searchUrl += systemName;
        String queryName = "";
        try {
            queryName = URLEncoder.encode(boxartName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        searchUrl += queryName + "&alt=json";
        // Only the query part is logged so the API key stays out of the log
        Log.d(tag, "[Query] " + searchUrl.substring(searchUrlPrefix.length()));
        try {
            // On a malformed URL, url stays null.
            url = new URL(searchUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        String imageUrl = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");

            // Any status other than 200 ends the thread with bitmap left null.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(tag, "Failed : HTTP error code : " + urlConnection.getResponseCode());
                return;
            }

            BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            JSONTokener jsonTokener = new JSONTokener(sb.toString());
            try {
                JSONObject jsonObject = new JSONObject(jsonTokener);
                // A response with no "items" key or an empty array throws JSONException, which
                // leaves imageUrl null, so nothing is downloaded.
                JSONArray items = jsonObject.getJSONArray("items");
                JSONObject item0 = items.getJSONObject(0);
                // Only the "link" field of the first hit is used.
                imageUrl = item0.getString("link");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            urlConnection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (imageUrl != null) {
            bitmap = downloadBitmap(imageUrl);
        }
    }

    private Bitmap downloadBitmap(String imageUrl) {
        Bitmap image = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(imageUrl);

            // The response code isn't checked. decodeStream returns null for a body that isn't an
            // image, and I/O errors also yield null.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            image = BitmapFactory.decodeStream(inputStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // image not available, return null
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return image;
    }

}
