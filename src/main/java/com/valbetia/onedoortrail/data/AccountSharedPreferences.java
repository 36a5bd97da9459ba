/*
 * Stores the signed-in account's id, name, auth token, email and password as strings in a private
 * SharedPreferences file named after this class, so every instance shares one store. Writes use
 * apply, which saves asynchronously, and clearAll removes every key.
 */
package com.valbetia.onedoortrail.data;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountSharedPreferences {
    private SharedPreferences accountData;

    public AccountSharedPreferences(Context context) {
        if (accountData == null) {
            accountData = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
        }
    }

    public void setLoginData(String id, String name, String auth) {
        accountData.edit()
                .putString("id", id)
                .putString("name", name)
                .putString("authToken", auth)
                .apply();
    }

    /**
     * Requires an id saved by setLoginData that parses as an integer, so "42" gives 42. With none
     * stored, Integer.valueOf gets null and throws NumberFormatException.
     */
    public int getId() { return Integer.valueOf(accountData.getString("id", null));}

    public String getName() {
        return accountData.getString("name", null);
    }

    public String getAuthToken() {
        return accountData.getString("authToken", null);
    }

    public void setEmail(String emailAddress) {
        accountData.edit()
                .putString("email", emailAddress)
                .apply();
    }

    public void setPassword(String password) {
        accountData.edit()
                .putString("password", password)
                .apply();
    }

    public String getEmail() {
        return accountData.getString("email", null);
    }

    public String getPassword() {
        return accountData.getString("password", null);
    }

    public void clearAll() {
        // Putting null removes a key, so afterwards each getter returns its null default.
        accountData.edit()
                .putString("id", null)
                .putString("name", null)
                .putString("authToken", null)
                .putString("email", null)
                .putString("password", null)
                .apply();
    }
}
