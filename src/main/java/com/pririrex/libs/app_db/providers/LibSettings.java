package com.pririrex.libs.app_db.providers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Settings of the launcher-activities database.
 */
public class LibSettings extends SimpleSettingsProvider {

    /**
     * The key every SimpleSettings call uses to reach this provider.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    private static final String KEY_DEVICE_LANGUAGE = "device_language";

    @Override
    protected String getDatabaseFileName() {
        // Renaming the file leaves the stored settings behind, under the old name.
        return "app-db.5b81ef21-4cdd-433a-a649-3637e938013f.lib-settings.sqlite";
    }

    /**
     * @return the device language that the database was last built in, or {@code null}
     */
    @Nullable
    public static String getDeviceLanguage(@NonNull Context context) {
        // Returns null until updateDeviceLanguage has run once.
        return SimpleSettings.getValue(context, CLASS, KEY_DEVICE_LANGUAGE);
    }

    /**
     * Stores the device's current language.
     */
    public static void updateDeviceLanguage(@NonNull Context context) {
        // Stores only the language code: for example, "en" for an en_US locale.
        SimpleSettings.setValue(context, CLASS, KEY_DEVICE_LANGUAGE,
                context.getResources().getConfiguration().locale.getLanguage());
    }
}
