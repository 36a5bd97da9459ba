/*
 * Sends the app's REST requests and turns each JSON reply into a Response that it hands to a
 * RequestHandler. send builds the Retrofit client on first use, picks the RestAPI call by apiName,
 * and runs it synchronously on a new thread, so callbacks arrive off the UI thread and callers
 * must post UI work themselves. The reply envelope is read for success, message, data and action.
 * Success goes to onComplete, a failure with action re_auth goes to onReauth, and any other
 * failure, a missing body or an exception goes to onError. The client, its API proxy and the last
 * call are static and shared by every send.
 */
package com.valbetia.onedoortrail.rest;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valbetia.onedoortrail.OnedoorApp;
import com.valbetia.onedoortrail.rest.request.Cancel;
import com.valbetia.onedoortrail.rest.request.Coordinate;
import com.valbetia.onedoortrail.rest.request.Events;
import com.valbetia.onedoortrail.rest.request.Login;
import com.valbetia.onedoortrail.rest.response.Response;

import java.io.IOException;

import okhttp3.RequestBody;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Sender {

    /**
     * Called on the worker thread; if onComplete or onReauth throws, the exception is caught and
     * followed by an onError call.
     */
    public interface RequestHandler {
        void onComplete(Response response);
        void onError(Response response);
        void onReauth();
    }

    /**
     * Read only when the client is first built, so a change after the first send has no effect on
     * the cached retrofit.
     */
    public static String URL = "https://www.runtracker.example";
    private static String REST_URL = "/wp-json/rest/";
    private static String TAG = "Sender";
    private static Retrofit retrofit;
    private static RestAPI restAPI;
    private static Call<Object> repos;

    private static void initRetroApi() {
        // Lenient parsing lets the converter accept slightly malformed JSON from the server.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        retrofit = new Retrofit.Builder()
                .baseUrl(URL+REST_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        restAPI = retrofit.create(RestAPI.class);
    }

    public static void send(final OnedoorApp app, String apiName, Object request, final RequestHandler requestHandler) {
        // Built on the first send and reused afterwards.
        if (retrofit == null) {
            initRetroApi();
        }
        // request must be the class that matches apiName, or the cast throws ClassCastException on
        // the caller's thread.
        switch (apiName) {
            case "login":
                repos = restAPI.loginRequest((Login) request);
                break;
            case "events":
                repos = restAPI.eventsRequest((Events) request);
                break;
            case "coordinate":
                repos = restAPI.coordinateRequest((Coordinate) request);
                break;
            case "cancel":
                repos = restAPI.cancelRequest((Cancel) request);
                break;
        }
        if (repos != null) {
            // Only the URL is logged; request bodies carry passwords and auth tokens
            Log.i("REQ ---", repos.request().url().toString());
            // The thread runs this send's own call; repos may be reassigned by the next send first.
            final Call<Object> call = repos;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject object;
                        JSONObject json;
                        Response response;
                        // execute() blocks until the HTTP exchange finishes, which is why it runs
                        // here and not on the caller's thread.
                        retrofit2.Response<Object> objectResponse = call.execute();
                        // Retrofit leaves body() null for non-2xx replies, so those get the
                        // generic error.
                        if (objectResponse.body() != null) {
                            // The body arrives as Gson's generic maps and lists; it is serialized
                            // again so org.json can read fields by name.
                            json = new JSONObject(new Gson().toJson(objectResponse.body()));
                            object = new JSONObject();
                            // An empty "data" arrives as a JSON array instead of an object
                            if (!json.get("data").getClass().getName().equals(JSONArray.class.getName())) {
                                object = json.getJSONObject("data");
                            }
                            // success, message and action are required; a missing one throws
                            // JSONException and ends in the catch as a generic error.
                            response = new Response(json.getBoolean("success"), json.getString("message"), object, json.getString("action"));
                            if (response.isSuccess()) {
                                requestHandler.onComplete(response);
                            } else if (response.getAction().equals("re_auth")) {
                                requestHandler.onReauth();
                            } else {
                                requestHandler.onError(response);
                            }
                        } else {
                            response = new Response(false, "A kérés feldolgozása során hiba lépett fel!", null, "");
                            requestHandler.onError(response);
                        }
                    } catch (Exception e) {
                        // Also reached when a handler callback throws, so onError can follow an
                        // onComplete that was already made.
                        Response response = new Response(false, "A kérés feldolgozása során hiba lépett fel!", null, "");
                        requestHandler.onError(response);
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Returns the UTF-8 text of a request body, an empty string for null, and the fixed text "did
     * not work" if writing fails.
     */
    private static String bodyToString(final RequestBody request){
        try {
            final Buffer buffer = new Buffer();
            if (request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            return "did not work";
        }
    }
}
