package security;

import com.valbetia.onedoortrail.OnedoorApp;

/**
 * The stored password, kept in the account store so that its clearAll removes it too.
 */
public class Password {

    public static void setPassword(String password) {
        OnedoorApp.account.setPassword(password);
    }

    public static String getPassword() {
        return OnedoorApp.account.getPassword();
    }
}
