/*
 * Application object that owns the process-wide state: three static SharedPreferences-backed
 * stores for the account, the events and the running event, plus the shared Message overlay that
 * each activity rebinds. It starts a Mint session, performs the login request for both activities,
 * and saves the returned id, name and token before passing control on. It also launches the in-app
 * web view, maps event keys to display names, and builds the version string sent with requests.
 */
package com.valbetia.onedoortrail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.splunk.mint.Mint;
import com.valbetia.onedoortrail.components.overlay.Message;
import com.valbetia.onedoortrail.data.AccountSharedPreferences;
import com.valbetia.onedoortrail.data.AttendanceSharedPreferences;
import com.valbetia.onedoortrail.data.RunningSharedPreferences;
import com.valbetia.onedoortrail.rest.Sender;
import com.valbetia.onedoortrail.rest.request.Login;
import com.valbetia.onedoortrail.rest.response.Response;

import org.json.JSONException;

public class OnedoorApp extends Application {

    /**
     * Created in onCreate before any activity runs, so activities may use these statics directly.
     */
    public static AccountSharedPreferences account;
    public static AttendanceSharedPreferences events;
    public static RunningSharedPreferences running;
    public Message message;


    @Override
    public void onCreate() {
        super.onCreate();

        Mint.setApplicationEnvironment("UserAcceptanceTesting");
        Mint.initAndStartSession(this, "MINT_API_KEY");

        account = new AccountSharedPreferences(this.getApplicationContext());
        events = new AttendanceSharedPreferences(this.getApplicationContext());
        running = new RunningSharedPreferences(this.getApplicationContext());


    }


    public boolean isLoggedIn() {
        // A null or empty stored auth token both count as logged out.
        return !(account.getAuthToken() == null || account.getAuthToken().equals(""));
    }

    /**
     * Wraps the caller's handler: on success it saves id, name and auth_token through setLoginData
     * and only then forwards onComplete. If any of the three keys is missing, it forwards onError
     * with the same response.
     */
    public void centralLogin(String username, String password, final Sender.RequestHandler handler) {

        Login request = new Login(username, password, getVersion());
        Sender.send(this, "login", request, new Sender.RequestHandler() {

            @Override
            public void onError(Response response) {
                handler.onError(response);
            }

            @Override
            public void onComplete(Response response) {
                Log.i("onComplete", response.toString());
                try {
                    String id = response.getData().getString("id");
                    String name = response.getData().getString("name");
                    String authToken = response.getData().getString("auth_token");

                    account.setLoginData(id, name, authToken);
                    handler.onComplete(response);

                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onError(response);
                }

            }

            // No reauth handling for the login request itself.
            @Override
            public void onReauth() {


            }
        });

    }

    /**
     * The activity argument only sets the intent's source. The start goes through the Application
     * context, and Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
     * non-activity context.
     */
    public void openWebContent(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebContentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("url", url);
        intent.putExtras(data);

        startActivity(intent);
    }

    /**
     * Maps a short event key to its display name; any unlisted key gives an empty string.
     */
    public static String getEventName(String name) {
        switch (name) {
            case "misina":
                return "Misina Trail";
            case "mecsek":
                return "Mecsek Ultra Trail";
            case "zengo":
                return "Zengő Ultra Trail";
            case "jakab":
                return "Jakab Ultra Trail";
            case "tubes":
                return "Tubes Trail";

        }
        return "";
    }


    /**
     * Drops the dots from versionName and appends versionCode after an "A-" prefix. For example,
     * versionName 2.2 and versionCode 12 give "A-2212", and a failed package lookup gives "A-0".
     */
    public String getVersion(){
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "A-" + versionName.replace(".", "") + versionCode;

    }


}
