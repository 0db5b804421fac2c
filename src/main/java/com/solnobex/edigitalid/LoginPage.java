/*
 * Runs the sign-in screen. On creation it stores every server endpoint URL in the "AppPrefs"
 * preferences and wires the layout. Email and password go through bLoginTapped as a form POST. If
 * the JSON reply says "Success", it saves the userId, calls helper.refreshDetails and opens
 * eDigitalIdPage after a fixed delay. The four PIN boxes pass focus along through text watchers,
 * and once the fourth is filled the joined PIN is checked locally against the stored
 * "userLoginPin" record and the saved userId, with no network call.
 */
package com.solnobex.edigitalid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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

public class LoginPage extends AppCompatActivity {

    Button bCreateNewLoginPin, bLogin, bNewUser, bForgotPassword;
    Toolbar topToolbar;
    TextView topToolbarTitle;
    EditText etLoginPin1, etLoginPin2, etLoginPin3, etLoginPin4, etLoginId, etPassword;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * loginPin1 to loginPin4 hold the last text typed in each box and persist between watcher
     * calls, so the fourth watcher can join them into loginPin.
     */
    String loginPin1, loginPin2, loginPin3, loginPin4, loginPin, userEmailInput, userPasswordInput;
    ProgressDialog progressDialog;
    Helper helper = new Helper();
    /**
     * The first Back press sets this and it is cleared again after 3 seconds; a second press while
     * it is true finishes the activity.
     */
    private Boolean exit = false;

    public static final String LOG_TAG = "myLogs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_page);

        // The editor opened here is reused by the code below, and bLoginTapped replaces it with a
        // fresh one.
        sharedPreferences = getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // The base URL can be overridden with the "serverURL" system property; every endpoint
        // below is that base plus a script name, so the base must end with a slash.
        String serverURL = System.getProperty("serverURL", "http://203.0.113.10/PROD/eDigitalId/php/");
        editor.putString("serverURL", serverURL);
        editor.putString("loginURL", serverURL + "userLogin.php");
        editor.putString("registerURL", serverURL + "userRegister.php");
        editor.putString("userDetailsURL", serverURL + "userDetails.php");
        editor.putString("userPasswordResetURL", serverURL + "userPasswordReset.php");
        editor.putString("updateUserDetailsURL", serverURL + "updateUserDetails.php");
        editor.putString("userCreateLoginPinURL", serverURL + "userCreateLoginPin.php");
        editor.putString("userResendConfirmationEmailURL", serverURL + "userResendConfirmationEmail.php");
        editor.putString("userPhotoURL", serverURL + "userPhoto.php");
        editor.putString("userEntitiesURL", serverURL + "userEntities.php");
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // bLoginTapped can read "loginURL" immediately.
        editor.apply();

        //Custom Toolbar Code Start
        topToolbar = findViewById(R.id.topToolbar);
        topToolbarTitle = topToolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(topToolbar);
        // The toolbar's own title is copied into the custom TextView and the built-in title is
        // switched off below so it is not drawn twice.
        topToolbarTitle.setText(topToolbar.getTitle());
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Custom Toolbar Code End

        //Connect Layout variables with Code
        etLoginPin1 = findViewById(R.id.etLoginPin1);
        etLoginPin2 = findViewById(R.id.etLoginPin2);
        etLoginPin3 = findViewById(R.id.etLoginPin3);
        etLoginPin4 = findViewById(R.id.etLoginPin4);
        etLoginId = findViewById(R.id.etLoginId);
        etPassword = findViewById(R.id.etPassword);
        bCreateNewLoginPin = findViewById(R.id.bForgotLoginPin);
        bLogin = findViewById(R.id.bLogin);
        bNewUser = findViewById(R.id.bNewUser);
        bForgotPassword = findViewById(R.id.bForgotPassword);

        Helper.changePasswordFieldFont(etPassword);


        // Focus starts on the first PIN box, so the PIN path is the default way in.
        etLoginPin1.requestFocus();

        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userEmailInput = etLoginId.getText().toString();
                userPasswordInput = etPassword.getText().toString();
                bLoginTapped(userEmailInput, userPasswordInput);
            }
        });

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    userEmailInput = etLoginId.getText().toString();
                    userPasswordInput = etPassword.getText().toString();
                    bLoginTapped(userEmailInput, userPasswordInput);
                }
                // Returning false lets the keyboard still run its default Done handling after the
                // login request starts.
                return false;
            }
        });

        bNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginPage.this, RegisterPage.class);
                // NEW_TASK with CLEAR_TASK removes this activity and the rest of the stack, so
                // Back from the next screen does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        bForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginPage.this, ForgotPasswordPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        bCreateNewLoginPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginPage.this, CreateLoginPinPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        etLoginPin1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Each PIN box empties when it gains focus, so tapping a filled box lets the
                    // digit be retyped without deleting it first.
                    etLoginPin1.getText().clear();
                }
            }
        });

        etLoginPin2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etLoginPin2.getText().clear();
                }
            }
        });

        etLoginPin3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etLoginPin3.getText().clear();
                }
            }
        });

        etLoginPin4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etLoginPin4.getText().clear();
                }
            }
        });

        etLoginPin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    loginPin1 = s.toString();
                    // The next box is cleared before it takes focus; that clear fires the next
                    // watcher with empty text, which its length check ignores, so focus does not
                    // jump twice.
                    etLoginPin2.getText().clear();
                    etLoginPin2.requestFocus();
                }
            }
        });

        etLoginPin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    loginPin2 = s.toString();
                    etLoginPin3.getText().clear();
                    etLoginPin3.requestFocus();
                }
            }
        });

        etLoginPin3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    loginPin3 = s.toString();
                    etLoginPin4.getText().clear();
                    etLoginPin4.requestFocus();
                }
            }
        });

        etLoginPin4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    loginPin4 = s.toString();
                    // Example: typing 1, 2, 3 and 4 in the four boxes gives loginPin "1234".
                    loginPin = loginPin1 + loginPin2 + loginPin3 + loginPin4;
                    Log.d(LOG_TAG, "loginPin entered");

                    //Login Pin Verification
                    String userLoginPin = sharedPreferences.getString("userLoginPin", "");
                    // The stored PIN record is read by position: characters 0 to 7 must equal this
                    // userId as text and characters 8 to 11 are the PIN, so the record needs at
                    // least 12 characters. Example: record "123456789876" with saved userId
                    // 12345678 accepts PIN "9876". An empty record means no PIN exists on this
                    // device.
                    Integer userLoginPinUserId = sharedPreferences.getInt("userId", 0);

                    //Check if any Login Pin saved Locally
                    if (userLoginPin.isEmpty()) {
                        Toast.makeText(LoginPage.this, "You don't have Login Pin on this device! \nCreate new Login Pin for easy access.", Toast.LENGTH_LONG).show();
                    } else {
                        //Check Login Pin match with Saved Pin
                        if (!loginPin.equals(userLoginPin.substring(8, 12))) {
                            Toast.makeText(LoginPage.this, "Wrong Login Pin! \nPlease recheck and enter correct pin.", Toast.LENGTH_LONG).show();
                        } else {
                            //Check loginPin is enable or disabled for user
                            if (!userLoginPinUserId.toString().equals(userLoginPin.substring(0, 8))) {
                                // Reached when the PIN digits match but the id part differs from
                                // the saved userId, for example after a different account signed
                                // in by email and overwrote "userId".
                                Toast.makeText(LoginPage.this, "Login Pin Disabled! \nPlease recreate login pin or login with email to enable the login pin.", Toast.LENGTH_LONG).show();
                            } else {
                                // A successful PIN entry opens the main page directly, without any
                                // server request.
                                Intent intent = new Intent(LoginPage.this, eDigitalIdPage.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes the raw field texts; nothing here checks their format, so empty values are sent as
     * they are.
     */
    private void bLoginTapped(String pUserEmailInput, String pUserPasswordInput) {

        // The dialog is kept in a field because the network callbacks, helper.refreshDetails and
        // the delayed runnable all need it later.
        progressDialog = Helper.showProgressDialog(this, "In Progress", "Please wait...");

        editor = sharedPreferences.edit();

        // Copied to final locals so the anonymous request subclass can read them in getParams.
        final String userEmail = pUserEmailInput, userPassword = pUserPasswordInput;

        System.out.println("userEmail: " + userEmail);

        if (!Helper.isInternetAvailable()) {
            progressDialog.dismiss();
            Toast.makeText(LoginPage.this, "Please check Internet Connection!", Toast.LENGTH_LONG).show();
        } else {

            String loginURL = sharedPreferences.getString("loginURL", "");
            System.out.println(loginURL);

            // Volley sends the request off the main thread and later calls onResponse or
            // onErrorResponse. The reply must be JSON with "status" and "message", plus "userId"
            // on success.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, loginURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        final String status = jsonObject.getString("status");
                        final String message = jsonObject.getString("message");
                        // Only the exact string "Success" counts; any other status shows the
                        // server's message as a toast.
                        if (status.equals("Success")) {
                            Integer userId = jsonObject.getInt("userId");
                            editor.putInt("userId", userId);
                            // Saved here because the PIN check compares the id part of the stored
                            // PIN record against this userId.
                            editor.apply();

                            helper.refreshDetails(userId, progressDialog, LoginPage.this);

                            // Navigation waits a fixed 3000 ms rather than for a signal from
                            // refreshDetails, and it closes the dialog before starting the next
                            // screen.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Intent intent = new Intent(LoginPage.this, eDigitalIdPage.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            }, 3000);

                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(LoginPage.this, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON or lacks a required key ends here, and
                        // the dialog is closed so the screen is not left blocked.
                        Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(e), e);
                        progressDialog.dismiss();
                        Toast.makeText(LoginPage.this, "Error connecting to JSON Server!", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(LoginPage.this, "Error connecting to Server!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // These are sent as form fields in the POST body under the names userEmail and
                    // userPassword.
                    Map<String, String> params = new HashMap<>();
                    params.put("userEmail", userEmail);
                    params.put("userPassword", userPassword);
                    return params;
                }
            };

            MySingleton.getInstance(LoginPage.this).addToRequestQueue(stringRequest);
        }
        // This runs right after queuing, before any reply arrives, so it has nothing from the
        // response to write; the success path applies its own edit.
        editor.apply();
    }

    /**
     * Hides the soft keyboard and clears focus when a press lands outside the focused text field.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw screen coordinates are used because getGlobalVisibleRect gives the field's
                // rectangle in screen space.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        }
        // Always passes the event on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (exit) {
            finish();
        } else {
            Toast.makeText(this, "Tap on Back again to Exit.", Toast.LENGTH_LONG).show();
            exit = true;
            // Example: Back at time 0 sets exit and shows the toast. A second Back before 3000 ms
            // finishes the activity, while one after that only shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }
}
