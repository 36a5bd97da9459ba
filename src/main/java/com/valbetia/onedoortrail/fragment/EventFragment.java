/*
 * Shows one attendance event as a card and lets the user start or cancel it. newInstance stores
 * the Event as JSON in the fragment arguments. onCreateView reads it back, fills the image and
 * labels from the team, mode, checkpoints, palya and start time, and wires the two buttons.
 * Starting makes the event the app-wide active event and opens RunningActivity. Cancelling asks
 * for confirmation; RESTDeleteEvent then sends a cancel request through Sender, logs in again and
 * retries when the server asks for reauthentication, and on success has the host
 * AttendanceActivity reload its events.
 */
package com.valbetia.onedoortrail.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.valbetia.onedoortrail.AttendanceActivity;
import com.valbetia.onedoortrail.OnedoorApp;
import com.valbetia.onedoortrail.R;
import com.valbetia.onedoortrail.RunningActivity;
import com.valbetia.onedoortrail.components.element.Label;
import com.valbetia.onedoortrail.components.element.OButton;
import com.valbetia.onedoortrail.rest.Sender;
import com.valbetia.onedoortrail.rest.model.Event;
import com.valbetia.onedoortrail.rest.request.Cancel;
import com.valbetia.onedoortrail.rest.response.Response;

import java.text.SimpleDateFormat;

import security.Password;

public class EventFragment extends Fragment {

    /**
     * Card labels, each looked up by id from fragment_event and filled once in onCreateView.
     */
    private Label attendanceCardTeam, attendanceCardStart, attendanceCardCheckpointCount, attendanceCardPalya;
    private ImageView attendanceCardImage;
    private OButton startEvent, deleteEvent;
    /**
     * A new object rebuilt from the JSON argument, not the instance passed to newInstance, so
     * changes here do not reach the caller's copy.
     */
    private Event event;
    private OnedoorApp app;
    /**
     * Host activity, used as the dialog context, for runOnUiThread, and to reload the event list
     * after a cancel.
     */
    private AttendanceActivity attendanceActivity;

    /**
     * The framework needs an empty public constructor to recreate the fragment; all state comes
     * from the arguments bundle set by newInstance.
     */
    public EventFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_event, container, false);
        attendanceActivity = (AttendanceActivity) getActivity();
        if(attendanceActivity == null) {
            attendanceActivity = new AttendanceActivity();
        }
        app = (OnedoorApp) attendanceActivity.getApplication();
        attendanceCardImage = v.findViewById(R.id.attendanceCardImage);
        attendanceCardPalya = v.findViewById(R.id.attendanceCardPalya);
        attendanceCardStart = v.findViewById(R.id.attendanceCardStart);
        attendanceCardCheckpointCount = v.findViewById(R.id.attendanceCardCheckpointCount);
        attendanceCardTeam = v.findViewById(R.id.attendanceCardTeam);
        startEvent = v.findViewById(R.id.startEvent);
        deleteEvent = v.findViewById(R.id.deleteEvent);
        Gson gson = new Gson();
        // The fragment must be built by newInstance; without arguments, getArguments() returns
        // null and this line throws.
        String eventString = getArguments().getString("event");
        event = gson.fromJson(eventString, Event.class);
        // A non-empty team selects the team images and a count label, e.g. three members give
        // "Csapatban (3)"; an empty list selects the solo images. The team list must not be null.
        if (event.getTeam().size() > 0) {
            // Mode "1" picks the run drawable and "2" the walk drawable; any other value leaves
            // the background unchanged, and a null mode throws because a String switch calls
            // hashCode.
            switch (event.getTeljesitesMod()) {
                case "1":
                    attendanceCardImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.mipmap.run_team, null));
                    break;
                case "2":
                    attendanceCardImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.mipmap.walk_team, null));
                    break;
            }
            attendanceCardTeam.setText("Csapatban ("+event.getTeam().size()+")");
        } else {
            switch (event.getTeljesitesMod()) {
                case "1":
                    attendanceCardImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.mipmap.run_alone, null));
                    break;
                case "2":
                    attendanceCardImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.mipmap.walk, null));
                    break;
            }
            attendanceCardTeam.setText("Egyedül");
        }
        // Example: four checkpoints give "4 ponton".
        attendanceCardCheckpointCount.setText(event.getCheckpoints().size()+" ponton");
        attendanceCardPalya.setText(OnedoorApp.getEventName(event.getPalya()));
        // Formatted in the device's default time zone as zero-padded year.month.day hour:minute.
        attendanceCardStart.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(event.getStart()));

        startEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The active event is set on the shared static running object before the activity
                // starts, so RunningActivity can read it when it launches.
                OnedoorApp.running.setActiveEvent(event);
                Intent intent = new Intent(getActivity(), RunningActivity.class);
                getActivity().startActivity(intent);
            }
        });

        deleteEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is deleted until the user confirms with the dialog's positive button.
                cancelRunning();
            }
        });

        return v;
    }

    /**
     * The event travels as a JSON string in the arguments, so it survives fragment recreation;
     * Event must round-trip through Gson.
     */
    public static EventFragment newInstance(Event event) {
        Gson gson = new Gson();
        String eventString = gson.toJson(event);
        EventFragment eventFragment = new EventFragment();
        Bundle args = new Bundle();
        args.putString("event", eventString);
        eventFragment.setArguments(args);
        return eventFragment;
    }

    private void cancelRunning() {
        // The positive button triggers RESTDeleteEvent; the negative button only closes the
        // dialog.
        final AlertDialog dialog = new AlertDialog.Builder(attendanceActivity, R.style.MyDialogTheme)
                .setTitle("Kihívás törlése")
                .setMessage("Biztosan törölni szeretnéd a kihívást?")
                .setPositiveButton("IGEN", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichbutton) {
                        RESTDeleteEvent();
                    }
                })
                .setNegativeButton("NEM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                })
                .create();
        // Button colors are set in onShow because getButton returns null until the dialog is
        // shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorBlack));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorRed));
            }
        });
        dialog.show();
    }

    /**
     * Re-entered by the reauth path after a fresh login, so it builds the Cancel again and reads
     * the account id and token anew.
     */
    public void RESTDeleteEvent() {
        // The progress message stays until success dismisses it or an error replaces its text.
        app.message.update("Kihívás törlése...", false, null).show();
        Cancel cancel = new Cancel(OnedoorApp.account.getId(), OnedoorApp.account.getAuthToken(), event.getId(), app.getVersion());
        Sender.send(app, "cancel", cancel, new Sender.RequestHandler() {
            @Override
            public void onComplete(Response response) {
                Log.i("onComplete", response.toString());
                // Sender calls back on its worker thread, so the reload and the dismissal are
                // posted to the UI thread.
                attendanceActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        attendanceActivity.RESTGetEvents();
                        app.message.dismiss();
                    }
                });
            }
            @Override
            public void onReauth() {
                // Logs in again with the stored email and Password.getPassword(), then retries the
                // whole delete on the UI thread.
                app.centralLogin(OnedoorApp.account.getEmail(), Password.getPassword(), new Sender.RequestHandler() {
                    @Override
                    public void onComplete(Response response) {
                        attendanceActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                RESTDeleteEvent();
                            }
                        });
                    }
                    @Override
                    public void onError(Response response) {
                        attendanceActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                app.message.update(response.getMessage(), true, null);
                            }
                        });
                    }
                    // Empty on purpose: if the login itself asks for reauthentication, the retry
                    // chain stops here and no message appears.
                    @Override
                    public void onReauth() {}
                });
            }
            // Server failures and Sender's generic error both end here, and the message text
            // replaces the progress text.
            @Override
            public void onError(Response response) {
                Log.i("onError", response.toString());
                attendanceActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        app.message.update(response.getMessage(), true, null);
                    }
                });
            }
        });
    }
}
