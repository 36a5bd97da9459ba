/*
 * Runs a checkpoint challenge: it follows the device position through the platform location
 * service, measures the distance to the current checkpoint of the active event, and checks the
 * runner in when they are within the event's radius. The current checkpoint index and the list of
 * reached but unsent checkpoints live in the static OnedoorApp.running state, so they outlive this
 * activity instance. Each check-in caches the checkpoint there and then posts the whole cached
 * list to the server through Sender. Once the index moves past the final checkpoint, the server's
 * reply carries a completion time, which is shown before the running state is cleared. Location
 * updates start in onResume and stop in onPause, and a 3-second poll loop covers the wait for a
 * first fix.
 */
package com.valbetia.onedoortrail;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valbetia.onedoortrail.components.element.Label;
import com.valbetia.onedoortrail.components.element.OButton;
import com.valbetia.onedoortrail.components.overlay.Message;
import com.valbetia.onedoortrail.rest.Sender;
import com.valbetia.onedoortrail.rest.model.Checkpoint;
import com.valbetia.onedoortrail.rest.model.Event;
import com.valbetia.onedoortrail.rest.request.Cancel;
import com.valbetia.onedoortrail.rest.request.Coordinate;
import com.valbetia.onedoortrail.rest.response.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

import security.Password;

/**
 * Registers itself as the LocationListener, so every fix reaches positionCoordinate through
 * onLocationChanged and is read there by the distance checks.
 */
public class RunningActivity extends AppCompatActivity implements LocationListener {

    private SimpleDateFormat dateFormat;
    private OnedoorApp app;
    private RunningActivity activity;
    /**
     * Set while the GPS wait message is on screen, so the next fix in onLocationChanged dismisses
     * that message once and clears the flag.
     */
    private boolean waitingForGPS = false;


    private Label runningLabelDistanceFromLast;
    private Label runningLabelDistanceFromPosition;
    private Label runningLabelActualCheckpointName;
    private Label runningLabelLastCheckpointCaption;
    private Label runningLabelLastCheckpointName;
    private Label runningLabelLastCheckpointNumber;
    private Label runningHeader;

    private LinearLayout runningButtonCheck;
    private OButton runningButtonSync;
    private OButton runningButtonCancel;
    private OButton runningButtonClose;
    private OButton runningButtonShowLocation;
    private LinearLayout containerDistance;

    private RelativeLayout runningLoaderContainer;
    private ImageView runningSyncSuccess;
    private ImageView runningSyncFail;
    private ImageView runningSyncProcess;

    private LocationManager locationManager;
    private String bestProvider;
    /**
     * Latest fix from onLocationChanged. It stays null until the first one arrives, and every
     * distance check waits for it.
     */
    private Location positionCoordinate;
    /**
     * Rebuilt by checkPosition from actualCheckpointIndex. The Location is created with an empty
     * provider name because it only serves as the target of distanceTo.
     */
    private Location actualCheckpointCoordinate;
    private Checkpoint actualCheckpoint;

    private Event event;
    /**
     * Read from the shared running state when the instance is created, so a challenge reopened
     * later continues at its saved checkpoint. Every advance is written back with
     * setActualCheckpoint.
     */
    private int actualCheckpointIndex = OnedoorApp.running.getActualCheckpoint();

    private Handler handler = new Handler();
    /**
     * Poll loop. It registers for updates again and, once a fix exists, runs a check that may
     * send; otherwise it reposts itself after 3000 ms. It ends when a fix is found or when onPause
     * removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getLocation();
            if (positionCoordinate != null) {
                checkPosition(true);
            } else {
                handler.postDelayed(this, 3000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running);


        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        app = (OnedoorApp) getApplication();
        activity = this;
        // A new Message overlay bound to this activity replaces the app-wide one, so later
        // app.message calls draw on this screen.
        app.message = new Message(this);
        // The active event must already be set, because initComponents reads it at once for the
        // header and the sort.
        event = OnedoorApp.running.getActiveEvent();

        initComponents();
        initListeners();
    }

    /**
     * Starts location tracking each time the screen comes back. The dialogs sent to system
     * settings return here, so the checks are repeated after the user has changed something.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Fetched on every resume. onPause and checkPosition use this field, so it must be set
        // here first.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // With GPS off nothing is requested; only the dialog is shown.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            buildAlertMessageNoGps();
        } else {
            Criteria criteria = new Criteria();
            // With empty Criteria and enabledOnly set to false, getBestProvider may also return a
            // provider that is currently disabled.
            bestProvider = locationManager.getBestProvider(criteria, false);

            // Updates are requested if either location permission is held; only when both are
            // missing is the dialog shown instead.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                buildAlertMessageNoPermission();
            } else {
                // A minimum time and distance of zero ask for every update the provider produces.
                locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
                getLocation();
                // A fix kept from before a pause skips the poll loop; otherwise the loop waits for
                // the first one.
                if (positionCoordinate == null) {
                    handler.postDelayed(runnable, 3000);
                }
            }
        }
    }

    /**
     * Location updates and the poll loop stop while the screen is away; onResume starts them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
        handler.removeCallbacks(runnable);
    }

    private void initComponents() {
        runningButtonCheck = findViewById(R.id.runningButtonCheck);

        runningLoaderContainer = findViewById(R.id.runningLoaderContainer);
        runningSyncProcess = findViewById(R.id.runningSyncProcess);
        runningSyncSuccess = findViewById(R.id.runningSyncSuccess);
        runningSyncFail = findViewById(R.id.runningSyncFail);
        runningButtonSync = findViewById(R.id.runningButtonSync);

        runningLabelDistanceFromLast = findViewById(R.id.runningLabelDistanceFromLast);
        runningLabelDistanceFromPosition = findViewById(R.id.runningLabelDistanceFromPosition);
        runningLabelActualCheckpointName = findViewById(R.id.runningLabelActualCheckpointName);
        runningLabelLastCheckpointCaption = findViewById(R.id.runningLabelLastCheckpointCaption);
        runningLabelLastCheckpointName = findViewById(R.id.runningLabelLastCheckpointName);
        runningLabelLastCheckpointNumber = findViewById(R.id.runningLabelLastCheckpointNumber);
        runningButtonCancel = findViewById(R.id.runningButtonCancel);
        runningButtonShowLocation = findViewById(R.id.runningButtonShowLocation);
        runningHeader = findViewById(R.id.runningHeader);
        runningButtonClose = findViewById(R.id.runningButtonClose);

        containerDistance = findViewById(R.id.containerDistance);

        // The header shows the event name that OnedoorApp resolves from getPalya.
        runningHeader.setText(OnedoorApp.getEventName(event.getPalya()));

        // Sorted in place with Checkpoint.compareTo before any index is used, so
        // actualCheckpointIndex refers to positions in this order.
        Collections.sort(event.getCheckpoints(), new CustomComparator());
    }

    private void initListeners() {
        runningButtonShowLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button does nothing until a fix exists.
                if (positionCoordinate != null) {
                    // Query carries getPalya as the map and the current latitude and longitude,
                    // and is opened as in-app web content.
                    String url = Sender.URL + "/hol-vagyok/?map=" + event.getPalya() + "&lat=" + positionCoordinate.getLatitude() + "&lng=" + positionCoordinate.getLongitude() + "&mobil=true&type=android";
                    Log.i("url", url);
                    app.openWebContent(activity, url, "Hol vagyok?");
                }
            }
        });

        runningButtonCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual check may cache and send, just like the poll loop.
                checkPosition(true);
            }
        });

        runningButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRunning();
            }
        });

        runningButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Confirmation dialog. The positive button sends the cancel request and clears the shared
     * running state at once, without waiting for the server's reply. The negative button only
     * closes the dialog.
     */
    private void cancelRunning() {
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.MyDialogTheme)
                .setTitle("Kihívás törlése")
                .setMessage("Biztosan törölni szeretnéd a kihívást?")
                .setPositiveButton("IGEN", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RESTDeleteEvent();
                        OnedoorApp.running.clearAll();
                    }
                })
                .setNegativeButton("NEM", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                })
                .create();

        // The button colors are set in onShow because the dialog's buttons can only be fetched
        // once it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorBlack));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorRed));
            }
        });

        dialog.show();
    }

    /**
     * Core check. With canSend true (button, poll loop, GPS message) it may cache and send; with
     * false it only refreshes the labels, which setNextCheckpoint uses after advancing. Example
     * with 5 checkpoints and radius 30: at index 2 and 25 m away, the checkpoint is cached, the
     * index becomes 3, the labels switch to checkpoint 3, and the cache is sent.
     */
    private void checkPosition(boolean canSend) {
        if (positionCoordinate != null) {
            // An index equal to the size means every checkpoint is done, so the else branch only
            // sends the cached list again.
            if (actualCheckpointIndex < event.getCheckpoints().size()) {
                if (!isLastCheckpoint()) {
                    this.actualCheckpoint = event.getCheckpoints().get(actualCheckpointIndex);

                    actualCheckpointCoordinate = new Location("");
                    actualCheckpointCoordinate.setLatitude(actualCheckpoint.getLat());
                    actualCheckpointCoordinate.setLongitude(actualCheckpoint.getLon());
                }

                // Truncated to whole meters, so 29.9 m becomes 29.
                int distance = getDistance();

                runningLabelActualCheckpointName.setText(actualCheckpoint.getName());
                runningLabelDistanceFromPosition.setText(distance + " m");
                runningLabelActualCheckpointName.setVisibility(View.VISIBLE);

                // The test is inclusive: a distance exactly equal to the radius counts as reached.
                if (distance <= event.getRadius()) {
                    if (canSend) {
                        addCheckpointToCache();
                        // On the final checkpoint the index moves past the end, so
                        // isLastCheckpoint turns true and the send below is handled as the
                        // finishing one.
                        if (actualCheckpointIndex == event.getCheckpoints().size() - 1) {
                            actualCheckpointIndex++;
                            OnedoorApp.running.setActualCheckpoint(actualCheckpointIndex);

                            // last checkpoint reached: send the cached checkpoints
                            RESTSendCheckpoint();
                        } else {
                            // Advances and refreshes the labels first; the send that follows then
                            // carries the checkpoint just cached.
                            setNextCheckpoint();
                            RESTSendCheckpoint();
                        }
                    } else {
                        updateLastBlock();
                    }
                } else {
                    // At index 0 nothing has been reached yet, so there is no previous entry at
                    // index - 1 for updateLastBlock to read.
                    if (actualCheckpointIndex == 0) {
                        runningLabelLastCheckpointCaption.setText("Menj a kezdőponthoz");
                        runningLabelLastCheckpointName.setText(" ");
                        runningLabelLastCheckpointNumber.setText("A kihívást csak az első ellenőrzőpontban kezdheted el");
                    } else {
                        updateLastBlock();

                        if (canSend) {
                            // Out of range but past the start, each check retries whatever failed
                            // sends left in the cache; an empty cache sends nothing.
                            RESTSendCheckpoint();
                        }
                    }
                }
            } else {
                RESTSendCheckpoint();
            }

        } else {
            // No fix yet. With GPS off the user is pointed to settings; otherwise the poll loop
            // restarts and a waiting message is shown.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
            } else {
                // One poll loop at a time, however often check is pressed.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 3000);
                waitingForGPS = true;
                // The close action given to the message runs a check that may send.
                app.message.update("GPS jel keresése ...", false, new Message.MessageAction() {
                    @Override
                    public void onClose() {
                        checkPosition(true);
                    }
                }).show();
            }
        }
    }

    /**
     * Fills the previous-checkpoint block from the entry at index - 1, so the index must be at
     * least 1. The count is the current checkpoint's number minus one over the total: number 4 of
     * 10 gives "3/10". The distance label shows the checkpoint's getNext text.
     */
    private void updateLastBlock() {
        runningLabelLastCheckpointCaption.setText("Utolsó ellenőrzőpont");
        runningLabelLastCheckpointName.setText(event.getCheckpoints().get(actualCheckpointIndex - 1).getName());
        runningLabelLastCheckpointNumber.setText((actualCheckpoint.getNumber() - 1) + "/" + event.getCheckpoints().size());
        runningLabelDistanceFromLast.setText(actualCheckpoint.getNext());
    }

    /**
     * Adds the current checkpoint to the shared offline list unless an entry with the same number
     * is already there, so repeated checks at one checkpoint cache it only once.
     */
    private void addCheckpointToCache() {
        List<Checkpoint> offlineCheckpoints = OnedoorApp.running.getOfflineCheckpoints();

        boolean alreadyCached = false;
        for (Checkpoint offlineCheckpoint : offlineCheckpoints) {
            if (offlineCheckpoint.getNumber() == actualCheckpoint.getNumber()) {
                alreadyCached = true;
                break;
            }
        }
        if (!alreadyCached) {
            this.actualCheckpoint.setDatetime(dateFormat.format(new Date(positionCoordinate.getTime())));
            // The stored time comes from the fix's timestamp, not from the moment of the check,
            // and is formatted as UTC by convertTimeWithTimeZone.
            this.actualCheckpoint.setDatetime(convertTimeWithTimeZone(positionCoordinate.getTime()));
            offlineCheckpoints.add(actualCheckpoint);
        }
        // Written back on every call, whether or not anything was added.
        OnedoorApp.running.setOfflineCheckpoints(offlineCheckpoints);
    }

    /**
     * Announces the check-in, advances the index and saves it, then refreshes the labels for the
     * new target without sending, since canSend is false.
     */
    private void setNextCheckpoint() {
        app.message.update("Sikeres becsekkolás\n" + actualCheckpoint.getName(), true, null).show();
        actualCheckpointIndex++;
        OnedoorApp.running.setActualCheckpoint(actualCheckpointIndex);
        checkPosition(false);
    }

    /**
     * Posts every cached checkpoint in one request. The cache is cleared only after a successful
     * intermediate reply, so a failed send leaves its checkpoints to be sent again with later
     * ones.
     */
    private void RESTSendCheckpoint() {
        List<Checkpoint> offlineCheckpoints = OnedoorApp.running.getOfflineCheckpoints();

        // With an empty cache there is no request and no change to the loader.
        if (offlineCheckpoints.size() > 0) {
            // The request carries the account id and token, the event id, the total checkpoint
            // count, the cached list and the app version.
            Coordinate coordinate = new Coordinate(OnedoorApp.account.getId(), OnedoorApp.account.getAuthToken(), event.getId(), event.getCheckpoints().size(), offlineCheckpoints, app.getVersion());

            // The finishing send shows a message overlay; intermediate sends only show the small
            // loader.
            if (isLastCheckpoint()) {
                app.message.update("Adatok feldolgozása ...", false, null).show();
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        updateLoader("process");
                    }
                });
            }

            Sender.send(app, "coordinate", coordinate, new Sender.RequestHandler() {
                @Override
                public void onComplete(Response response) {
                    try {
                        // A reply without a "time" field makes getString throw JSONException,
                        // which is handled below as a failure.
                        String time = response.getData().getString("time");
                        // isLastCheckpoint is evaluated when the reply arrives, using the index as
                        // it stands then.
                        if (isLastCheckpoint()) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    clearRunningData(time);
                                    app.message.update("Gratulálunk!\nSikeresen teljesítetted a kihívást.", true, null);
                                }
                            });
                        } else {
                            // On an intermediate success the cache is emptied, so the next send
                            // carries only newer checkpoints.
                            OnedoorApp.running.clearOfflineCheckpoints();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    updateLoader("success");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        if (isLastCheckpoint()) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    app.message.update(getString(R.string.global_error), true, null);
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    updateLoader("fail");
                                }
                            });
                        }
                    }
                }

                // Server error. The cache is kept. The finishing send shows the server's message,
                // and any other send shows the fail icon.
                @Override
                public void onError(final Response response) {
                    Log.i("onError", response.toString());
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isLastCheckpoint()) {
                                app.message.update(response.getMessage(), true, null);
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        updateLoader("fail");
                                    }
                                });
                            }
                        }
                    });
                }

                // Logs in again with the stored email and password, then repeats the whole send. A
                // further reauth request during that login does nothing.
                @Override
                public void onReauth() {
                    app.centralLogin(OnedoorApp.account.getEmail(), Password.getPassword(), new Sender.RequestHandler() {
                        @Override
                        public void onComplete(Response response) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    RESTSendCheckpoint();
                                }
                            });
                        }

                        @Override
                        public void onError(final Response response) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    app.message.update(response.getMessage(), true, null);
                                }
                            });
                        }

                        @Override
                        public void onReauth() {

                        }
                    });
                }
            });
        }
    }

    /**
     * Asks the server to cancel the event. The screen closes only after a successful reply; an
     * error keeps it open with the server's message. Reauth follows the same login-and-retry path
     * as RESTSendCheckpoint.
     */
    private void RESTDeleteEvent() {
        app.message.update("Kihívás törlése...", false, null).show();
        Cancel cancel = new Cancel(OnedoorApp.account.getId(), OnedoorApp.account.getAuthToken(), event.getId(), app.getVersion());
        Sender.send(app, "cancel", cancel, new Sender.RequestHandler() {
            @Override
            public void onComplete(Response response) {
                Log.i("onComplete", response.toString());
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        app.message.dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onError(final Response response) {
                Log.i("onError", response.toString());
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        app.message.update(response.getMessage(), true, null);
                    }
                });
            }

            @Override
            public void onReauth() {
                app.centralLogin(OnedoorApp.account.getEmail(), Password.getPassword(), new Sender.RequestHandler() {
                    @Override
                    public void onComplete(Response response) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                RESTDeleteEvent();
                            }
                        });
                    }

                    @Override
                    public void onError(final Response response) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                app.message.update(response.getMessage(), true, null);
                            }
                        });

                    }

                    @Override
                    public void onReauth() {

                    }
                });
            }
        });
    }

    /**
     * Shows one sync icon chosen by status, hiding all three first so at most one is visible.
     * "success" and "fail" start a 10 s timer whose 1 s ticks do nothing and whose finish calls
     * this method with an empty status; the default branch then hides the whole container.
     */
    private void updateLoader(String status) {
        runningLoaderContainer.setVisibility(View.VISIBLE);
        runningSyncFail.setVisibility(View.GONE);
        runningSyncProcess.setVisibility(View.GONE);
        runningSyncSuccess.setVisibility(View.GONE);

        switch (status) {
            case "process":
                runningSyncProcess.setVisibility(View.VISIBLE);
                break;
            case "success":
                runningSyncSuccess.setVisibility(View.VISIBLE);
                new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        updateLoader("");
                    }
                }.start();
                break;
            case "fail":
                runningSyncFail.setVisibility(View.VISIBLE);
                new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        updateLoader("");
                    }
                }.start();
                break;
            default:
                runningLoaderContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * True only once the index has moved past the final checkpoint: with 5 checkpoints, index 5
     * gives true, while index 4, heading for the final one, gives false.
     */
    private boolean isLastCheckpoint() {
        return (actualCheckpointIndex == event.getCheckpoints().size());
    }

    /**
     * Straight-line distance in meters from the latest fix to the target, truncated toward zero.
     * Both locations must be set, which checkPosition ensures before calling.
     */
    private int getDistance() {
        Log.i("position LAT: ", positionCoordinate.getLatitude() + " | LNG: " + positionCoordinate.getLongitude());
        Log.i("actual LAT: ", actualCheckpointCoordinate.getLatitude() + " | LNG: " + actualCheckpointCoordinate.getLongitude());

        // Get the distance to another location
        float distanceInMeters = positionCoordinate.distanceTo(actualCheckpointCoordinate);
        Log.i("distance: ", distanceInMeters + "");
        return (int) distanceInMeters;
    }

    /**
     * When the server returned a time, turns the screen into a result view: the check, cancel and
     * distance views are hidden and the close button appears. The running state is cleared in
     * every case.
     */
    private void clearRunningData( String time){
        if (time != null) {
            runningButtonCheck.setVisibility(View.GONE);
            runningButtonCancel.setVisibility(View.GONE);
            runningButtonClose.setVisibility(View.VISIBLE);
            containerDistance.setVisibility(View.GONE);
            runningLabelLastCheckpointCaption.setText("Sikeres teljesítés");
            runningLabelLastCheckpointName.setText("A teljesítés időtartama");

            runningLabelLastCheckpointNumber.setText(time);
        }

        OnedoorApp.running.clearAll();
    }

    /**
     * Back goes through the cancel confirmation instead of closing the screen directly.
     */
    @Override
    public void onBackPressed() {
        cancelRunning();
    }

    /**
     * Stores each new fix; the first one after a GPS wait also closes the waiting message.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.positionCoordinate = location;

        if (waitingForGPS) {
            waitingForGPS = false;
            app.message.dismiss();
        }
    }

    /**
     * If the provider is disabled during a run, the user is asked to turn GPS on again.
     */
    @Override
    public void onProviderDisabled(String s) {
        Log.i("onProviderDisabled", s);
        buildAlertMessageNoGps();
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.i("onProviderEnabled", s);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.i("onStatusChanged", s);
    }

    /**
     * Reads no position itself; it only registers this listener again, and the fix arrives later
     * through onLocationChanged. Without either permission it requests fine location with request
     * code 1 instead.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so one of its buttons must be chosen. The
     * positive button opens the system location source settings.
     */
    protected void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Kérlek engedélyezd a GPS hozzáférést")
                .setCancelable(false)
                .setPositiveButton("Engedélyezés", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Mégsem", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * The positive button opens this app's details page in system settings, addressed by a package
     * URI built from getPackageName.
     */
    protected void buildAlertMessageNoPermission() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Lehetséges, hogy az alkalmazás nem fér hozzá a helyadatokhoz.")
                .setCancelable(false)
                .setPositiveButton("Engedélyezés", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Mégsem", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Delegates entirely to Checkpoint.compareTo, so the route order is whatever that method
     * defines.
     */
    public class CustomComparator implements Comparator<Checkpoint> {
        @Override
        public int compare(Checkpoint o1, Checkpoint o2) {
            return o1.compareTo(o2);
        }

    }


    /**
     * Formats epoch milliseconds as yyyy-MM-ddTHH:mm:ss in UTC, with no zone suffix.
     */
    public String convertTimeWithTimeZone(long time) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        cal.setTimeZone(tz);
        cal.setTimeInMillis(time);
        String Year = "";
        // Each part gets a leading "0" and then keeps only its last two characters: March (index
        // 2, plus 1) becomes "03", and day 15 becomes "015" and then "15".
        String Month = "0" + (cal.get(Calendar.MONTH) + 1);
        String Day = "0" + (cal.get(Calendar.DAY_OF_MONTH));
        String Hour = "0" + (cal.get(Calendar.HOUR_OF_DAY));
        String Minute = "0" + (cal.get(Calendar.MINUTE));
        String Second = "0" + (cal.get(Calendar.SECOND));

        // The year is not padded. Time 0 gives "1970-01-01T00:00:00".
        Year = "" + (cal.get(Calendar.YEAR));
        Month = Month.substring(Month.length() - 2);
        Day = Day.substring(Day.length() - 2);
        Hour = Hour.substring(Hour.length() - 2);
        Minute = Minute.substring(Minute.length() - 2);
        Second = Second.substring(Second.length() - 2);

        return Year + "-" + Month + "-" + Day + "T" + Hour + ":" + Minute + ":"
                + Second;
    }
}
