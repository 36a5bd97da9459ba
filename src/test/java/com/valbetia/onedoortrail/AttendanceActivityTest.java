/*
 * Robolectric tests of the events screen against the local RestServer. Each test logs in through
 * the login screen, opens the dashboard and reads the event cards keyed by course name. They cover
 * card texts and icons, the empty state, refresh, the sign-up link, logout, deleting an event and
 * the new login after a stale token. Several tests change server state directly with post, then
 * act in the UI and check both the screen and the server.
 */
package com.valbetia.onedoortrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.valbetia.onedoortrail.rest.Sender;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import security.Password;

@RunWith(RobolectricTestRunner.class)
public class AttendanceActivityTest extends AppTestCase {

    /**
     * Returns a card's start, checkpoint-count and team texts, in the same order as the expected
     * lists below.
     */
    private static String[] card(View card) {
        return new String[]{text(card, R.id.attendanceCardStart), text(card, R.id.attendanceCardCheckpointCount),
                text(card, R.id.attendanceCardTeam)};
    }

    /**
     * Reads the resource id the card image's background drawable was created from, so it can be
     * compared with mipmap ids.
     */
    private static int icon(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.attendanceCardImage)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void eventsShowOneCardEach() {
        AttendanceActivity dashboard = dashboard("elek@example.com", "titok");
        Map<String, View> cards = cards(dashboard);

        assertEquals("Teszt Elek", text(dashboard.getWindow().getDecorView(), R.id.dashboardLabelName));
        // cards returns a TreeMap, so the keys come out sorted by course name, not in pager order.
        assertEquals(Arrays.asList("Mecsek Ultra Trail", "Misina Trail"), Arrays.asList(cards.keySet().toArray()));
        assertEquals(Arrays.asList("2026.12.20 09:00", "3 ponton", "Egyedül"), Arrays.asList(card(cards.get("Mecsek Ultra Trail"))));
        assertEquals(Arrays.asList("2027.01.10 08:30", "2 ponton", "Csapatban (2)"), Arrays.asList(card(cards.get("Misina Trail"))));
        assertEquals(R.mipmap.run_alone, icon(cards.get("Mecsek Ultra Trail")));
        assertEquals(R.mipmap.walk_team, icon(cards.get("Misina Trail")));
        // With at least one event the empty label is GONE, not merely invisible.
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboardEmptyLabel).getVisibility());
    }

    @Test
    public void noEventsShowTheEmptyLabel() {
        // The second account has no events, so the dashboard hides the pager and shows the empty
        // label instead.
        AttendanceActivity dashboard = dashboard("anna@example.com", "jelszo");

        assertEquals("Kiss Anna", text(dashboard.getWindow().getDecorView(), R.id.dashboardLabelName));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboardEmptyLabel).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboardPager).getVisibility());
    }

    @Test
    public void refreshShowsTheServersCurrentList() throws Exception {
        AttendanceActivity dashboard = dashboard("elek@example.com", "titok");
        // Cancels event 11 on the server without the app knowing, using the token the app received
        // at login, so only a fresh fetch can reveal the change.
        post("cancel", "{\"id\":1,\"authToken\":\"" + OnedoorApp.account.getAuthToken() + "\",\"eventId\":11}");

        dashboard.findViewById(R.id.dashboardButtonRefresh).performClick();
        // Waits until no message is showing, which the test takes as the end of the refresh.
        waitFor(() -> !app().message.isShowing());

        // Only the event still on the server remains, so refresh replaces the cards rather than
        // adding to them.
        assertEquals(Arrays.asList("Misina Trail"), Arrays.asList(cards(dashboard).keySet().toArray()));
    }

    @Test
    public void signUpOpensTheWebPageForTheAccount() {
        AttendanceActivity dashboard = dashboard("elek@example.com", "titok");

        // The sign-up button starts the web screen; the test reads only the started intent and
        // never launches it.
        dashboard.findViewById(R.id.dashboardButtonAttendance).performClick();
        Intent intent = nextStarted();

        assertEquals(WebContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Jelentkezés", intent.getStringExtra("title"));
        // The URL is built on Sender.URL, so here it points at the local server.
        assertEquals(Sender.URL + "/?mobil=1&type=android", intent.getStringExtra("url"));
    }

    @Test
    public void logoutClearsTheStoresAndOpensTheLogin() {
        AttendanceActivity dashboard = dashboard("elek@example.com", "titok");
        // A running-state value is set first so that the test can show logout resets that store as
        // well, not only the account.
        OnedoorApp.running.setActualCheckpoint(1);

        dashboard.findViewById(R.id.dashboardButtonLogout).performClick();

        assertTrue(dashboard.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(app().isLoggedIn());
        assertNull(OnedoorApp.account.getEmail());
        // Null here means the encrypted password is gone from the account store, not just the
        // plain account fields.
        assertNull(Password.getPassword());
        assertTrue(OnedoorApp.events.getEvents().isEmpty());
        // 0 is the reset value, replacing the 1 set before logout.
        assertEquals(0, OnedoorApp.running.getActualCheckpoint());
    }

    @Test
    public void deleteAsksFirstThenDropsTheEvent() throws Exception {
        AttendanceActivity dashboard = dashboard("elek@example.com", "titok");
        View deleteEvent = cards(dashboard).get("Mecsek Ultra Trail").findViewById(R.id.deleteEvent);

        // The first click only asks for confirmation; its negative button must leave both the
        // cards and the server untouched.
        deleteEvent.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets anything the dialog posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app().message.isShowing());
        // Both cards remain, so the negative button removed nothing.
        assertEquals(2, cards(dashboard).size());

        // The same view is clicked again; it is still attached because nothing was removed.
        deleteEvent.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the card is gone and no message is showing.
        waitFor(() -> cards(dashboard).size() == 1 && !app().message.isShowing());

        assertEquals(Arrays.asList("Misina Trail"), Arrays.asList(cards(dashboard).keySet().toArray()));
        // Asks the server for the account's events directly; one remaining proves the delete
        // reached the server and did not just leave the screen.
        assertEquals(1, post("events", "{\"id\":1,\"authToken\":\"" + OnedoorApp.account.getAuthToken() + "\"}")
                .getAsJsonObject("data").getAsJsonArray("events").size());
    }

    @Test
    public void staleTokenLogsInAgainAndRepeatsTheRequest() throws Exception {
        AttendanceActivity dashboard = dashboard("elek@example.com", "titok");
        // Keeps the token the app holds, which is about to go stale.
        String stale = OnedoorApp.account.getAuthToken();
        // Logging in again as another client gives the account a new token on the server, which
        // makes the app's stored token stale.
        post("login", "{\"username\":\"elek@example.com\",\"password\":\"titok\"}");

        dashboard.findViewById(R.id.dashboardButtonRefresh).performClick();
        // Refresh fails on the old token, the app logs in again, stores the new token and repeats
        // the request; the wait ends once the token has changed and no message is showing.
        waitFor(() -> !stale.equals(OnedoorApp.account.getAuthToken()) && !app().message.isShowing());

        // Both cards are back, so the repeated request returned the full list.
        assertEquals(2, cards(dashboard).size());
        // The app's new token is accepted by the server for another request, so the app stored the
        // token the server currently holds.
        assertTrue(post("events", "{\"id\":1,\"authToken\":\"" + OnedoorApp.account.getAuthToken() + "\"}")
                .get("success").getAsBoolean());
    }
}
