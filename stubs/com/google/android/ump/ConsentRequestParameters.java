// Stand-in for UMP's ConsentRequestParameters: accepted and ignored.
package com.google.android.ump;

/**
 * Drops the under-age flag, which real UMP parameters keep.
 */
public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
