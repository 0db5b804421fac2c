/*
 * Collects an email, a password and a login PIN, and posts them through Helper.postRequest to the
 * URL stored under userCreateLoginPinURL. On a Success reply it saves the returned userId and the
 * PIN to AppPrefs, starts Helper.refreshDetails to fill the session, and returns to LoginPage.
 * Back also returns to LoginPage. The progress dialog is shared with Helper: whichever way the
 * request ends (offline, refused, failed or successful), something dismisses it.
 */
package com.solnobex.edigitalid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLoginPinPage extends AppCompatActivity {

    Button bCreateLoginPin;
    Toolbar topToolbar;
    TextView topToolbarTitle;
    EditText etUserEmail, etUserPassword, etUserLoginPin;
    /**
     * The private AppPrefs file, the same one Helper reads server URLs from and writes session
     * details into.
     */
    SharedPreferences sharedPreferences;
    ProgressDialog progressDialog;
    Helper helper = new Helper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_login_pin_page);

        sharedPreferences = getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        //Custom Toolbar Code Start
        topToolbar = findViewById(R.id.topToolbar);
        topToolbarTitle = topToolbar.findViewById(R.id.toolbar_title);
        // The toolbar's own title is copied into the custom title view and the action bar's title
        // is switched off, so the title shows only once.
        setSupportActionBar(topToolbar);
        topToolbarTitle.setText(topToolbar.getTitle());
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Custom Toolbar Code End

        //Connect Layout variables with Code
        etUserEmail = findViewById(R.id.etUserEmail);
        etUserPassword = findViewById(R.id.etUserPassword);
        etUserLoginPin = findViewById(R.id.etUserLoginPin);
        bCreateLoginPin = findViewById(R.id.bCreateLoginPin);

        Helper.changePasswordFieldFont(etUserPassword);

        bCreateLoginPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bCreateLoginPinTapped();
            }
        });
    }

    private void bCreateLoginPinTapped() {

        // The dialog opens before the connectivity check so that every branch below has one to
        // dismiss. It is kept in a field because the success listener dismisses it later.
        progressDialog = Helper.showProgressDialog(this, "In Progress", "Please wait...");

        final String userEmail = etUserEmail.getText().toString(), userPassword = etUserPassword.getText().toString(), userLoginPin = etUserLoginPin.getText().toString();

        // This only checks that some non-loopback interface is up, not that the server answers; an
        // unreachable server is reported by postRequest's error listener instead.
        if (!Helper.isInternetAvailable()) {
            progressDialog.dismiss();
            Toast.makeText(CreateLoginPinPage.this, "Please check Internet Connection!", Toast.LENGTH_LONG).show();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("userEmail", userEmail);
            params.put("userPassword", userPassword);
            params.put("userLoginPin", userLoginPin);
            helper.postRequest(CreateLoginPinPage.this, progressDialog, "userCreateLoginPinURL", params, new Helper.SuccessListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) throws JSONException {
                    progressDialog.dismiss();
                    Toast.makeText(CreateLoginPinPage.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    Integer userId = jsonObject.getInt("userId");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("userId", userId);
                    // Integer plus String concatenates, so the stored value is the userId followed
                    // by the PIN: userId 10000001 and PIN 2468 give "100000012468".
                    editor.putString("userLoginPin", userId + userLoginPin);
                    editor.apply();

                    // refreshDetails only queues its requests, so LoginPage opens before their
                    // replies arrive; they still write to AppPrefs when they come in.
                    helper.refreshDetails(userId, progressDialog, CreateLoginPinPage.this);
                    openLoginPage();
                }
            });
        }
    }

    private void openLoginPage() {
        Intent intent = new Intent(CreateLoginPinPage.this, LoginPage.class);
        // NEW_TASK with CLEAR_TASK removes this page and everything under it, leaving LoginPage
        // alone in the task, so Back from there cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        openLoginPage();
    }
}
