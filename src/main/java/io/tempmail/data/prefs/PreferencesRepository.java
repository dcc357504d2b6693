/*
 * Keeps the chosen language, the analytics choice and the last email in a private prefs file,
 * saving each change with apply, which writes to disk in the background; storing a null language
 * or email removes its key, so later reads give null.
 */
package io.tempmail.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.tempmail.utils.language.Language;

public class PreferencesRepository {

    private final SharedPreferences prefs;

    public PreferencesRepository(Context context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public Language getLang() {
        String lang = prefs.getString("lang", null);
        // valueOf throws if the stored name matches no constant.
        return lang == null ? null : Language.valueOf(lang);
    }

    public void setLang(Language lang) {
        prefs.edit().putString("lang", lang == null ? null : lang.name()).apply();
    }

    public boolean getIsAnalyticsEnabled() {
        // Analytics count as on until turned off.
        return prefs.getBoolean("analytics_enabled", true);
    }

    public void setIsAnalyticsEnabled(boolean enabled) {
        prefs.edit().putBoolean("analytics_enabled", enabled).apply();
    }

    public String getLastEmailModel() {
        return prefs.getString("last_email", null);
    }

    public void setLastEmailModel(String email) {
        prefs.edit().putString("last_email", email).apply();
    }
}
