/*
 * React Native module registered under the name ExtraDimensions. Its constants go to JS as a map;
 * each is looked up as a platform dimen resource by name and divided by the screen density to give
 * dp.
 */
package com.lanravo.util;

import android.content.res.Resources;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives JS the screen's extra dimensions, in dp: the status bar and soft menu bar heights.
 */
public class ExtraDimensionsModule extends ReactContextBaseJavaModule {

    public ExtraDimensionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ExtraDimensions";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("STATUS_BAR_HEIGHT", getSystemDimension("status_bar_height"));
        constants.put("SOFT_MENU_BAR_HEIGHT", getSystemDimension("navigation_bar_height"));
        return constants;
    }

    /**
     * The system dimension of that name in dp, or 0 when the system has none.
     */
    private float getSystemDimension(String name) {
        Resources resources = getReactApplicationContext().getResources();
        // Looks the resource up by name in the android package; 0 means the device defines no such
        // dimen.
        int id = resources.getIdentifier(name, "dimen", "android");
        if (id == 0) {
            return 0;
        }
        // Pixels over density gives dp; e.g. 72 px at density 3 is 24 dp.
        return resources.getDimensionPixelSize(id) / resources.getDisplayMetrics().density;
    }

    public void destroy() {
        // Nothing is held beyond the context, so there is nothing to release.
    }
}
