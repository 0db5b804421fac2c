/*
 * Shows the signed-in user's digital ID card. User and entity values come from the private
 * "AppPrefs" shared preferences and are drawn as text, a photo, an entity logo, and a CODE_128
 * barcode or QR code. onCreate binds the views and calls refreshDetails, which runs
 * refreshUserDetails, refreshUserImage and reloadEntityDetails in that order. The entity spinner
 * then drives refreshEntityDetails, which rewrites the entity fields and redraws the code. The
 * photo path runs from the source dialog to the camera or gallery intent, then onActivityResult
 * previews the image, and uploadUserImage saves a local copy after the server accepts it. Menu
 * dialogs post password and detail changes through the Volley queue from MySingleton and write
 * accepted values back to preferences. Most fields are shared mutable state between click handlers
 * and network callbacks, so the drawing methods assume userId and userEntityId have already been
 * loaded.
 */
package com.solnobex.edigitalid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-screen activity. Its fields hold the session snapshot read from preferences, so every
 * display method works from these fields rather than re-reading storage, except where a method
 * reads a key directly.
 */
public class eDigitalIdPage extends AppCompatActivity {

    // debug constants
    public static final String LOG_TAG = "myLogs";

    /**
     * Handle to the "AppPrefs" file, opened once in onCreate and read by every refresh method.
     */
    SharedPreferences sharedpreferences;
    /**
     * One editor shared by all handlers and callbacks; each write batch ends with apply, except
     * the image flag, which uses commit.
     */
    SharedPreferences.Editor editor;

    /**
     * Application package manager, queried only to decide whether the image source dialog offers a
     * camera.
     */
    PackageManager packageManager;
    Toolbar topToolbar;
    TextView topToolbarTitle, tvHeading, tvUserName, tvUserEmail, tvUserMobileNumber, tvEntityName, tvUserEntityId, tvEntityAddress;
    Button bBarcode, bQrcode, bSaveImage, bCancel;
    ImageView ivUserPhoto, ivBarcode, ivEntityLogo;
    FloatingActionButton bFloatingActionCamera;
    Spinner spIdCardList;

    /**
     * Cached copy of the persisted "showQrcode" flag; false means the barcode is shown. It is only
     * refreshed in refreshUserDetails.
     */
    Boolean showQrcode;
    /**
     * userEntityId is the empty string when no entity ID is stored; the code drawers then fall
     * back to userId. userImageAvailable is "Y" when a saved photo should be loaded.
     */
    String userName, userEmail, userMobileNumber, userCity, userState, userCountry, userZipcode, userEntityId, entityAddress, userEntityJoinDate, userAddress, userImageAvailable;
    Float userBalance;
    Integer userId, entityId;
    /**
     * The userNew*Input fields carry dialog input from the Done handler into the Volley getParams
     * and onResponse callbacks, which run later.
     */
    String entityName, userNewPasswordInput, userRepeatNewPasswordInput, userEmailInput, userNewMobileNumberInput, userNewCityInput, userNewStateInput, userNewCountryInput, userNewZipcodeInput, entityType, entityCity, entityState, entityCountry, entityZipcode;

    /**
     * Entity records parsed from preferences JSON; null when no list is stored, which hides all
     * entity views.
     */
    ArrayList<entityDetails> entityDetailsArrayList;
    /**
     * Armed by the first back press and cleared 3000 ms later, so only a second press inside that
     * window logs out.
     */
    private Boolean logout = false; // Logout flag

    Gson gson = new Gson();
    /**
     * Builder reused and reassigned by every dialog, including dialogs raised from network
     * callbacks.
     */
    AlertDialog.Builder alertDialog;
    /**
     * Whichever flow started last owns this dialog. A callback dismisses the instance current at
     * the time it runs, not necessarily the one its own flow showed.
     */
    ProgressDialog progressDialog;

    /**
     * Request codes that onActivityResult uses to tell a camera result (1) from a gallery result
     * (0).
     */
    Integer REQUEST_CAMERA = 1, SELECT_FILE = 0;
    /**
     * Remembers the chosen source so onRequestPermissionsResult can resume it after a grant; the
     * initial "String" matches neither resume branch.
     */
    String userImageSourceSelection = "String";

    /**
     * Alpha values that mark the selected code button (1) and dim the other one (0.3).
     */
    static final float fullAlphaVal = 1f, partialAlphaVal = 0.3f;
    /**
     * The sizes serve twice: as dp for sizing ivBarcode, and as the pixel dimensions requested
     * from ZXing. qrWidth equals qrHeight, so the QR view and bitmap are square.
     */
    static final int barHeight = 100, barWidth = 350, qrHeight = 250, qrWidth = qrHeight, black = Color.BLACK, white = Color.WHITE;

    /**
     * Instance used only for the server refresh in refreshDetails; other Helper calls in this
     * class are static.
     */
    Helper helper = new Helper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edigital_id_page);

        // load user session data
        sharedpreferences = getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        packageManager = getApplicationContext().getPackageManager();

        // Set the app action bar
        topToolbar = findViewById(R.id.topToolbar);
        // The toolbar carries its own title TextView, filled from the toolbar title. The built-in
        // title is then disabled so it does not show twice.
        topToolbarTitle = topToolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(topToolbar);
        topToolbarTitle.setText(topToolbar.getTitle());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // bind page views
        tvHeading = findViewById(R.id.tvMainPageHeading);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserEmail = findViewById(R.id.tvUserEmail);
        tvUserMobileNumber = findViewById(R.id.tvUserMobileNumber);
        tvEntityName = findViewById(R.id.tvEntityName);
        tvUserEntityId = findViewById(R.id.tvUserEntityId);
        tvEntityAddress = findViewById(R.id.tvEntityAddress);
        ivUserPhoto = findViewById(R.id.ivUserPhoto);
        ivBarcode = findViewById(R.id.ivBarcode);
        ivEntityLogo = findViewById(R.id.ivEntityLogo);
        bBarcode = findViewById(R.id.bBarcode);
        bQrcode = findViewById(R.id.bQrcode);
        bSaveImage = findViewById(R.id.bSaveImage);
        bCancel = findViewById(R.id.bCancel);
        bFloatingActionCamera = findViewById(R.id.bFloatingActionCamera);
        spIdCardList = findViewById(R.id.spIdCardList);

        // refresh details from session
        refreshDetails(false);

        // get selected entity details
        spIdCardList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // The selected item is the entity name string built in reloadEntityDetails, not an
                // ID, so matching in refreshEntityDetails is by name.
                String selectedText = spIdCardList.getSelectedItem().toString();
                System.out.println("selectedText: " + selectedText);

                refreshEntityDetails(selectedText);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlights the barcode button, redraws, and persists false. Later refreshes,
                // including refreshEntityDetails, then keep showing the barcode.
                bBarcode.setAlpha(fullAlphaVal);
                bQrcode.setAlpha(partialAlphaVal);
                showBarcode();
                editor.putBoolean("showQrcode", false);
                editor.apply();
            }
        });

        bQrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the barcode handler; persisting true makes later redraws choose the QR
                // code.
                bBarcode.setAlpha(partialAlphaVal);
                bQrcode.setAlpha(fullAlphaVal);
                showQrcode();
                editor.putBoolean("showQrcode", true);
                editor.apply();
            }
        });

        bFloatingActionCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageSourceDialog();
            }
        });

        bSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save button is only made visible in onActivityResult after a bitmap was
                // placed in ivUserPhoto, so the drawable is expected to be a BitmapDrawable here.
                Bitmap bitmap = ((BitmapDrawable) ivUserPhoto.getDrawable()).getBitmap();
                uploadUserImage(bitmap);
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discarding the preview reloads the stored photo (or the placeholder) and hides
                // the save and cancel buttons again.
                refreshUserImage();
            }
        });
    }

    /** Method to show options menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills the toolbar overflow from menu_main; returning true lets the menu be shown.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /** Method to handle options menu actions */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, so the event is reported as consumed even for item IDs not
        // listed here.
        switch (item.getItemId()) {
            case R.id.actionChangeDetails:
                updateUserDetails();
                break;
            case R.id.actionChangePassword:
                changePassword();
                break;
            case R.id.actionChangePhoto:
                showImageSourceDialog();
                break;
            case R.id.actionContactUs:
                String contactUs = eDigitalIdPage.this.getResources().getString(R.string.lt_contact_us);
                alertDialog = new AlertDialog.Builder(eDigitalIdPage.this);
                alertDialog.setTitle("Contact Us");
                alertDialog.setMessage(contactUs);
                alertDialog.setPositiveButton("Ok", null);
                alertDialog.show();
                break;
            case R.id.actionLogout:
                userLogout();
                break;
            case R.id.actionPrivacyPolicy:
                // Read with getText instead of getString so styled markup in the string resource
                // reaches the dialog.
                Spanned privacyPolicy = (Spanned) getResources().getText(R.string.lt_privacy_policy);
                alertDialog = new AlertDialog.Builder(eDigitalIdPage.this);
                alertDialog.setTitle("Privacy Policy");
                alertDialog.setMessage(privacyPolicy);
                alertDialog.setPositiveButton("Ok", null);
                alertDialog.show();
                break;
            case R.id.actionRefreshDetails:
                // true asks the helper to fetch fresh data from the server before the page
                // re-reads preferences.
                refreshDetails(true);
                break;
            case R.id.actionTermsOfService:
                Spanned termsOfService = (Spanned) getResources().getText(R.string.lt_terms_of_service);
                alertDialog = new AlertDialog.Builder(eDigitalIdPage.this);
                alertDialog.setTitle("Terms Of Service");
                alertDialog.setMessage(termsOfService);
                alertDialog.setPositiveButton("Ok", null);
                alertDialog.show();
                break;
        }
        return true;
    }

    /** Method to open the given url in a browser */
    private void showBrowser(String url) {
        // Hands the parsed URI to whichever installed app handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /** Method to show the barcode */
    private void showBarcode() {
        // Resizes the shared image view for a barcode: 350 dp wide and 150 dp high. For example,
        // at density 2.0 the view becomes 700 by 300 px. The bitmap itself is requested at
        // barHeight 100.
        ivBarcode.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, barWidth, this.getResources().getDisplayMetrics());
        ivBarcode.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, this.getResources().getDisplayMetrics());
        // The layout params were changed in place, so requestLayout is needed for the new size to
        // take effect.
        ivBarcode.requestLayout();

        try {
            String barCodeValue;
            // The barcode carries the entity ID when one exists, otherwise the numeric user ID.
            // For example, userId 42 with userEntityId "" encodes "42", while userEntityId "E7"
            // encodes "E7". userEntityId must be non-null, which the "" default in
            // refreshUserDetails ensures.
            if (userEntityId.isEmpty()) {
                barCodeValue = userId.toString();
            } else {
                barCodeValue = userEntityId;
            }
            Bitmap barCodeBitmap = encodeBarCodeAsBitmap(barCodeValue);
            // If encoding was rejected, the encoder returns null and setImageBitmap(null) clears
            // the view.
            ivBarcode.setImageBitmap(barCodeBitmap);
        } catch (WriterException e) {
            // A WriterException is only printed; the view keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    /** Method to show the Qrcode */
    private void showQrcode() {
        // Resizes the same image view to a 250 by 250 dp square for the QR code.
        ivBarcode.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, qrWidth, this.getResources().getDisplayMetrics());
        ivBarcode.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, qrHeight, this.getResources().getDisplayMetrics());
        ivBarcode.requestLayout();

        // QR hints: UTF-8 content, error correction level Q (the second-highest QR level), and a
        // quiet-zone margin of 2 modules instead of the encoder default.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
        hints.put(EncodeHintType.MARGIN, 2);

        try {
            String qrCodeValue;
            // Unlike the barcode, the QR value always starts with the user ID and appends the
            // entity ID with no separator. For example, userId 42 with "E7" gives "42E7", and with
            // "" gives "42".
            if (userEntityId.isEmpty()) {
                qrCodeValue = userId.toString();
            } else {
                qrCodeValue = userId.toString() + userEntityId;
            }
            Bitmap qrCodeBitmap = encodeQrCodeAsBitmap(qrCodeValue, hints);
            ivBarcode.setImageBitmap(qrCodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    // Method to handle Android Qrcode genration
    Bitmap encodeQrCodeAsBitmap(String qrStr, Map<EncodeHintType, Object> hints) throws WriterException {
        BitMatrix result;
        Bitmap qrBitmap = null;
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            result = writer.encode(qrStr, BarcodeFormat.QR_CODE, qrWidth, qrHeight, hints);
        } catch (IllegalArgumentException iae) {
            return qrBitmap;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Pixels are stored row-major, so module (x, y) lands at y*w + x. For example, with w =
        // 250, module (3, 2) goes to index 503.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? black : white;
            }
        }
        qrBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        qrBitmap.setPixels(pixels, 0, qrWidth, 0, 0, w, h);
        return qrBitmap;
    }

    // Method to handle Android barcode genration
    Bitmap encodeBarCodeAsBitmap(String barStr) throws WriterException {
        BitMatrix result;
        Bitmap barBitmap = null;
        try {
            result = new MultiFormatWriter().encode(barStr, BarcodeFormat.CODE_128, barWidth, barHeight, null);
        } catch (IllegalArgumentException iae) {
            return barBitmap;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Row-major fill: pixel (x, y) goes to index y*w + x. The setPixels call below uses the
        // same stride w, so each matrix row maps onto one bitmap row.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? black : white;
            }
        }
        barBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        barBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return barBitmap;
    }

    /** Method to show the Image Source */
    private void showImageSourceDialog() {
        // The permission check runs once, before any choice is made. When it returns false no
        // intent starts here; the stored userImageSourceSelection is what
        // onRequestPermissionsResult reads to start it after a grant under request code 123.
        final boolean userPermission = Helper.Utility.checkPermission(eDigitalIdPage.this);
        // Devices without a camera feature skip the dialog and go straight to the gallery path.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            final CharSequence[] items = {"Camera", "Gallery", "Cancel"};
            alertDialog = new AlertDialog.Builder(eDigitalIdPage.this);
            alertDialog.setTitle("Select Image Source");
            alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Choices are told apart by comparing the label strings in items, so
                    // relabelling an entry requires changing the matching comparison.
                    if (items[item].equals("Camera")) {
                        userImageSourceSelection = "Camera";
                        if (userPermission) {
                            cameraIntent();
                        }
                    } else if (items[item].equals("Gallery")) {
                        userImageSourceSelection = "Gallery";
                        if (userPermission) {
                            galleryIntent();
                        }
                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            alertDialog.show();
        } else {
            userImageSourceSelection = "Gallery";
            if (userPermission) {
                galleryIntent();
            }
        }
    }

    /** Method to open Camera */
    private void cameraIntent() {
        // A capture intent without an output URI returns only a small bitmap in the "data" extra,
        // which onActivityResult reads. The resolveActivity guard means nothing happens when no
        // camera app is installed.
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /** Method to open Gallery */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    /** Method to handle the permission request results */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 123 is handled, and only the first grant result is checked. A grant
        // resumes the source stored earlier; a denial explains why nothing opened.
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userImageSourceSelection.equals("Camera")) {
                        cameraIntent();
                    } else if (userImageSourceSelection.equals("Gallery")) {
                        galleryIntent();
                    }
                } else {
                    alertDialog = new AlertDialog.Builder(eDigitalIdPage.this);
                    alertDialog.setTitle("Alert");
                    alertDialog.setMessage("Permission is required to access Camera or Gallery.");
                    alertDialog.setPositiveButton("Ok", null);
                    alertDialog.show();
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            DisplayMetrics dm = getResources().getDisplayMetrics();

            // refresh user name textview margin
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) tvUserName.getLayoutParams();
            // A 60 dp top margin makes room for the preview; refreshUserImage later restores it to
            // 30 dp. For example, 60 dp at density 3.0 is 180 px.
            marginParams.setMargins(marginParams.leftMargin, convertDpToPx(60, dm), marginParams.rightMargin, marginParams.bottomMargin);
            tvUserName.setLayoutParams(marginParams);

            bSaveImage.setVisibility(View.VISIBLE);
            bCancel.setVisibility(View.VISIBLE);

            if (requestCode == REQUEST_CAMERA) {
                if (data.getExtras() != null) {
                    // Camera results carry a thumbnail bitmap under the "data" extra. The floating
                    // camera button is hidden only when one was actually returned.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    if (bitmap != null) {
                        bFloatingActionCamera.setVisibility(View.INVISIBLE);
                        ivUserPhoto.setImageBitmap(bitmap);
                    }
                }
            } else if (requestCode == SELECT_FILE) {
                if (data != null) {
                    try {
                        // Gallery results are decoded at full size from the content URI. On
                        // IOException the old photo stays but the save and cancel buttons remain
                        // visible.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                        bFloatingActionCamera.setVisibility(View.INVISIBLE);
                        ivUserPhoto.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /** Method to upload user image to database */
    private void uploadUserImage(final Bitmap bitmap) {
        // The progress dialog is shown first, and every exit path dismisses it: offline,
        // non-success status, success, unreadable JSON, and network error.
        progressDialog = Helper.showProgressDialog(eDigitalIdPage.this, "In Progress", "Please wait...");

        if (!Helper.isInternetAvailable()) {
            progressDialog.dismiss();
            Toast.makeText(eDigitalIdPage.this, "Please check Internet Connection!", Toast.LENGTH_LONG).show();
        } else {

            // Pick up requesting urls from AppPrefs
            String userPhotoURL = sharedpreferences.getString("userPhotoURL", "");

            // Implement user photo upload request
            StringRequest stringRequest = new StringRequest(Request.Method.POST, userPhotoURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply must be a JSON object with "status" and "message". A
                            // missing key or a non-JSON body throws JSONException and shows the
                            // generic JSON toast.
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String message = jsonObject.getString("message");

                            if (!status.equals("Success")) {
                                progressDialog.dismiss();
                                Toast.makeText(eDigitalIdPage.this, message, Toast.LENGTH_LONG).show();
                            } else {
                                // refresh user photo reference icon after successful upload
                                editor.putString("userImageAvailable", "Y");
                                editor.commit();
                                saveUserImage(bitmap);
                                refreshUserImage();

                                progressDialog.dismiss();
                                Toast.makeText(eDigitalIdPage.this, message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(e), e);
                            progressDialog.dismiss();
                            Toast.makeText(eDigitalIdPage.this, "Error connecting to JSON Server!", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(eDigitalIdPage.this, "Error connecting to Server!", Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Volley calls getParams while building the form body, so the Base64 JPEG
                        // is produced at send time on the bitmap captured by the click handler.
                        Map<String, String> params = new HashMap<>();
                        params.put("userId", userId.toString());
                        params.put("requestType", "uploadEncodedPhoto");
                        params.put("encodedUserPhoto", imageToString(bitmap));

                        return params;
                    }
                };

            // The request is queued on the shared application queue; the callbacks run later on
            // the main thread.
            MySingleton.getInstance(eDigitalIdPage.this).addToRequestQueue(stringRequest);
        }
    }

    /** Method to save the user image locally */
    private void saveUserImage(Bitmap bitmap) {
        // Uses the app-private "imageDir" directory. getDir creates it when absent, so exists() is
        // normally already true and mkdir is a fallback.
        File maindir = new ContextWrapper(getApplicationContext()).getDir("imageDir", Context.MODE_PRIVATE);
        boolean success = maindir.exists();
        if (!success) {
            success = maindir.mkdir();
        }
        Log.d(LOG_TAG, "isDirectoryExists:" + success);

        // One photo file per user ID, for example "42.jpg". Any existing file is deleted before
        // rewriting.
        File file = new File(maindir, userId + ".jpg");

        boolean filesuccess = file.exists();
        if (filesuccess) {
            filesuccess = file.delete();
        }

        Log.d(LOG_TAG, "isFileExists: " + filesuccess);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 JPEG. The stream is closed only when compress returns normally; an
            // IOException is just printed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Method to refresh user image */
    private void refreshUserImage() {
        // Always hides the save and cancel buttons, since any unsaved preview is being replaced by
        // the stored state.
        bSaveImage.setVisibility(View.INVISIBLE);
        bCancel.setVisibility(View.INVISIBLE);

        // Defaults to "N", so a missing key shows the grey placeholder and the camera button
        // rather than trying to load a file.
        userImageAvailable = sharedpreferences.getString("userImageAvailable", "N");
        if (userImageAvailable.equals("Y")) {
            ivUserPhoto.setVisibility(View.VISIBLE);
            bFloatingActionCamera.setVisibility(View.INVISIBLE);
            try {
                File maindir = new ContextWrapper(getApplicationContext()).getDir("imageDir", Context.MODE_PRIVATE);
                File imagePath = new File(maindir, userId + ".jpg");
                // A missing "<userId>.jpg" throws FileNotFoundException, which is caught as
                // IOException. The view then keeps its previous content, although the camera
                // button is already hidden.
                FileInputStream imageStream = new FileInputStream(imagePath);
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                ivUserPhoto.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ivUserPhoto.setImageResource(R.drawable.custom_imageview_grey_border);
            bFloatingActionCamera.setVisibility(View.VISIBLE);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // refresh user name textview margin
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) tvUserName.getLayoutParams();
        // Restores the 30 dp name margin used when no preview is pending, undoing the 60 dp set in
        // onActivityResult.
        marginParams.setMargins(marginParams.leftMargin, convertDpToPx(30, dm), marginParams.rightMargin, marginParams.bottomMargin);
        tvUserName.setLayoutParams(marginParams);
    }

    /** Method to refresh entity logo */
    private void refreshEntityLogo(Integer pEntityId) {
        // Loads "<entityId>.png" from the same private directory, for example "5.png" for entity
        // 5. The logo is hidden when the file is missing or decodeStream returns null.
        try {
            File maindir = new ContextWrapper(getApplicationContext()).getDir("imageDir", Context.MODE_PRIVATE);
            File imagePath = new File(maindir, pEntityId + ".png");
            FileInputStream imageStream = new FileInputStream(imagePath);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
            if (bitmap != null) {
                ivEntityLogo.setVisibility(View.VISIBLE);
                ivEntityLogo.setImageBitmap(bitmap);
            } else {
                ivEntityLogo.setVisibility(View.INVISIBLE);
            }
        } catch (IOException e) {
            ivEntityLogo.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    /** Method to refresh user details */
    private void refreshUserDetails() {
        // Reloads the user snapshot from preferences. Defaults (userId 0, empty strings,
        // showQrcode false) mean a missing key never leaves a field null.
        userId = sharedpreferences.getInt("userId", 0);
        userName = sharedpreferences.getString("userName", "");
        userEmail = sharedpreferences.getString("userEmail", "");
        userMobileNumber = sharedpreferences.getString("userMobileNumber", "");
        userBalance = sharedpreferences.getFloat("userBalance", 0);
        userCity = sharedpreferences.getString("userCity", "");
        userState = sharedpreferences.getString("userState", "");
        userCountry = sharedpreferences.getString("userCountry", "");
        userZipcode = sharedpreferences.getString("userZipcode", "");
        userImageAvailable = sharedpreferences.getString("userImageAvailable", "");
        userEntityId = sharedpreferences.getString("userEntityId", "");
        showQrcode = sharedpreferences.getBoolean("showQrcode", false);

        // display logical debugs
        Log.d(LOG_TAG, "userDetails: " +
                "\nuserId: " + userId +
                "\nuserName: " + userName +
                "\nuserEmail: " + userEmail +
                "\nuserMobileNumber: " + userMobileNumber +
                "\nuserBalance: " + userBalance +
                "\nuserCity: " + userCity +
                "\nuserState: " + userState +
                "\nuserCountry: " + userCountry +
                "\nuserZipcode: " + userZipcode +
                "\nuserImageAvailable: " + userImageAvailable +
                "\nuserEntityId: " + userEntityId +
                "\nshowQrcode: " + showQrcode);

        // refresh user details with available data
        String displayName, displayEmail, displayMobileNumber, displayUserCity, displayUserState, displayUserCountry, displayUserZipcode;

        displayName = "Name: " + userName;
        displayEmail = "Email: " + userEmail;
        displayMobileNumber = "Mobile Number: " + userMobileNumber;

        // "NA" marks an absent address part and is dropped; other parts get ", " appended. For
        // example, city "A", state "NA", country "B", zip "1" gives "A, B, 1, ", and this user
        // address keeps the trailing separator.
        if (userCity.equals("NA")) {
            displayUserCity = "";
        } else {
            displayUserCity = userCity + ", ";
        }
        if (userState.equals("NA")) {
            displayUserState = "";
        } else {
            displayUserState = userState + ", ";
        }
        if (userCountry.equals("NA")) {
            displayUserCountry = "";
        } else {
            displayUserCountry = userCountry + ", ";
        }
        if (userZipcode.equals("NA")) {
            displayUserZipcode = "";
        } else {
            displayUserZipcode = userZipcode + ", ";
        }

        userAddress = displayUserCity + displayUserState + displayUserCountry + displayUserZipcode;

        // Only name, email and mobile number are shown from the user block; each is prefixed with
        // its label.
        tvUserName.setText(displayName);
        tvUserEmail.setText(displayEmail);
        tvUserMobileNumber.setText(displayMobileNumber);

        // load id card details
        if (!showQrcode) {
            bBarcode.setAlpha(fullAlphaVal);
            bQrcode.setAlpha(partialAlphaVal);
            showBarcode();
        } else {
            bBarcode.setAlpha(partialAlphaVal);
            bQrcode.setAlpha(fullAlphaVal);
            showQrcode();
        }
    }

    /** Method to refresh available entity details */
    private void reloadEntityDetails() {

        // Gson returns null for a null JSON string, so an absent key gives a null list and takes
        // the no-entity branch. The TypeToken keeps the element type for the generic list.
        String json = sharedpreferences.getString("entityDetailsArrayList", null);
        Type type = new TypeToken<ArrayList<entityDetails>>() {}.getType();
        entityDetailsArrayList = gson.fromJson(json, type);
        if (entityDetailsArrayList != null) {
            // With entities, the entity views and spinner are shown and the heading hidden. The
            // photo and code get 20 dp top margins.
            tvEntityName.setVisibility(View.VISIBLE);
            tvUserEntityId.setVisibility(View.VISIBLE);
            tvEntityAddress.setVisibility(View.VISIBLE);
            spIdCardList.setVisibility(View.VISIBLE);
            ivEntityLogo.setVisibility(View.VISIBLE);
            tvHeading.setVisibility(View.INVISIBLE);

            DisplayMetrics dm = getResources().getDisplayMetrics();

            // refresh user images margin
            ViewGroup.MarginLayoutParams marginParams_ivUserPhoto = (ViewGroup.MarginLayoutParams) ivUserPhoto.getLayoutParams();
            marginParams_ivUserPhoto.setMargins(marginParams_ivUserPhoto.leftMargin, convertDpToPx(20, dm), marginParams_ivUserPhoto.rightMargin, marginParams_ivUserPhoto.bottomMargin);
            ivUserPhoto.setLayoutParams(marginParams_ivUserPhoto);

            // refresh id card image margin
            ViewGroup.MarginLayoutParams marginParams_ivBarcode = (ViewGroup.MarginLayoutParams) ivBarcode.getLayoutParams();
            marginParams_ivBarcode.setMargins(marginParams_ivBarcode.leftMargin, convertDpToPx(20, dm), marginParams_ivBarcode.rightMargin, marginParams_ivBarcode.bottomMargin);
            ivBarcode.setLayoutParams(marginParams_ivBarcode);

            // create entity name spinner list to refresh available details
            String[] entityNames = new String[entityDetailsArrayList.size()];
            for (int j = 0; j < entityDetailsArrayList.size(); j++) {
                entityNames[j] = entityDetailsArrayList.get(j).getEntityName();
            }
            ArrayAdapter<String> spAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_textview, entityNames);
            spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spIdCardList.setAdapter(spAdapter);

            // pick up available entity name from session
            entityName = sharedpreferences.getString("entityName", "");
            refreshEntityDetails(entityName);
        } else {
            // Without entities the heading shows instead of entity views. The code view gets a -60
            // dp top margin, pulling it up into the space the entity text would use.
            tvEntityName.setVisibility(View.INVISIBLE);
            tvUserEntityId.setVisibility(View.INVISIBLE);
            tvEntityAddress.setVisibility(View.INVISIBLE);
            spIdCardList.setVisibility(View.INVISIBLE);
            ivEntityLogo.setVisibility(View.INVISIBLE);
            tvHeading.setVisibility(View.VISIBLE);

            DisplayMetrics dm = getResources().getDisplayMetrics();

            // refresh user images margin
            ViewGroup.MarginLayoutParams marginParams_ivUserPhoto = (ViewGroup.MarginLayoutParams) ivUserPhoto.getLayoutParams();
            marginParams_ivUserPhoto.setMargins(marginParams_ivUserPhoto.leftMargin, convertDpToPx(0, dm), marginParams_ivUserPhoto.rightMargin, marginParams_ivUserPhoto.bottomMargin);
            ivUserPhoto.setLayoutParams(marginParams_ivUserPhoto);

            // refresh id card image margin
            ViewGroup.MarginLayoutParams marginParams_ivBarcode = (ViewGroup.MarginLayoutParams) ivBarcode.getLayoutParams();
            marginParams_ivBarcode.setMargins(marginParams_ivBarcode.leftMargin, convertDpToPx(-60, dm), marginParams_ivBarcode.rightMargin, marginParams_ivBarcode.bottomMargin);
            ivBarcode.setLayoutParams(marginParams_ivBarcode);
        }
    }

    /** Method to refresh entity details */
    private void refreshEntityDetails(String pEntityName) {
        // pick up the entity details from the spinner list
        for (int j = 0; j < entityDetailsArrayList.size(); j++) {
            if (Objects.equals(entityDetailsArrayList.get(j).getEntityName(), pEntityName)) {
                entityId = entityDetailsArrayList.get(j).getEntityId();
                entityName = pEntityName;
                userEntityId = entityDetailsArrayList.get(j).getUserEntityId();
                entityType = entityDetailsArrayList.get(j).getEntityType();
                entityCity = entityDetailsArrayList.get(j).getEntityCity();
                entityState = entityDetailsArrayList.get(j).getEntityState();
                entityCountry = entityDetailsArrayList.get(j).getEntityCountry();
                entityZipcode = entityDetailsArrayList.get(j).getEntityZipcode();
                userEntityJoinDate = entityDetailsArrayList.get(j).getUserEntityJoinDate();
            }
        }

        // show logical debugs
        System.out.println(
            "entityDetails: " +
                "\nentityId: " + entityId +
                "\nentityName: " + entityName +
                "\nuserEntityId: " + userEntityId +
                "\nentityType: " + entityType +
                "\nentityCity: " + entityCity +
                "\nentityState: " + entityState +
                "\nentityCountry" + entityCountry +
                "\nentityZipcode: " + entityZipcode +
                "\nuserEntityJoinDate :" + userEntityJoinDate
        );

        // refresh entity details to sp
        editor.putInt("entityId", entityId);
        editor.putString("entityName", entityName);
        editor.putString("userEntityId", userEntityId);
        editor.putString("entityType", entityType);
        editor.putString("entityCity", entityCity);
        editor.putString("entityState", entityState);
        editor.putString("entityCountry", entityCountry);
        editor.putString("entityZipcode", entityZipcode);
        editor.putString("userEntityJoinDate", userEntityJoinDate);

        editor.apply();

        // refresh user details with available data
        String displayEntityName, displayUserEntityId, displayEntityCity, displayEntityState, displayEntityCountry, displayEntityZipcode, displayEntityAddress;

        // Labels take the entity type as prefix. For example, type "College" yields "College Name:
        // X" and "College ID: Y".
        displayEntityName = entityType + " Name: " + entityName;
        displayUserEntityId = entityType + " ID: " + userEntityId;

        // Same "NA" rule as the user address; each kept part gets ", " appended.
        if (entityCity.equals("NA")) {
            displayEntityCity = "";
        } else {
            displayEntityCity = entityCity + ", ";
        }
        if (entityState.equals("NA")) {
            displayEntityState = "";
        } else {
            displayEntityState = entityState + ", ";
        }
        if (entityCountry.equals("NA")) {
            displayEntityCountry = "";
        } else {
            displayEntityCountry = entityCountry + ", ";
        }
        if (entityZipcode.equals("NA")) {
            displayEntityZipcode = "";
        } else {
            displayEntityZipcode = entityZipcode + ", ";
        }

        entityAddress = displayEntityCity + displayEntityState + displayEntityCountry + displayEntityZipcode;
        // The regex strips one trailing ", ". For example, "A, B, " becomes "A, B"; if every part
        // is "NA" the address is empty and only the label remains.
        displayEntityAddress = entityType + " Address: " + entityAddress.replaceAll(", $", "");

        tvEntityName.setText(displayEntityName);
        tvUserEntityId.setText(displayUserEntityId);
        tvEntityAddress.setText(displayEntityAddress);

        // Loads the logo for the entity ID just resolved; a missing file hides the logo view.
        refreshEntityLogo(entityId);

        // redraw the id card code for the selected entity
        if (sharedpreferences.getBoolean("showQrcode", false)) {
            showQrcode();
        } else {
            showBarcode();
        }
    }

    /** Method to refresh the user/entity details */
    private void refreshDetails(Boolean updateFromServer) {
        // Every call shows the progress dialog; both branches dismiss it once the page has been
        // repopulated.
        progressDialog = Helper.showProgressDialog(eDigitalIdPage.this, "In Progress", "Please wait...");
        if (updateFromServer) {
            // userId is the value loaded by the earlier local refresh; the helper also receives
            // the progress dialog and this activity.
            helper.refreshDetails(userId, progressDialog, eDigitalIdPage.this);

            // Nothing here waits for the helper to finish. After a fixed 3000 ms the page re-reads
            // preferences and shows whatever they hold at that moment.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // refresh updated user and entity details to the page
                    refreshUserDetails();
                    refreshUserImage();
                    reloadEntityDetails();

                    // close the progress dialog box
                    progressDialog.dismiss();
                }
            }, 3000); // hide progess dialog after 3 seconds with user/entity details refresh complete
        } else {
            refreshUserDetails();
            refreshUserImage();
            reloadEntityDetails();

            progressDialog.dismiss();
        }
    }

    /** Method to convert image to string */
    private String imageToString(Bitmap bitmap) {
        // JPEG at quality 100, then Base64 with DEFAULT flags, which inserts line breaks in the
        // output.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] imgBytes = byteArrayOutputStream.toByteArray();

        return Base64.encodeToString(imgBytes, Base64.DEFAULT);
    }

    /** Method to convert Dp to Px */
    private int convertDpToPx(int dp, DisplayMetrics displayMetrics) {
        // Multiplies dp by the display density and rounds. For example, 20 dp at density 2.625
        // gives 52.5, which rounds to 53 px, and -60 dp at density 2.0 gives -120 px.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return Math.round(pixels);
    }

    /** Method to change the password */
    private void changePassword() {
        // Builds a three-field dialog in code: a read-only email field and two masked password
        // fields. Done posts them to the URL stored under "userPasswordResetURL".
        final EditText etUserEmailInput = new EditText(eDigitalIdPage.this), etUserNewPasswordInput = new EditText(eDigitalIdPage.this), etUserRepeatNewPasswordInput = new EditText(eDigitalIdPage.this);

        // Pick up requesting url from AppPrefs
        final String userPasswordResetURL = getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("userPasswordResetURL", "");

        // show the user's email address, not editable
        etUserEmailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etUserEmailInput.setText(userEmail);
        etUserEmailInput.setFocusable(false);

        // new password entry
        etUserNewPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etUserNewPasswordInput.setHint("* Enter your New Password:");
        etUserNewPasswordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etUserNewPasswordInput.requestFocus();

        // The keyboard is requested for the new-password field, which is also given focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etUserNewPasswordInput, InputMethodManager.SHOW_IMPLICIT);
        }

        etUserRepeatNewPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etUserRepeatNewPasswordInput.setHint("* Repeat your New Password:");
        etUserRepeatNewPasswordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        Helper.changePasswordFieldFont(etUserNewPasswordInput);
        Helper.changePasswordFieldFont(etUserRepeatNewPasswordInput);

        LinearLayout layout = new LinearLayout(eDigitalIdPage.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        alertDialog = new AlertDialog.Builder(eDigitalIdPage.this);
        alertDialog.setTitle("Change Password");

        layout.addView(etUserEmailInput);
        layout.addView(etUserNewPasswordInput);
        layout.addView(etUserRepeatNewPasswordInput);
        
        alertDialog.setView(layout);

        alertDialog.setPositiveButton("Done",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A new progress dialog replaces the shared field; both callbacks below
                    // dismiss it.
                    progressDialog = Helper.showProgressDialog(eDigitalIdPage.this, "In Progress", "Please wait...");

                    userEmailInput = etUserEmailInput.getText().toString();
                    // The dialog text is copied into fields because getParams runs later, when
                    // Volley builds the request.
                    userNewPasswordInput = etUserNewPasswordInput.getText().toString();
                    userRepeatNewPasswordInput = etUserRepeatNewPasswordInput.getText().toString();

                    // check user password reset
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, userPasswordResetURL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String status = jsonObject.getString("status");
                                    String message = jsonObject.getString("message");


                                    // A non-success status shows the server message as a toast.
                                    // Success shows it in an alert. Nothing is written to
                                    // preferences in either case.
                                    if (!status.equals("Success")) {
                                        progressDialog.dismiss();
                                        Toast.makeText(eDigitalIdPage.this, message, Toast.LENGTH_LONG).show();
                                    } else {
                                        progressDialog.dismiss();
                                        alertDialog = new AlertDialog.Builder(eDigitalIdPage.this);
                                        alertDialog.setTitle("Alert");
                                        alertDialog.setMessage(message);
                                        alertDialog.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }
                                        );
                                        alertDialog.show();
                                    }
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(e), e);
                                    progressDialog.dismiss();
                                    Toast.makeText(eDigitalIdPage.this, "Error connecting to JSON Server!", Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(eDigitalIdPage.this, "Error connecting to Server!", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                // Both password entries are sent exactly as typed, alongside the
                                // user's email.
                                Map<String, String> params = new HashMap<>();
                                params.put("userEmail", userEmail);
                                params.put("newUserPassword", userNewPasswordInput);
                                params.put("repeatNewUserPassword", userRepeatNewPasswordInput);

                                return params;
                            }
                        };

                        MySingleton.getInstance(eDigitalIdPage.this).addToRequestQueue(stringRequest);
                    }
                });

        alertDialog.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }
        );

        alertDialog.show();
    }

    /**
     * Builds an edit dialog whose hints show the current values. The fields start empty, so an
     * untouched field is sent, and on success stored, as an empty string.
     */
    private void updateUserDetails() {
        final EditText etUserEmail = new EditText(eDigitalIdPage.this), etUserNewMobileNumber = new EditText(eDigitalIdPage.this), etUserNewCity = new EditText(eDigitalIdPage.this), etUserNewState = new EditText(eDigitalIdPage.this), etUserNewCountry = new EditText(eDigitalIdPage.this), etUserNewZipcode = new EditText(eDigitalIdPage.this);

        // Pick up requesting url from AppPrefs
        final String updateUserDetailsURL = getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("updateUserDetailsURL", "");

        // new user details entry fields
        etUserEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The email is shown with its label and cannot be focused; it is not among the request
        // parameters.
        String etUserEmailText = "Email: " + userEmail;
        etUserEmail.setText(etUserEmailText);
        etUserEmail.setFocusable(false);

        // Phone input type for the mobile number field, which also receives initial focus and the
        // keyboard request.
        etUserNewMobileNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        etUserNewMobileNumber.setHint("Mobile Number: " + userMobileNumber);
        etUserNewMobileNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etUserNewMobileNumber.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etUserNewMobileNumber, InputMethodManager.SHOW_IMPLICIT);
        }

        etUserNewCity.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        etUserNewCity.setHint("City: " + userCity);
        etUserNewCity.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        etUserNewState.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        etUserNewState.setHint("State: " + userState);
        etUserNewState.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        etUserNewCountry.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        etUserNewCountry.setHint("Country: " + userCountry);
        etUserNewCountry.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        etUserNewZipcode.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        etUserNewZipcode.setHint("Zipcode: " + userZipcode);
        etUserNewZipcode.setImeOptions(EditorInfo.IME_ACTION_DONE);

        LinearLayout layout = new LinearLayout(eDigitalIdPage.this);
        layout.setOrientation(LinearLayout.VERTICAL);

        alertDialog = new AlertDialog.Builder(eDigitalIdPage.this);
        alertDialog.setTitle("Update Your Details");

        layout.addView(etUserEmail);
        layout.addView(etUserNewMobileNumber);
        layout.addView(etUserNewCity);
        layout.addView(etUserNewState);
        layout.addView(etUserNewCountry);
        layout.addView(etUserNewZipcode);

        alertDialog.setView(layout);

        alertDialog.setPositiveButton("Done",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog = Helper.showProgressDialog(eDigitalIdPage.this, "In Progress", "Please wait...");

                    // Dialog text is captured into fields so getParams and onResponse, which run
                    // later, see the same values.
                    userNewMobileNumberInput = etUserNewMobileNumber.getText().toString();
                    userNewCityInput = etUserNewCity.getText().toString();
                    userNewStateInput = etUserNewState.getText().toString();
                    userNewCountryInput = etUserNewCountry.getText().toString();
                    userNewZipcodeInput = etUserNewZipcode.getText().toString();

                    // check user details update
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, updateUserDetailsURL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String status = jsonObject.getString("status");
                                    String message = jsonObject.getString("message");

                                    if (!status.equals("Success")) {
                                        progressDialog.dismiss();
                                        Toast.makeText(eDigitalIdPage.this, message, Toast.LENGTH_LONG).show();
                                    } else {

                                        // refresh user details to session details after successful update
                                        editor.putString("userMobileNumber", userNewMobileNumberInput);
                                        editor.putString("userCity", userNewCityInput);
                                        editor.putString("userState", userNewStateInput);
                                        editor.putString("userCountry", userNewCountryInput);
                                        editor.putString("userZipcode", userNewZipcodeInput);

                                        editor.apply();

                                        progressDialog.dismiss();
                                        alertDialog = new AlertDialog.Builder(eDigitalIdPage.this);
                                        alertDialog.setTitle("Alert");
                                        alertDialog.setMessage(message);
                                        alertDialog.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                // The page redisplays the new values only when the
                                                // Ok button of this alert is tapped.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // refresh user details to the UI
                                                    refreshUserDetails();
                                                }
                                            }
                                        );
                                        alertDialog.show();
                                    }
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(e), e);
                                    progressDialog.dismiss();
                                    Toast.makeText(eDigitalIdPage.this, "Error connecting to JSON Server!", Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(eDigitalIdPage.this, "Error connecting to Server!", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                // The request carries the user ID, the five new values, and a
                                // fixed change-type label.
                                Map<String, String> params = new HashMap<>();
                                params.put("userId", userId.toString());
                                params.put("newUserMobileNumber", userNewMobileNumberInput);
                                params.put("newUserCity", userNewCityInput);
                                params.put("newUserState", userNewStateInput);
                                params.put("newUserCountry", userNewCountryInput);
                                params.put("newUserZipcode", userNewZipcodeInput);
                                params.put("changeRequestType", "User details update");

                                return params;
                            }
                        };

                    MySingleton.getInstance(eDigitalIdPage.this).addToRequestQueue(stringRequest);
                }
            });

        alertDialog.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }
        );

        alertDialog.show();
    }

    /**
     * Opens LoginPage in a fresh task with the old task cleared, so this page leaves the back
     * stack. No preferences are cleared here.
     */
    private void userLogout() {
        Intent userLoginPageIntent = new Intent(eDigitalIdPage.this, LoginPage.class);
        userLoginPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(userLoginPageIntent);
    }

    @Override
    public void onBackPressed() {
        if (logout) {
            userLogout();
        }
        else {
            Toast.makeText(eDigitalIdPage.this, "Tap on Back again to Logout.", Toast.LENGTH_LONG).show();
            logout = true;

            //Reset the logout condition after 3 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    logout = false;
                }
            }, 3000);
        }
    }
}
