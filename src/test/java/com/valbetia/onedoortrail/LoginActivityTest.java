/*
 * Robolectric tests of the login screen against the local RestServer. A good login stores the
 * account, the encrypted password and the events and hands over to the events screen; a wrong
 * password leaves the server's message on screen; a stored token skips the form. They also check
 * that two requests sent at once each reach their own handler, and that the registration and
 * forgotten-password buttons load the right pages in the web screen.
 */
package com.valbetia.onedoortrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;

import com.valbetia.onedoortrail.components.frame.Header;
import com.valbetia.onedoortrail.data.AccountSharedPreferences;
import com.valbetia.onedoortrail.rest.Sender;
import com.valbetia.onedoortrail.rest.request.Login;
import com.valbetia.onedoortrail.rest.response.Response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import security.Password;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestCase {

    @Test
    public void logInStoresTheAccountAndOpensTheEvents() {
        LoginActivity login = login("elek@example.com", "titok");

        // The login screen finishes itself once it hands over to the events screen.
        assertTrue(login.isFinishing());
        assertEquals(AttendanceActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, OnedoorApp.account.getId());
        assertEquals("Teszt Elek", OnedoorApp.account.getName());
        assertTrue(app().isLoggedIn());
        assertEquals("elek@example.com", OnedoorApp.account.getEmail());
        // The password decrypts to the typed text, while the next check proves that text appears
        // nowhere in the account store's raw preferences, so only the encrypted form is saved.
        assertEquals("titok", Password.getPassword());
        assertFalse(app().getSharedPreferences(AccountSharedPreferences.class.getName(), Context.MODE_PRIVATE)
                .getAll().toString().contains("titok"));
        // The login answer carries the events, so both are cached without a separate events
        // request.
        assertEquals(2, OnedoorApp.events.getEvents().size());
        // The password field's inner EditText must mask its input: the text class combined with
        // the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) login.findViewById(R.id.loginFieldPassword).findViewById(R.id.field_input)).getInputType());
    }

    @Test
    public void requestsSentTogetherEachGetTheirOwnAnswer() {
        // A concurrent map, because the handlers may be called off the test thread.
        Map<String, String> names = new ConcurrentHashMap<>();
        String[][] accounts = {{"elek@example.com", "titok"}, {"anna@example.com", "jelszo"}};
        Login[] requests = {new Login(accounts[0][0], accounts[0][1], ""), new Login(accounts[1][0], accounts[1][1], "")};
        for (int i = 0; i < requests.length; i++) {
            // Copying the email into a local for each loop pass ties each handler to its own
            // account, even if the answers come back out of order.
            String email = accounts[i][0];
            Sender.send(app(), "login", requests[i], new Sender.RequestHandler() {
                public void onComplete(Response response) {
                    // If the answers were crossed, each email would end up holding the other
                    // account's name.
                    names.put(email, response.getData().optString("name"));
                }

                public void onError(Response response) {
                    // An error stores the message instead, so a failure still fills the map and
                    // fails the checks below rather than timing out.
                    names.put(email, response.getMessage());
                }

                public void onReauth() {
                }
            });
        }
        // Both handlers have to report before the checks run.
        waitFor(() -> names.size() == 2);

        assertEquals("Teszt Elek", names.get("elek@example.com"));
        assertEquals("Kiss Anna", names.get("anna@example.com"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        // A known account with a wrong password.
        LoginActivity login = login("elek@example.com", "rossz");

        // The server's message stays on screen as the message title.
        assertEquals("Hibás e-mail cím vagy jelszó!", messageText());
        assertFalse(login.isFinishing());
        // Null means no activity was started.
        assertNull(nextStarted());
        assertFalse(app().isLoggedIn());
    }

    @Test
    public void storedTokenHandsStraightToTheEvents() {
        // Writes id, name and token straight into the account store before the screen is built,
        // with no server call.
        OnedoorApp.account.setLoginData("1", "Teszt Elek", "token");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // With a stored token the screen hands over during setup and finishes before the form is
        // used.
        assertTrue(login.isFinishing());
        assertEquals(AttendanceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void registrationAndForgottenPasswordPagesOpenInTheWebView() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // buttons, titles and paths are parallel arrays read with the same index.
        int[] buttons = {R.id.loginRegistrationButton, R.id.loginForgotPasswordButton};
        String[] titles = {"Regisztráció", "Elfelejtett jelszó"};
        String[] paths = {"/regisztracio/", "/elfelejtett-jelszo/"};

        for (int i = 0; i < buttons.length; i++) {
            login.findViewById(buttons[i]).performClick();
            Intent intent = nextStarted();
            // Builds the web screen from the captured intent so its header and loaded URL can be
            // read.
            WebContentActivity web = Robolectric.buildActivity(WebContentActivity.class, intent).setup().get();

            assertEquals(titles[i], ((Header) web.findViewById(R.id.webContentHeader)).getTitle());
            // The loaded URL is Sender.URL followed by the page path and a fixed query.
            assertEquals(Sender.URL + paths[i] + "?mobil=true&type=android",
                    shadowOf((WebView) web.findViewById(R.id.webContentView)).getLastLoadedUrl());
            // The header's back button closes the web screen.
            web.findViewById(R.id.headerBackButton).performClick();
            assertTrue(web.isFinishing());
        }
    }
}
