/*
 * Collects a name, email, mobile number and a password typed twice, and posts them to the URL
 * stored under registerURL. On a Success reply it shows the server's message and returns to
 * LoginPage. The passwords are not compared here; the server decides, and any refusal is shown by
 * Helper.postRequest while this page stays open. Back also returns to LoginPage in a cleared task.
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

public class RegisterPage extends AppCompatActivity {

    Button bRegister;
    Toolbar topToolbar;
    TextView topToolbarTitle;
    EditText etUserName, etUserEmail, etUserMobileNumber, etUserPassword, etRepeatUserPassword;
    ProgressDialog progressDialog;
    Helper helper = new Helper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_page);

        //Custom Toolbar Code Start
        topToolbar = findViewById(R.id.topToolbar);
        topToolbarTitle = topToolbar.findViewById(R.id.toolbar_title);
        // The title is copied into the custom toolbar view and hidden from the action bar, so it
        // shows once.
        setSupportActionBar(topToolbar);
        topToolbarTitle.setText(topToolbar.getTitle());
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Custom Toolbar Code End

        //Connect Layout variables with Code
        etUserName = findViewById(R.id.etUserName);
        etUserEmail = findViewById(R.id.etUserEmail);
        etUserMobileNumber = findViewById(R.id.etUserMobileNumber);
        etUserPassword = findViewById(R.id.etUserPassword);
        etRepeatUserPassword = findViewById(R.id.etRepeatUserPassword);
        bRegister = findViewById(R.id.bRegister);

        // Both password fields keep the normal font while their characters are hidden.
        Helper.changePasswordFieldFont(etUserPassword);
        Helper.changePasswordFieldFont(etRepeatUserPassword);

        bRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bRegisterTapped();
            }
        });
    }

    private void bRegisterTapped() {

        // Opened before the connectivity check so every branch has a dialog to dismiss; kept in a
        // field for the success listener.
        progressDialog = Helper.showProgressDialog(this, "In Progress", "Please wait...");

        final String userName = etUserName.getText().toString(), userEmail = etUserEmail.getText().toString(), userMobileNumber = etUserMobileNumber.getText().toString(),
                userPassword = etUserPassword.getText().toString(), repeatUserPassword = etRepeatUserPassword.getText().toString();

        // Only checks that a non-loopback interface is up; an unreachable server is reported by
        // postRequest's error listener.
        if (!Helper.isInternetAvailable()) {
            progressDialog.dismiss();
            Toast.makeText(RegisterPage.this, "Please check Internet Connection!", Toast.LENGTH_LONG).show();
        } else {
            // The keys must match what the server expects; both password entries are sent as
            // typed.
            Map<String, String> params = new HashMap<>();
            params.put("userName", userName);
            params.put("userEmail", userEmail);
            params.put("userMobileNumber", userMobileNumber);
            params.put("userPassword", userPassword);
            params.put("repeatUserPassword", repeatUserPassword);
            helper.postRequest(RegisterPage.this, progressDialog, "registerURL", params, new Helper.SuccessListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) throws JSONException {
                    // postRequest leaves the dialog open on Success, so the listener closes it.
                    progressDialog.dismiss();
                    Toast.makeText(RegisterPage.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    openLoginPage();
                }
            });
        }
    }

    private void openLoginPage() {
        Intent intent = new Intent(RegisterPage.this, LoginPage.class);
        // NEW_TASK with CLEAR_TASK makes LoginPage the only activity left, so Back from it cannot
        // return to this page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        openLoginPage();
    }
}
