/*
 * Keeps React Native's standard view managers and JavaScript modules unchanged by delegating to a
 * wrapped MainReactPackage, but rebuilds the native module list so that networking runs on a
 * custom OkHttp client. createNativeModules looks up the module named RCTNetworking. It then
 * builds a client with optional certificate pinning, no timeouts, React's cookie jar and an app
 * interceptor, and installs it as the shared client through OkHttpClientProvider. Finally it puts
 * a fresh NetworkingModule in the slot it found.
 */
package com.lanravo.util;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.api.LanravoInterceptor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class LanravoMainReactPackage implements ReactPackage {


    /**
     * A single MainReactPackage, made in the constructor; all three factory methods start from its
     * output.
     */
    private MainReactPackage mMainReactPackage;

    public LanravoMainReactPackage() {
        mMainReactPackage= new MainReactPackage();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return mMainReactPackage.createViewManagers(reactApplicationContext);
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return mMainReactPackage.createJSModules();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = mMainReactPackage.createNativeModules(reactContext);
        // Linear search by module name that stops at the first match, so with the module at index
        // 3 the loop ends with indexOfNetworking = 3.
        int indexOfNetworking = 0;

        while (indexOfNetworking < modules.size() && !modules.get(indexOfNetworking).getName().equals("RCTNetworking")) {
            indexOfNetworking ++;
        }
        // When no networking module is found, the list is returned as the wrapped package built it
        // and the shared client is not replaced.
        if (indexOfNetworking >= modules.size()) {
            return modules;
        }

        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("*.ts.qa.vendor.example", "sha1/5WW3CVnzoqPyUVJvCwG2FDMeyVY=")
                .add("*.ts.qa.vendor.example", "sha1/kX5KDRRDLew7r/fGwdIcmfyE5X8=")
                .add("*.ts.qa.vendor.example", "sha1/rrK4/kR5x6+s6f+HesY0oy12tc8=")
                .add("*.ts.qa.vendor.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                .add("*.ts.qa.vendor.example", "sha256/HnuS3KH4cv7KyV+Vba5v9uIeLr59JBKpcBbBTSRJLgY=")
                .add("payment.qa.vendor.example", "sha1/rrK4/kR5x6+s6f+HesY0oy12tc8=")
                .add("payment.qa.vendor.example", "sha1/5WW3CVnzoqPyUVJvCwG2FDMeyVY=")
                .add("payment.qa.vendor.example", "sha1/kX5KDRRDLew7r/fGwdIcmfyE5X8=")
                .build();
        LanravoPreferences preferences = LanravoPreferences.instance(reactContext);

        OkHttpClient.Builder builder;
        // Pins apply only outside a custom environment; otherwise both branches share the same
        // settings, where a timeout of 0 means no timeout in OkHttp.
        if (!preferences.isCustomEnvironment()) {
            builder = new OkHttpClient.Builder()
                    .certificatePinner(certificatePinner)
                    .connectTimeout(0, TimeUnit.MILLISECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(0, TimeUnit.MILLISECONDS)
                    .cookieJar(new ReactCookieJarContainer());
        }
        else {
            builder = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.MILLISECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(0, TimeUnit.MILLISECONDS)
                    .cookieJar(new ReactCookieJarContainer());
        }

        LanravoInterceptor lanravoInterceptor = (LanravoInterceptor) new LanravoInterceptor.Creator().create();
        builder.retryOnConnectionFailure(true);
        // Added through interceptors() rather than networkInterceptors(), so OkHttp runs it as an
        // application interceptor on each call made with this client.
        builder.interceptors().add(lanravoInterceptor);
        OkHttpClient okHttpClient = builder
                .build();

        // The shared client is swapped before the module is built, so the new NetworkingModule,
        // which takes its client from OkHttpClientProvider, uses this one; it then takes the
        // original module's index.
        OkHttpClientProvider.replaceOkHttpClient(okHttpClient);
        modules.set(indexOfNetworking, new NetworkingModule(reactContext));
        return modules;
    }
}
