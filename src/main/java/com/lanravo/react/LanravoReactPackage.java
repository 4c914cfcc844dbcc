/*
 * Registers the app's native modules and its one view manager with React Native; JS reaches each
 * module by the name its getName returns, e.g. ReactStyleManager. Each call builds fresh
 * instances, and building ReactVersusManagerModule also replaces that class's static context.
 */
package com.lanravo.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.util.ExtraDimensionsModule;

import java.util.ArrayList;
import java.util.List;

import br.com.vizir.rn.paypal.PayPal;

/**
 * The project's own native modules and view managers.
 */
public class LanravoReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LanravoModule(reactContext));
        modules.add(new ReactStyleManagerModule(reactContext));
        modules.add(new ReactVersusManagerModule(reactContext));
        modules.add(new ExtraDimensionsModule(reactContext));
        modules.add(new PayPal(reactContext));
        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // Empty, because this package adds no JavaScript modules.
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> managers = new ArrayList<>();
        managers.add(new BeveledButtonViewManager());
        return managers;
    }
}
