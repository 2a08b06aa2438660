package com.lanralor.tool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

/**
 * Asks for a Google Play rating, in the app through Play's review flow or on the store page.
 */
public class AppReviewHelper {

    private static final String TAG = "GOOD321_GDToolUtils";

    /**
     * Opens the app's page in the Play Store app, or on the web when no app takes market:// links.
     */
    public static void reviewAppOnGooglePlay(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // If nothing opens the web link either, this second ActivityNotFoundException is not
            // caught and reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Runs Play's in-app review flow; when the flow cannot be requested the store page opens.
     */
    public static void displayInAppReview(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> request) {
                // A failed request, for example on a device without Play services, falls back to
                // the store page.
                if (!request.isSuccessful()) {
                    Log.d(TAG, "in-app review unavailable, opening the store page");
                    reviewAppOnGooglePlay(activity);
                    return;
                }
                // Completion does not tell whether the review dialog was shown or whether a rating
                // was given, so nothing further depends on it.
                manager.launchReviewFlow(activity, request.getResult()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> flow) {
                        Log.d(TAG, "in-app review flow finished");
                    }
                });
            }
        });
    }
}
