/*
 * Shows the signed-in account's events as swipeable EventFragment pages with a dot indicator, or
 * an empty label when there are none. Each resume either jumps to RunningActivity when a running
 * event is stored, or fetches events from the server. RESTGetEvents clears the shared `events`
 * list, sends the request, and on success reloads the list from the events store and rebuilds the
 * pager. When the server asks for reauthentication, it logs in again with the stored email and
 * password and retries. The network callbacks change views and the list only through
 * runOnUiThread, and all of them report through the shared app.message overlay.
 */
package com.valbetia.onedoortrail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valbetia.onedoortrail.components.element.Label;
import com.valbetia.onedoortrail.components.element.OButton;
import com.valbetia.onedoortrail.components.overlay.Message;
import com.valbetia.onedoortrail.fragment.EventFragment;
import com.valbetia.onedoortrail.rest.Sender;
import com.valbetia.onedoortrail.rest.model.Event;
import com.valbetia.onedoortrail.rest.request.Events;
import com.valbetia.onedoortrail.rest.response.Response;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;

import security.Password;

public class AttendanceActivity extends AppCompatActivity {

    private DashboardPagerAdapter dashboardPagerAdapter;

    /**
     * Kept so the anonymous listeners and callbacks can reach the activity, since `this` inside
     * them is the listener object.
     */
    private AttendanceActivity activity;

    private OnedoorApp app;

    private Label dashboardLabelName;

    private OButton dashboardButtonLogout;
    private OButton dashboardButtonRefresh;
    private OButton dashboardButtonAttendance;
    private Label dashboardEmptyLabel;

    private ViewPager dashboardPager;
    private CircleIndicator indicator;

    /**
     * The list the pager adapter reads on every getItem and getCount, so it is read live.
     * RESTGetEvents clears it and onComplete replaces it, both on the UI thread.
     */
    private List<Event> events = new ArrayList<>();

    private Boolean isStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);

        app = (OnedoorApp) getApplication();
        activity = this;

        initComponents();
        initListeners();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // app.message is one shared field that LoginActivity also sets, so it is rebound here to
        // an overlay tied to this activity before any request can report through it.
        app.message = new Message(this);

        // This activity is not finished here, so backing out of RunningActivity returns to this
        // list.
        if (OnedoorApp.running.getActiveEvent() != null) {
            Intent intent = new Intent(activity, RunningActivity.class);
            activity.startActivity(intent);

        } else {
            RESTGetEvents();
        }

        // Applied right away to whatever the list holds now; refreshView applies it again once a
        // fetch completes.
        setElementVisibility();

    }

    private void initComponents() {

        dashboardLabelName = findViewById(R.id.dashboardLabelName);
        dashboardButtonLogout = findViewById(R.id.dashboardButtonLogout);
        dashboardButtonRefresh = findViewById(R.id.dashboardButtonRefresh);
        dashboardButtonAttendance = findViewById(R.id.dashboardButtonAttendance);
        dashboardEmptyLabel = findViewById(R.id.dashboardEmptyLabel);

        dashboardPager = findViewById(R.id.dashboardPager);
        indicator = findViewById(R.id.indicator);

        // The first adapter is built over the list while it is still empty; refreshView later
        // replaces it with a new one.
        dashboardPagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager());
        dashboardPager.setAdapter(dashboardPagerAdapter);
        indicator.setViewPager(dashboardPager);

    }

    private void initListeners() {

        dashboardButtonAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The web page gets the account id as the mobil query parameter plus type=android,
                // appended to the server base URL from Sender.
                String url = Sender.URL.concat("/?mobil=" + OnedoorApp.account.getId() + "&type=android");
                app.openWebContent(activity, url, "Jelentkezés");

            }
        });

        dashboardButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RESTGetEvents();

            }
        });

        dashboardButtonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                logout();

            }
        });

    }

    /**
     * Clears all three stores, so isLoggedIn returns false and LoginActivity shows its form
     * instead of redirecting back here. finish() drops this activity from the back stack.
     */
    private void logout() {

        OnedoorApp.account.clearAll();
        OnedoorApp.events.clearAll();
        OnedoorApp.running.clearAll();

        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        finish();

    }

    public void RESTGetEvents() {

        // The progress message appears before the request is sent and stays up until onComplete
        // dismisses it or an error replaces its text.
        app.message.update("Események frissítése...", false, null).show();

        // Emptying the list and notifying the adapter means no stale pages are shown while the
        // request is in flight.
        if (events != null)
            events.clear();
        dashboardPagerAdapter.notifyDataSetChanged();

        // Sends the stored account id and auth token along with the version string from
        // getVersion.
        Events eventsRequest = new Events(OnedoorApp.account.getId(), OnedoorApp.account.getAuthToken(), app.getVersion());
        Sender.send(app, "events", eventsRequest, new Sender.RequestHandler() {

            @Override
            public void onError(final Response response) {

                Log.i("onError", response.toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        app.message.update(response.getMessage(), true, null);

                    }
                });

            }

            @Override
            public void onReauth() {
                // Logs in again with the stored email and the password that LoginActivity saved
                // after the last accepted login. On success centralLogin has already saved the new
                // auth token, which the retried RESTGetEvents then reads.
                app.centralLogin(OnedoorApp.account.getEmail(), Password.getPassword(), new Sender.RequestHandler() {

                    @Override
                    public void onComplete(Response response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RESTGetEvents();
                            }
                        });
                    }

                    @Override
                    public void onError(final Response response) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                app.message.update(response.getMessage(), true, null);
                            }
                        });


                    }

                    // Left empty, so a reauth signal during this nested login does not start
                    // another login.
                    @Override
                    public void onReauth() {
                    }

                });

            }

            @Override
            public void onComplete(Response response) {

                Log.i("onComplete", response.toString());
                try {
                    // Takes the "events" array from the response data and stores it as a JSON
                    // string. A missing or non-array field throws JSONException and shows the
                    // generic error instead.
                    String eventsJSON = response.getData().getJSONArray("events").toString();
                    OnedoorApp.events.setEventsJSON(eventsJSON);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (events != null)
                                events.clear();
                            // The list is rebuilt from the events store rather than from the
                            // response, so the pager shows exactly what was persisted.
                            events = OnedoorApp.events.getEvents();
                            refreshView();
                            app.message.dismiss();

                        }
                    });

                } catch (final JSONException e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            app.message.update(getString(R.string.global_error), true, null);
                        }
                    });

                    e.printStackTrace();
                }

            }

        });
    }

    /**
     * Rebuilds the pager around the new list.
     */
    private void refreshView() {

        for (Event e : events)
            Log.i("EVVV", e.toString());

        dashboardLabelName.setText(OnedoorApp.account.getName());

        dashboardPager.removeAllViews();
        // A fresh adapter is set because FragmentStatePagerAdapter keeps already created pages
        // when getItemPosition is not overridden, so notifyDataSetChanged alone would not replace
        // them. The indicator is rebound so its dots match the new adapter.
        dashboardPagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager());
        dashboardPager.setAdapter(dashboardPagerAdapter);
        indicator.setViewPager(dashboardPager);

        if(dashboardPager.getAdapter() != null)
            dashboardPager.getAdapter().notifyDataSetChanged();

        setElementVisibility();



    }

    /**
     * A null or empty list shows the empty label and hides the pager; one or more events do the
     * reverse.
     */
    private void setElementVisibility() {

        if (events != null) {
            if (events.size() > 0) {
                dashboardEmptyLabel.setVisibility(View.GONE);
                dashboardPager.setVisibility(View.VISIBLE);

            } else {
                dashboardEmptyLabel.setVisibility(View.VISIBLE);
                dashboardPager.setVisibility(View.GONE);

            }
        } else {
            dashboardEmptyLabel.setVisibility(View.VISIBLE);
            dashboardPager.setVisibility(View.GONE);

        }

    }

    /**
     * Builds one EventFragment per entry of the outer `events` field at the requested position, so
     * its count always follows the field's current list.
     */
    private class DashboardPagerAdapter extends FragmentStatePagerAdapter {
        public DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return EventFragment.newInstance(events.get(position));
        }

        @Override
        public int getCount() {
            return events.size();
        }

    }

}
