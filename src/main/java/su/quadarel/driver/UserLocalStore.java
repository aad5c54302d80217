/*
 * Persists the signed-in driver's credentials, session headers, cached trips feed and last
 * location in one private SharedPreferences file, together with a separate signed-in flag.
 * storeUserData writes every User field and getLoggedInUser rebuilds a User from the same keys, so
 * the two must keep the same key names. The flag is written and read apart from the user data, so
 * changing one never touches the other.
 */
package su.quadarel.driver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the logged-in user and the signed-in flag in the app's SharedPreferences.
 */
public class UserLocalStore {

    public static final String SP_NAME = "userDetails";
    SharedPreferences userLocalDatabase;

    public UserLocalStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the file belongs to this app alone.
        userLocalDatabase = context.getSharedPreferences(SP_NAME, 0);
    }

    public void storeUserData(User user) {
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putString("login", user.login);
        spEditor.putString("password", user.password);
        spEditor.putString("access_token", user.access_token);
        spEditor.putString("token_type", user.token_type);
        spEditor.putString("client", user.client);
        spEditor.putString("expiry", user.expiry);
        spEditor.putString("uid", user.uid);
        spEditor.putString("allmyracesfeed", user.allmyracesfeed);
        spEditor.putString("lastLocation", user.lastLocation);
        // commit writes synchronously, so a read made right after it sees the new values.
        spEditor.commit();
    }

    /**
     * A field never stored comes back as null.
     */
    public User getLoggedInUser() {
        // Arguments are positional, so swapping two here would return one header under another's
        // name; note that client comes before access_token, unlike the write order above.
        return new User(
                userLocalDatabase.getString("login", null),
                userLocalDatabase.getString("password", null),
                userLocalDatabase.getString("client", null),
                userLocalDatabase.getString("access_token", null),
                userLocalDatabase.getString("token_type", null),
                userLocalDatabase.getString("expiry", null),
                userLocalDatabase.getString("uid", null),
                userLocalDatabase.getString("allmyracesfeed", null),
                userLocalDatabase.getString("lastLocation", null));
    }

    public void setUserLoggedIn(boolean loggedIn) {
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();
        spEditor.putBoolean("loggedIn", loggedIn);
        spEditor.commit();
    }

    public boolean getUserLoggedIn() {
        // Defaults to false, so a fresh install or cleared data counts as signed out.
        return userLocalDatabase.getBoolean("loggedIn", false);
    }
}
