// Stand-in for Google Mobile Ads' PublisherAdRequest: what a banner asks for. No ad is ever
// served, so the keywords are not kept.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {

        public Builder addKeyword(String keyword) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
