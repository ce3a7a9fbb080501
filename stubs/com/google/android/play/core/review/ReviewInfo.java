// Stand-in for Play in-app review's ReviewInfo: an opaque ticket from requestReviewFlow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
