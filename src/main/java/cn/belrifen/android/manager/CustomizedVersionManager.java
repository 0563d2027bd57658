package cn.belrifen.android.manager;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.model.Config;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Customized builds: reads config.json and the logo it names from the app's assets.
 */
public class CustomizedVersionManager {

    /**
     * Taken when the instance is created, so Belrifen.getContext() must already return a context
     * by then.
     */
    private AssetManager assets = Belrifen.getContext().getAssets();

    /**
     * Whether the assets root holds this file.
     * 
     * @param assetName file name in the assets root
     * @return true when present
     */
    public boolean isHave(String assetName) {
        try {
            // Lists only the assets root and matches the exact name; files in subfolders are not
            // found.
            return Arrays.asList(assets.list("")).contains(assetName);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads a JSON config in the assets, keys "host" and "logo".
     * 
     * @param fileName file name in the assets
     * @return the config, null when unreadable
     */
    public Config getJsonFromAssetsFile(String fileName) {
        Config config = null;
        try {
            // optString gives "" for a missing key, so a config is built even when "host" or
            // "logo" is absent.
            JSONObject json = new JSONObject(readAsset(fileName));
            config = new Config();
            config.setHost(json.optString("host"));
            config.setLogo(json.optString("logo"));
        } catch (IOException e) {
            Log.w(CustomizedVersionManager.class.getName(), e.getMessage(), e);
        } catch (JSONException e) {
            Log.w(CustomizedVersionManager.class.getName(), e.getMessage(), e);
        }
        return config;
    }

    /**
     * Reads an image in the assets.
     * 
     * @param fileName file name in the assets
     * @return the bitmap, null when missing or not an image
     */
    public Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        try {
            InputStream is = assets.open(fileName);
            // decodeStream returns null for data that is not an image; no exception is thrown.
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.w(CustomizedVersionManager.class.getName(), e.getMessage(), e);
        }
        return image;
    }

    private String readAsset(String fileName) throws IOException {
        InputStream is = assets.open(fileName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        is.close();
        // Decoded only after all bytes are read, so a multi-byte UTF-8 character split across 1 KB
        // reads stays whole.
        return out.toString("UTF-8");
    }
}
