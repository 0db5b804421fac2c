package com.solnobex.edigitalid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLoginPinPage extends AppCompatActivity {

    Button bCreateLoginPin;
    Toolbar topToolbar;
    TextView topToolbarTitle;
    EditText etUserEmail, etUserPassword, etUserLoginPin;
    SharedPreferences sharedPreferences;
    ProgressDialog progressDialog;
    Helper helper = new Helper();

    public static final String LOG_TAG = "myLogs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_login_pin_page);

        sharedPreferences = getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        //Custom Toolbar Code Start
        topToolbar = (Toolbar) findViewById(R.id.topToolbar);
        topToolbarTitle = (TextView) topToolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(topToolbar);
        topToolbarTitle.setText(topToolbar.getTitle());
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Custom Toolbar Code End

        //Connect Layout variables with Code
        etUserEmail = (EditText) findViewById(R.id.etUserEmail);
        etUserPassword = (EditText) findViewById(R.id.etUserPassword);
        etUserLoginPin = (EditText) findViewById(R.id.etUserLoginPin);
        bCreateLoginPin = (Button) findViewById(R.id.bCreateLoginPin);

        Helper.changePasswordFieldFont(etUserPassword);

        bCreateLoginPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bCreateLoginPinTapped();
            }
        });
    }

    private void bCreateLoginPinTapped() {

        progressDialog = Helper.showProgressDialog(this, "In Progress", "Please wait...");

        final String userEmail = etUserEmail.getText().toString(), userPassword = etUserPassword.getText().toString(), userLoginPin = etUserLoginPin.getText().toString();

        if (!Helper.isInternetAvailable()) {
            progressDialog.dismiss();
            Toast.makeText(CreateLoginPinPage.this, "Please check Internet Connection!", Toast.LENGTH_LONG).show();
        } else {

            String userCreateLoginPinURL = sharedPreferences.getString("userCreateLoginPinURL", "");

            StringRequest stringRequest = new StringRequest(Request.Method.POST, userCreateLoginPinURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        final String status = jsonObject.getString("status");
                        final String message = jsonObject.getString("message");
                        progressDialog.dismiss();
                        Toast.makeText(CreateLoginPinPage.this, message, Toast.LENGTH_LONG).show();
                        if (status.equals("Success")) {
                            Integer userId = jsonObject.getInt("userId");
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("userId", userId);
                            editor.putString("userLoginPin", userId + userLoginPin);
                            editor.apply();

                            helper.refreshDetails(userId, progressDialog, CreateLoginPinPage.this);
                            openLoginPage();
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(e), e);
                        progressDialog.dismiss();
                        Toast.makeText(CreateLoginPinPage.this, "Error connecting to JSON Server!", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(CreateLoginPinPage.this, "Error connecting to Server!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("userEmail", userEmail);
                    params.put("userPassword", userPassword);
                    params.put("userLoginPin", userLoginPin);
                    return params;
                }
            };

            MySingleton.getInstance(CreateLoginPinPage.this).addToRequestQueue(stringRequest);
        }
    }

    private void openLoginPage() {
        Intent intent = new Intent(CreateLoginPinPage.this, LoginPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        openLoginPage();
    }
}
