package io.tempmail.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.tempmail.utils.language.Language;

public class PreferencesRepository {

    private final SharedPreferences preferences;

    public PreferencesRepository(Context context) {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public Language getLang() {
        String lang = preferences.getString("lang", null);
        return lang == null ? null : Language.valueOf(lang);
    }

    public void setLang(Language lang) {
        preferences.edit().putString("lang", lang == null ? null : lang.name()).apply();
    }

    public boolean getIsAnalyticsEnabled() {
        return preferences.getBoolean("analytics_enabled", true);
    }

    public void setIsAnalyticsEnabled(boolean enabled) {
        preferences.edit().putBoolean("analytics_enabled", enabled).apply();
    }

    public String getLastEmailModel() {
        return preferences.getString("last_email", null);
    }

    public void setLastEmailModel(String email) {
        preferences.edit().putString("last_email", email).apply();
    }
}
