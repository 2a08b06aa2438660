// Stand-in for Play Core's ReviewManager. Requesting and launching the flow complete; Play's
// rating sheet is not rebuilt here, so the launch only logs which app it was for.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<ReviewInfo>(true, new ReviewInfo(context.getPackageName()));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        Log.d("ReviewManager", "review flow shown for " + info.packageName);
        return new Task<Void>(true, null);
    }
}
