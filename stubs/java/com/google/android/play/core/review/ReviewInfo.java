// Stand-in for Play Core's ReviewInfo: the ticket a review request hands to the launch.
package com.google.android.play.core.review;

public class ReviewInfo {

    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
