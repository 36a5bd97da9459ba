/*
 * Signs the user in by email and password, or goes straight to AttendanceActivity when an auth
 * token is already stored. RESTLogin reads both fields and passes them to OnedoorApp.centralLogin,
 * which saves the account data. The success callback then stores the email, the password and the
 * returned events JSON, opens AttendanceActivity and finishes. The registration and
 * forgot-password buttons open server web pages through openWebContent. Callback work that touches
 * the UI goes through runOnUiThread and reports through app.message.
 */
package com.valbetia.onedoortrail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.valbetia.onedoortrail.components.element.Field;
import com.valbetia.onedoortrail.components.element.OButton;
import com.valbetia.onedoortrail.components.overlay.Message;
import com.valbetia.onedoortrail.rest.Sender;
import com.valbetia.onedoortrail.rest.response.Response;

import org.json.JSONException;

import security.Password;

public class LoginActivity extends AppCompatActivity {

    private LoginActivity activity;
    private OnedoorApp app;

    private Field loginFieldEmail;
    private Field loginFieldPassword;
    private OButton loginButton;
    private OButton loginRegistrationButton;
    private OButton loginForgotPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        app = (OnedoorApp) getApplication();
        activity = this;
        // The shared overlay is bound to this activity before the login check, so RESTLogin can
        // use it at once.
        app.message = new Message(this);

        // finish() does not end onCreate, so the views below are still looked up and wired even
        // when the activity is leaving.
        if (app.isLoggedIn()) {
            Intent intent = new Intent(activity, AttendanceActivity.class);
            activity.startActivity(intent);
            finish();
        }

        initComponents();
        initListeners();

    }

    private void initComponents() {

        loginFieldEmail = findViewById(R.id.loginFieldEmail);
        loginFieldPassword = findViewById(R.id.loginFieldPassword);
        loginButton = findViewById(R.id.loginButton);
        loginRegistrationButton = findViewById(R.id.loginRegistrationButton);
        loginForgotPasswordButton = findViewById(R.id.loginForgotPasswordButton);

    }

    private void initListeners() {

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    RESTLogin();

                }
            });

        loginRegistrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both web pages pass mobil=true and type=android in the query string, appended to
                // the server base URL from Sender.
                String url = Sender.URL.concat("/regisztracio/?mobil=true&type=android");
                app.openWebContent(activity, url, "Regisztráció");

            }
        });

        loginForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String url = Sender.URL.concat("/elfelejtett-jelszo/?mobil=true&type=android");
                app.openWebContent(activity, url, "Elfelejtett jelszó");

            }
        });


    }

    private void RESTLogin() {

        app.message.update("Azonosítás folyamatban...", false, null).show();

        // Both values are read on the UI thread before the request and captured as finals so the
        // callback can store them later.
        final String email = loginFieldEmail.getValue();
        final String password = loginFieldPassword.getValue();
        app.centralLogin(email, password, new Sender.RequestHandler() {

            @Override
            public void onComplete(Response response) {
                try {

                    // The values sent are stored only after the server accepts the login, and
                    // AttendanceActivity's reauth reads them back.
                    OnedoorApp.account.setEmail(email);
                    Password.setPassword(password);

                    // The login response also carries an "events" array, saved to the events store
                    // the same way AttendanceActivity saves it. If that field is missing, the
                    // error message is shown even though centralLogin has already saved the
                    // account data.
                    String eventsJSON = response.getData().getJSONArray("events").toString();
                    OnedoorApp.events.setEventsJSON(eventsJSON);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            app.message.dismiss();
                            Intent intent = new Intent(activity, AttendanceActivity.class);
                            activity.startActivity(intent);
                            // Finishing removes the login screen, so back from AttendanceActivity
                            // does not return to it.
                            finish();
                        }
                    });
                } catch (JSONException e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            app.message.update(getString(R.string.global_error), true, null);
                        }
                    });

                    e.printStackTrace();

                }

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

            // Empty, so a reauth signal during login is ignored and no message is shown.
            @Override
            public void onReauth() {


            }

        });

    }


}
