/*
 * Robolectric tests of the running screen. Each test logs in, starts the first event from its card
 * or from stored running state, feeds GPS fixes through the shadow location manager and presses
 * the check button. They cover the way to the first checkpoint, the GPS and permission alerts,
 * waiting for a first fix, stopping GPS while away, check-ins that sync or stay cached on failure,
 * finishing with the server's time, reopening at a stored checkpoint, the map link and giving up.
 * Server-side effects are read back through openEvents, which counts the events a fresh login
 * returns.
 */
package com.valbetia.onedoortrail;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valbetia.onedoortrail.rest.Sender;
import com.valbetia.onedoortrail.rest.model.Checkpoint;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RunningActivityTest extends AppTestCase {

    /** 2026-12-20 09:00:00 UTC */
    private static final long START = 1797757200000L;
    /** The Mecsek event's checkpoints, in order: Rajt, Tubes kilátó, Cél. */
    private static final double[][] CHECKPOINTS = {{46.0816, 18.2232}, {46.1022, 18.2041}, {46.0939, 18.2437}};

    /** Logs in and starts the Mecsek event from its card; returns the intent it starts. */
    private static Intent startEvent() {
        // A full login and dashboard, so the run starts from a real card click.
        AttendanceActivity dashboard = dashboard("elek@example.com", "titok");
        cards(dashboard).get("Mecsek Ultra Trail").findViewById(R.id.startEvent).performClick();
        // The start button only starts the running screen's intent; callers build the activity
        // from it with the GPS and permission state they need.
        return nextStarted();
    }

    private static ActivityController<RunningActivity> running(Intent intent, boolean gps, boolean permission) {
        // GPS and permission must be set before setup, because the screen checks both while it is
        // being created.
        shadowOf(locationManager()).setProviderEnabled(GPS_PROVIDER, gps);
        // When permission is false nothing is granted here, so the screen finds fine location
        // missing.
        if (permission) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return Robolectric.buildActivity(RunningActivity.class, intent).setup();
    }

    private static RunningActivity open(Intent intent, boolean gps, boolean permission) {
        return running(intent, gps, permission).get();
    }

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds one GPS fix, hands it to the registered listeners, then idles the main looper so the
     * screen handles it before the caller goes on.
     */
    private static void fix(double lat, double lon, long time) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Set explicitly so that check-in times follow the tests' offsets from START rather than
        // the clock.
        location.setTime(time);
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void checkIn(RunningActivity run, int index, long time) {
        // Uses the checkpoint's exact coordinates, so the fix lies inside that checkpoint's
        // radius.
        fix(CHECKPOINTS[index][0], CHECKPOINTS[index][1], time);
        run.findViewById(R.id.runningButtonCheck).performClick();
    }

    private static String label(RunningActivity run, int id) {
        return text(run.getWindow().getDecorView(), id);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest alert; the alert calls its listener through the looper. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // Reads the latest alert's message from its standard android.R.id.message view.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private int openEvents() throws Exception {
        // Logs in as another client and counts the events in the answer, reading server state
        // without going through the app.
        return post("login", "{\"username\":\"elek@example.com\",\"password\":\"titok\"}")
                .getAsJsonObject("data").getAsJsonArray("events").size();
    }

    @Test
    public void startingAnEventShowsTheWayToTheFirstCheckpoint() {
        // GPS on and permission granted, so no alert blocks the screen.
        RunningActivity run = open(startEvent(), true, true);
        // 11 is the id of the event whose card was clicked, so starting it makes it the active
        // event.
        assertEquals(11, OnedoorApp.running.getActiveEvent().getId());
        assertEquals("Mecsek Ultra Trail", label(run, R.id.runningHeader));

        // About 100 m north of the start, outside its 50 m radius.
        fix(CHECKPOINTS[0][0] + 0.0009, CHECKPOINTS[0][1], START);
        run.findViewById(R.id.runningButtonCheck).performClick();

        assertEquals("Rajt", label(run, R.id.runningLabelActualCheckpointName));
        // 0.0009 degrees of latitude times about 111 km per degree is roughly 100 m; the pattern
        // accepts anything from 100 to 199 m, so small rounding in the distance still passes.
        assertTrue(label(run, R.id.runningLabelDistanceFromPosition).matches("1\\d\\d m"));
        assertEquals("Menj a kezdőponthoz", label(run, R.id.runningLabelLastCheckpointCaption));
        // Outside the radius the check records nothing: the actual checkpoint stays 0 and nothing
        // is cached for sending.
        assertEquals(0, OnedoorApp.running.getActualCheckpoint());
        assertTrue(OnedoorApp.running.getOfflineCheckpoints().isEmpty());
    }

    @Test
    public void gpsOffAndMissingPermissionAlertLeadToTheSettings() {
        Intent intent = startEvent();

        // With both GPS and permission missing, the GPS alert shows; the permission alert is
        // tested next with GPS on.
        open(intent, false, false);
        assertEquals("Kérlek engedélyezd a GPS hozzáférést", dialogMessage());
        // The positive button opens the system location source settings.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        // The same intent again, now with GPS on but still no permission.
        open(intent, true, false);
        assertEquals("Lehetséges, hogy az alkalmazás nem fér hozzá a helyadatokhoz.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The app details page opens for this app's own package, where the permission can be
        // granted.
        assertEquals(Uri.fromParts("package", "com.valbetia.onedoortrail", null), details.getData());
    }

    @Test
    public void checkWithoutAFixWaitsForTheFirstFix() {
        RunningActivity run = open(startEvent(), true, true);

        // Pressing check before any fix shows the waiting message instead of checking in.
        run.findViewById(R.id.runningButtonCheck).performClick();
        assertEquals("GPS jel keresése ...", messageText());

        // The first fix both closes the waiting message and runs the pending check, which is why
        // the caption changes without a second click.
        fix(CHECKPOINTS[0][0] + 0.0009, CHECKPOINTS[0][1], START);
        assertFalse(app().message.isShowing());
        assertEquals("Menj a kezdőponthoz", label(run, R.id.runningLabelLastCheckpointCaption));
    }

    @Test
    public void leavingTheRunStopsTheGpsUntilItComesBack() {
        ActivityController<RunningActivity> run = running(startEvent(), true, true);

        // idleFor runs tasks posted up to 10 seconds ahead, so a delayed removal of the listeners
        // is counted too.
        run.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

        // Restarting and resuming registers a location listener again.
        run.restart().resume();
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void checkInSendsTheCheckpointAndMovesToTheNext() {
        RunningActivity run = open(startEvent(), true, true);

        checkIn(run, 0, START);

        // The success message carries the checkpoint's name after a line break.
        assertEquals("Sikeres becsekkolás\nRajt", messageText());
        assertEquals("Tubes kilátó", label(run, R.id.runningLabelActualCheckpointName));
        // The index moves from 0 to 1 at once, before the send has finished.
        assertEquals(1, OnedoorApp.running.getActualCheckpoint());
        // The sync marker appears only after the server answers.
        waitFor(() -> run.findViewById(R.id.runningSyncSuccess).getVisibility() == View.VISIBLE);
        // A successful send leaves nothing cached.
        assertTrue(OnedoorApp.running.getOfflineCheckpoints().isEmpty());
    }

    @Test
    public void failedSendKeepsTheCheckpointCached() {
        RunningActivity run = open(startEvent(), true, true);
        // With the server stopped, the send for this check-in fails.
        server.stop();

        checkIn(run, 0, START);

        // The fail marker appears once the error comes back.
        waitFor(() -> run.findViewById(R.id.runningSyncFail).getVisibility() == View.VISIBLE);
        List<Checkpoint> cached = OnedoorApp.running.getOfflineCheckpoints();
        // The checkpoint stays cached with the name and next text it had in the event.
        assertEquals(1, cached.size());
        assertEquals("Rajt", cached.get(0).getName());
        assertEquals("2,4 km a kilátóig", cached.get(0).getNext());
    }

    @Test
    public void lastCheckInFinishesWithTheServersTime() throws Exception {
        RunningActivity run = open(startEvent(), true, true);
        checkIn(run, 0, START);
        // Each step waits for the previous send to finish before the next check-in.
        waitFor(() -> run.findViewById(R.id.runningSyncSuccess).getVisibility() == View.VISIBLE);
        // 1,200,000 ms is twenty minutes after START.
        checkIn(run, 1, START + 1200000);
        // An empty cache means the second send also went through.
        waitFor(() -> OnedoorApp.running.getOfflineCheckpoints().isEmpty());

        // 3,723,000 ms is 1 h 2 min 3 s after the first check-in at START, which matches the
        // 01:02:03 expected below.
        checkIn(run, 2, START + 3723000);
        // The finish caption appears only after the server answers the last check-in, hence the
        // wait.
        waitFor(() -> "Sikeres teljesítés".equals(label(run, R.id.runningLabelLastCheckpointCaption)));

        assertEquals("A teljesítés időtartama", label(run, R.id.runningLabelLastCheckpointName));
        assertEquals("01:02:03", label(run, R.id.runningLabelLastCheckpointNumber));
        // Finishing clears the active event locally.
        assertNull(OnedoorApp.running.getActiveEvent());
        // The server now returns one event for the account, so the finished event is closed there
        // as well.
        assertEquals(1, openEvents());
        run.findViewById(R.id.runningButtonClose).performClick();
        assertTrue(run.isFinishing());
    }

    @Test
    public void resumedDashboardReopensTheRunAtTheStoredCheckpoint() {
        // Logs in without opening the dashboard yet, so running state can be set first.
        login("elek@example.com", "titok");
        Intent dashboard = nextStarted();
        // The first cached event becomes active, with checkpoint index 1, meaning the first
        // checkpoint is already done.
        OnedoorApp.running.setActiveEvent(OnedoorApp.events.getEvents().get(0));
        OnedoorApp.running.setActualCheckpoint(1);

        // A dashboard that finds an active event starts the running screen during setup, and that
        // intent is read next.
        Robolectric.buildActivity(AttendanceActivity.class, dashboard).setup();
        RunningActivity run = open(nextStarted(), true, true);
        // The fix is on the first checkpoint, already passed, so the check does not advance; the
        // labels show the stored progress.
        fix(CHECKPOINTS[0][0], CHECKPOINTS[0][1], START);
        run.findViewById(R.id.runningButtonCheck).performClick();

        assertEquals("Tubes kilátó", label(run, R.id.runningLabelActualCheckpointName));
        assertEquals("Utolsó ellenőrzőpont", label(run, R.id.runningLabelLastCheckpointCaption));
        assertEquals("Rajt", label(run, R.id.runningLabelLastCheckpointName));
        // One checkpoint done out of the event's three.
        assertEquals("1/3", label(run, R.id.runningLabelLastCheckpointNumber));
    }

    @Test
    public void whereAmIOpensTheMapAtTheFix() {
        RunningActivity run = open(startEvent(), true, true);
        // The fix's coordinates go into the map URL as lat and lng, printed as 46.1 and 18.2.
        fix(46.1, 18.2, START);

        run.findViewById(R.id.runningButtonShowLocation).performClick();
        Intent intent = nextStarted();

        assertEquals("Hol vagyok?", intent.getStringExtra("title"));
        assertEquals(Sender.URL + "/hol-vagyok/?map=mecsek&lat=46.1&lng=18.2&mobil=true&type=android",
                intent.getStringExtra("url"));
    }

    @Test
    public void givingUpAsksFirstThenCancelsTheEvent() throws Exception {
        RunningActivity run = open(startEvent(), true, true);

        // Back only asks for confirmation; the negative button keeps the run going.
        run.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(run.isFinishing());

        run.findViewById(R.id.runningButtonCancel).performClick();
        // The cancel button shows the same kind of alert; positive sends the cancel, and the
        // screen finishes after the answer.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(run::isFinishing);

        // The event is dropped both locally and on the server, which leaves the account one open
        // event.
        assertNull(OnedoorApp.running.getActiveEvent());
        assertEquals(1, openEvents());
    }
}
