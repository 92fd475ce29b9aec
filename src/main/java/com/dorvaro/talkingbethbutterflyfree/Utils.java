/*
 * Static helpers for the main screen. They check the video file against a stored hash, report
 * network and storage state, show the app's alert dialogs, and open store and social pages in
 * whatever app handles a view intent. The store link is built from the running package name, and
 * both the share path and the rating path reuse it.
 */
package com.dorvaro.talkingbethbutterflyfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.appbrain.AppBrain;
import com.dorvaro.utils.MD5;

import java.io.File;

public class Utils {
    /** True only when the file exists and its MD5 equals md5; an empty hash is never ready. */
    public static boolean isVideoFileReady(String md5, String path) {
        // calculateMD5 returns null for an unreadable or missing file, and equals(null) is false,
        // so such a file fails here without an exception.
        return md5 != null && md5.equals(MD5.calculateMD5(new File(path)));
    }

    public static boolean isInternetConnectionActive(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the call gives null, which counts as offline; a network that
        // exists but isn't connected is offline too.
        return info != null && info.isConnected();
    }

    public static boolean isExternalStoragePresent(Context context) {
        // Only the plain mounted state counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle(title).setMessage(message).setNegativeButton("Ok", null).show();
    }

    public static void openFacebookShareIntent(Activity activity) {
        // The store link is percent-encoded so that its ? and = stay inside the sharer's u
        // parameter instead of ending it.
        openUrl(activity, "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(storeUrl(activity)));
    }

    public static void openFacebookLikeIntent(Activity activity) {
        openUrl(activity, activity.getString(R.string.facebook_page_url));
    }

    public static void showReviewAlertDialog(final Activity activity) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle("Rate this app")
                .setMessage("Do you like " + activity.getString(R.string.app_name) + "? Please rate it in the store.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openUrl(activity, storeUrl(activity));
                    }
                })
                .setNegativeButton("No", null).show();
    }

    /** The ads go away once three of the listed apps are installed, as incentivizedUpgrade() checks. */
    public static void showNoAdsAlert(final Activity activity) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle("No ads")
                .setMessage("Install three of our other free apps, and the ads go away for good.")
                .setPositiveButton("Free apps", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppBrain.getAds().showOfferWall(activity);
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private static String storeUrl(Activity activity) {
        // For this package the link ends in id=com.dorvaro.talkingbethbutterflyfree.
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    private static void openUrl(Activity activity, String url) {
        // If no installed app handles the URL, startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
