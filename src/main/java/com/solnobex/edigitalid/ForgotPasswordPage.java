/*
 * Sends an email and a new password, typed twice, to the URL stored under userPasswordResetURL. On
 * a Success reply it shows the server's message and returns to LoginPage. The two passwords are
 * not compared here; both go to the server. Any refusal comes back as a non-Success reply, which
 * Helper.postRequest shows as a toast while this page stays open. Back also leads to LoginPage in
 * a cleared task.
 */
package com.solnobex.edigitalid;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class ForgotPasswordPage extends AppCompatActivity {

    Button bResetPassword;
    Toolbar topToolbar;
    TextView topToolbarTitle;
    EditText etUserEmail, etNewUserPassword, etRepeatNewUserPassword;
    ProgressDialog progressDialog;
    Helper helper = new Helper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_page);

        //Custom Toolbar Code Start
        topToolbar = findViewById(R.id.topToolbar);
        topToolbarTitle = topToolbar.findViewById(R.id.toolbar_title);
        // The toolbar title is shown in the custom view and hidden from the action bar, so it
        // appears once.
        setSupportActionBar(topToolbar);
        topToolbarTitle.setText(topToolbar.getTitle());
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Custom Toolbar Code End

        //Connect Layout variables with Code
        etUserEmail = findViewById(R.id.etUserEmail);
        etNewUserPassword = findViewById(R.id.etNewUserPassword);
        etRepeatNewUserPassword = findViewById(R.id.etRepeatNewUserPassword);
        bResetPassword = findViewById(R.id.bResetPassword);

        // Both new-password fields get the normal font with hidden characters.
        Helper.changePasswordFieldFont(etNewUserPassword);
        Helper.changePasswordFieldFont(etRepeatNewUserPassword);

        bResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bResetPasswordTapped();
            }
        });
    }

    private void bResetPasswordTapped() {

        // The dialog is opened first so each branch has one to dismiss; the field lets the success
        // listener reach it later.
        progressDialog = Helper.showProgressDialog(this, "In Progress", "Please wait...");

        final String userEmail = etUserEmail.getText().toString(), newUserPassword = etNewUserPassword.getText().toString(), repeatNewUserPassword = etRepeatNewUserPassword.getText().toString();

        // A network interface being up says nothing about the server; server failures are reported
        // by postRequest.
        if (!Helper.isInternetAvailable()) {
            progressDialog.dismiss();
            Toast.makeText(ForgotPasswordPage.this, "Please check Internet Connection!", Toast.LENGTH_LONG).show();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("userEmail", userEmail);
            params.put("newUserPassword", newUserPassword);
            params.put("repeatNewUserPassword", repeatNewUserPassword);
            helper.postRequest(ForgotPasswordPage.this, progressDialog, "userPasswordResetURL", params, new Helper.SuccessListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) throws JSONException {
                    // The listener must dismiss the dialog itself, since postRequest dismisses it
                    // only on failure.
                    progressDialog.dismiss();
                    Toast.makeText(ForgotPasswordPage.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    openLoginPage();
                }
            });
        }
    }

    private void openLoginPage() {
        Intent intent = new Intent(ForgotPasswordPage.this, LoginPage.class);
        // CLEAR_TASK with NEW_TASK leaves LoginPage as the only activity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        openLoginPage();
    }
}
