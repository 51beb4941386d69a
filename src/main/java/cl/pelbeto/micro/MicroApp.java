package cl.pelbeto.micro;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cl.pelbeto.micro.billing.MicroIab;

public class MicroApp extends Application {

    private static MicroApp instance;
    private static final Installation installation = new Installation();
    /**
     * Set by Micro once billing is set up; without it nothing is owned.
     */
    static MicroIab microIab;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // An install that already held favorites before the limit was stored keeps the older,
        // higher limit.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains(Preferences.KEY_MAX_FAVORITES)) {
            int max = new UserQueryDataBase(this).getCount() > 0 ? UserQueryDataBase.MAX_FAVORITES_OLD : UserQueryDataBase.MAX_FAVORITES;
            prefs.edit().putInt(Preferences.KEY_MAX_FAVORITES, max).apply();
        }
    }

    public static Installation getInstallation() {
        return installation;
    }

    public static boolean hasProPack() {
        return microIab != null && microIab.hasProPack();
    }

    public static int getMaxFavorites() {
        if (hasProPack())
            return UserQueryDataBase.MAX_FAVORITES_PRO;
        return PreferenceManager.getDefaultSharedPreferences(instance).getInt(Preferences.KEY_MAX_FAVORITES, UserQueryDataBase.MAX_FAVORITES);
    }
}
