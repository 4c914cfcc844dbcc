package com.lanravo.util;

/**
 * Enum type for the client (integration partner) settings
 *
 * Add your config param here. Pass in the shared preferences key and default value
 */
public enum GameSetting {


    /**
     * Each constant pairs a preferences key with a default kept as a string; callers parse numbers
     * and booleans themselves.
     */
    CASH_ENABLED ("cash.enabled", "false"),
    HEARTBEAT_STATUS ("heartbeat.status", "CASH"),
    HEARTBEAT_SECONDS("heartbeat.seconds", "5"),
    VERSUS_END_SECONDS("vs.endseconds", "3"),
    VERSUS_MAX_PLAY_AGAIN_Z ("vs.z_play_again.max", "0"),
    VERSUS_MAX_PLAY_AGAIN_CASH ("vs.play_again.max", "1000000"),
    VERSUS_START_BUTTON_INSTANT("vs.start_button.instant", "false"),
    VERSUS_TICKER_TIME("vs.tickertime", "30"),
    OTA_BASE_PACKAGE_URL("theme.base.url", ""),
    CUSTOM_THEME_URL( "theme.custom.url", "");

    private final String key;
    private final String defaultValue;

    /**
     * The key and default are fixed per constant and cannot change at runtime.
     */
    GameSetting(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
