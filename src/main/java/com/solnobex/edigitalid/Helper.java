/*
 * Gathers the plumbing the pages share: a progress dialog, a rough connectivity check,
 * password-field styling, a storage permission check and the HTTP calls. postRequest is the single
 * path to the server: it looks up a URL by name in AppPrefs and posts form parameters through the
 * MySingleton Volley queue. On a reply whose status is Success it calls the caller's
 * SuccessListener; otherwise it dismisses the caller's progress dialog and shows a toast.
 * refreshDetails builds on postRequest to copy the user's details and entities into AppPrefs, and
 * the photo and logos into the private imageDir directory.
 */
package com.solnobex.edigitalid;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    /**
     * Tag under which postRequest logs parse and listener failures.
     */
    public static final String LOG_TAG = "myLogs";

    /** Method to show a progress dialog */
    static ProgressDialog showProgressDialog(Context context, String title, String message) {
        return ProgressDialog.show(context, title, message);
    }

    /** Method to check that a network interface other than loopback is up */
    static boolean isInternetAvailable() {
        try {
            // Returns at the first interface that is up and not loopback; a SocketException while
            // listing interfaces counts as no connection.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Method to hide a password in the normal font instead of the monospace one */
    static void changePasswordFieldFont(EditText editText) {
        editText.setTypeface(Typeface.DEFAULT);
        editText.setTransformationMethod(new PasswordTransformationMethod());
    }

    static class Utility {

        /** Method to check the storage permission, asking for it (request code 123, see eDigitalIdPage) when it is missing */
        static boolean checkPermission(Context context) {
            // Below API 23 permissions are granted at install time, so there is nothing to ask
            // for.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            // The request runs asynchronously, so false is returned at once and the answer goes to
            // the Activity's onRequestPermissionsResult. The context must be an Activity here, or
            // the cast throws.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            return false;
        }
    }

    /** Method to fetch the user's details, photo and entities from the server into the session */
    void refreshDetails(final Integer userId, final ProgressDialog progressDialog, final Context context) {
        // All replies write into the same AppPrefs file and imageDir directory. getDir creates
        // imageDir if it is missing.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        final File imageDir = new ContextWrapper(context.getApplicationContext()).getDir("imageDir", Context.MODE_PRIVATE);
        final Map<String, String> params = new HashMap<>();
        params.put("userId", userId.toString());

        // The details and entities requests are both queued now and may answer in either order.
        // The photo request is sent only after the details reply says an image exists.
        postRequest(context, progressDialog, "userDetailsURL", params, new SuccessListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Every key here is stored as a string, userImageAvailable included. A missing key
                // throws JSONException before apply runs, so none of these edits are saved, and
                // postRequest shows its error toast.
                for (String key : new String[]{"userName", "userEmail", "userMobileNumber", "userCity", "userState", "userCountry", "userZipcode", "userImageAvailable"}) {
                    editor.putString(key, jsonObject.getString(key));
                }
                // SharedPreferences has no double setter, so the balance is narrowed to float.
                editor.putFloat("userBalance", (float) jsonObject.getDouble("userBalance"));
                editor.apply();

                if (jsonObject.getString("userImageAvailable").equals("Y")) {
                    // This is a copy because params is also the body of the entities request.
                    // Volley reads getParams only when a request is sent, so adding requestType to
                    // the shared map could change what that request sends.
                    Map<String, String> photoParams = new HashMap<>(params);
                    photoParams.put("requestType", "downloadEncodedPhoto");
                    postRequest(context, progressDialog, "userPhotoURL", photoParams, new SuccessListener() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) throws JSONException, IOException {
                            // The photo is written as the userId plus .jpg, for example
                            // 10000001.jpg, replacing any earlier file of that name.
                            saveImage(new File(imageDir, userId + ".jpg"), jsonObject.getString("encodedUserPhoto"));
                        }
                    });
                }
            }
        });

        postRequest(context, progressDialog, "userEntitiesURL", params, new SuccessListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException, IOException {
                JSONArray userEntities = jsonObject.getJSONArray("userEntities");
                ArrayList<entityDetails> entityDetailsArrayList = new ArrayList<>();
                ArrayList<String> entityNames = new ArrayList<>();
                // One pass builds the list stored for later, the names used to check the current
                // selection, and the logo files.
                for (int i = 0; i < userEntities.length(); i++) {
                    JSONObject entity = userEntities.getJSONObject(i);
                    entityDetailsArrayList.add(new entityDetails(entity.getInt("rowNumber"), entity.getInt("entityId"), entity.getString("userEntityId"), entity.getString("entityName"), entity.getString("entityType"), entity.getString("entityCity"), entity.getString("entityState"), entity.getString("entityCountry"), entity.getString("entityZipcode"), entity.getString("userEntityJoinDate")));
                    entityNames.add(entity.getString("entityName"));
                    // An empty encodedEntityLogo means no file is written; an older logo file for
                    // that entityId, if one exists, is left in place.
                    if (!entity.getString("encodedEntityLogo").isEmpty()) {
                        saveImage(new File(imageDir, entity.getInt("entityId") + ".png"), entity.getString("encodedEntityLogo"));
                    }
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // With no entities, every key that describes a selected entity is removed, so
                // nothing of an earlier entity remains in AppPrefs.
                if (entityDetailsArrayList.isEmpty()) {
                    for (String key : new String[]{"entityDetailsArrayList", "entityId", "entityName", "userEntityId", "entityType", "entityCity", "entityState", "entityCountry", "entityZipcode", "userEntityJoinDate"}) {
                        editor.remove(key);
                    }
                } else {
                    // The whole list is stored as one JSON string, which Gson can turn back into
                    // entityDetails objects.
                    editor.putString("entityDetailsArrayList", new Gson().toJson(entityDetailsArrayList));

                    // open the id card on a card that the user holds
                    if (!entityNames.contains(sharedPreferences.getString("entityName", ""))) {
                        entityDetails firstEntity = entityDetailsArrayList.get(0);
                        editor.putInt("entityId", firstEntity.getEntityId());
                        editor.putString("entityName", firstEntity.getEntityName());
                        editor.putString("userEntityId", firstEntity.getUserEntityId());
                        editor.putString("entityType", firstEntity.getEntityType());
                        editor.putString("entityCity", firstEntity.getEntityCity());
                        editor.putString("entityState", firstEntity.getEntityState());
                        editor.putString("entityCountry", firstEntity.getEntityCountry());
                        editor.putString("entityZipcode", firstEntity.getEntityZipcode());
                        editor.putString("userEntityJoinDate", firstEntity.getUserEntityJoinDate());
                    }
                }
                editor.apply();
            }
        });
    }

    /**
     * Both checked exceptions are caught by postRequest and reported the same way as a malformed
     * reply.
     */
    interface SuccessListener {
        void onSuccess(JSONObject jsonObject) throws JSONException, IOException;
    }

    /** Method to post a request to the server named in AppPrefs, handing a Success reply on */
    void postRequest(final Context context, final ProgressDialog progressDialog, String urlName, final Map<String, String> params, final SuccessListener successListener) {
        // urlName is a key in AppPrefs, not a URL; if that key is missing, the URL is the empty
        // string.
        String url = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString(urlName, "");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply must be JSON with a status field, or the catch below handles it.
                    // On Success the dialog is left open for the listener to close.
                    if (jsonObject.getString("status").equals("Success")) {
                        successListener.onSuccess(jsonObject);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException | IOException e) {
                    Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(e), e);
                    progressDialog.dismiss();
                    Toast.makeText(context, "Error connecting to JSON Server!", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley sends both network failures and HTTP error status codes here.
                error.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(context, "Error connecting to Server!", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        // All requests share the one queue held by MySingleton. Volley delivers replies on the
        // main thread, so the toasts and dialog calls above run there.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /** Method to save a Base64 encoded image to a file */
    private static void saveImage(File file, String encodedImage) throws IOException {
        // FileOutputStream truncates an existing file, so the decoded bytes fully replace the old
        // image.
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(Base64.decode(encodedImage, Base64.DEFAULT));
        fos.close();
    }
}
