// Stand-in for React Native's OkHttpClientProvider: the shared client JS networking uses.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    private static OkHttpClient sClient;

    /**
     * A plain client until one is installed with replaceOkHttpClient.
     */
    public static OkHttpClient getOkHttpClient() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    public static void replaceOkHttpClient(OkHttpClient client) {
        sClient = client;
    }
}
