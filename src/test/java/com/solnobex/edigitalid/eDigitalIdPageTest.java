/*
 * Checks the ID card page end to end. Each test logs a user in, acts on buttons, the spinner, menu
 * items and dialogs through Robolectric shadows, then reads toasts, dialog messages, view texts
 * and the drawn code. The code bitmap is decoded with ZXing, so assertions hold on what a scanner
 * would read rather than on the page's inner state. reopen builds a fresh page to show what
 * survives a restart. Some tests change data on the server directly or delete local files to show
 * where the page gets them from.
 */
package com.solnobex.edigitalid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class eDigitalIdPageTest extends AppTest {

    @Test
    public void theCardShowsTheUserAndACodeOfTheChosenKind() throws Exception {
        eDigitalIdPage page = logIn(ASHA, ASHA_PASSWORD);
        assertEquals("Mobile Number: 9800000001", text(page, R.id.tvUserMobileNumber));
        // Right after login the card draws a Code 128 holding GVS2041, the same value shown as
        // School ID.
        assertCode(page, BarcodeFormat.CODE_128, "GVS2041");

        page.findViewById(R.id.bQrcode).performClick();
        // The QR text 10000001GVS2041 is the barcode text with 10000001 in front.
        assertCode(page, BarcodeFormat.QR_CODE, "10000001GVS2041");

        // A fresh page still draws a QR code, so the chosen kind outlives the activity.
        page = reopen();
        assertCode(page, BarcodeFormat.QR_CODE, "10000001GVS2041");
        page.findViewById(R.id.bBarcode).performClick();
        assertCode(page, BarcodeFormat.CODE_128, "GVS2041");

        // RAVI, who has no card (see the next test), gets a Code 128 of 10000002, the ID that his
        // photo file and his server record also use.
        assertCode(logIn(RAVI, RAVI_PASSWORD), BarcodeFormat.CODE_128, "10000002");
    }

    @Test
    public void choosingACardShowsItsDetailsAndCode() throws Exception {
        eDigitalIdPage page = logIn(ASHA, ASHA_PASSWORD);
        Spinner spinner = page.findViewById(R.id.spIdCardList);
        // ASHA has two cards, and the first one is shown right after login.
        assertEquals(2, spinner.getCount());
        assertEquals("School ID: GVS2041", text(page, R.id.tvUserEntityId));
        assertEquals("School Address: Pune, Maharashtra, India, 411001", text(page, R.id.tvEntityAddress));
        // bitmap() fails unless the logo is a BitmapDrawable, and the width pins which image was
        // set.
        assertEquals(16, bitmap(page, R.id.ivEntityLogo).getWidth());

        spinner.setSelection(1);
        // setSelection alone does not run the spinner's listener here. Idling the main looper lets
        // the posted selection callback refresh the fields.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Company Name: Blue Harbour Traders", text(page, R.id.tvEntityName));
        assertEquals("Company ID: BHT0007", text(page, R.id.tvUserEntityId));
        assertEquals("Company Address: Mumbai, India", text(page, R.id.tvEntityAddress));
        // The barcode follows the chosen card, not only the first one.
        assertCode(page, BarcodeFormat.CODE_128, "BHT0007");

        page = logIn(RAVI, RAVI_PASSWORD);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvMainPageHeading).getVisibility());
        // These views are INVISIBLE rather than GONE, so the layout keeps their space for a user
        // without cards.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.spIdCardList).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.tvEntityName).getVisibility());
    }

    @Test
    public void changingThePhotoAsksForThePermissionAndOffersTheSources() throws Exception {
        eDigitalIdPage page = logIn(RAVI, RAVI_PASSWORD);
        page.findViewById(R.id.bFloatingActionCamera).performClick();
        // The camera button first asks for a permission with request code 123. The test answers by
        // calling onRequestPermissionsResult itself, since no system dialog runs.
        assertEquals(123, shadowOf(page).getLastRequestedPermission().requestCode);

        page.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission is required to access Camera or Gallery.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The permission is granted in the app as well, so any later permission check agrees with
        // the granted result delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With the permission granted, the page starts a chooser for a result, and pickPicture
        // answers that same intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(page).getNextStartedActivityForResult().intent.getAction());

        // With a camera reported, the change-photo menu item lists Camera, Gallery and Cancel.
        shadowOf(page.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(page).clickMenuItem(R.id.actionChangePhoto);
        assertArrayEquals(new CharSequence[]{"Camera", "Gallery", "Cancel"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void cancelBringsThePreviousPictureBackAndASavedPhotoIsKept() throws Exception {
        // The permission is granted before login, so the camera button goes straight to the
        // chooser that pickPicture answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        eDigitalIdPage page = logIn(RAVI, RAVI_PASSWORD);
        pickPicture(page);
        assertEquals(View.VISIBLE, page.findViewById(R.id.bCancel).getVisibility());
        page.findViewById(R.id.bCancel).performClick();
        // Cancel puts back the earlier drawable, which is not a BitmapDrawable, so the picked
        // picture is gone.
        assertFalse(((ImageView) page.findViewById(R.id.ivUserPhoto)).getDrawable() instanceof BitmapDrawable);

        pickPicture(page);
        page.findViewById(R.id.bSaveImage).performClick();
        waitForToast("Photo uploaded successfully!");
        // The saved photo lands in the app's private imageDir, named by the user ID plus .jpg.
        File photo = new File(page.getDir("imageDir", 0), "10000002.jpg");
        assertTrue(photo.exists());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.bSaveImage).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.bFloatingActionCamera).getVisibility());
        // bitmap() throws unless the photo is a BitmapDrawable, so a fresh page showing the saved
        // photo is itself the check.
        bitmap(reopen(), R.id.ivUserPhoto);

        // on another device the photo comes from the server
        assertTrue(photo.delete());
        // With the local file gone, logging in again must fetch the photo and write it back to the
        // same path.
        bitmap(logIn(RAVI, RAVI_PASSWORD), R.id.ivUserPhoto);
        assertTrue(photo.exists());
    }

    @Test
    public void updatedDetailsShowOnTheCardAndAnEmptyFieldIsRefused() throws Exception {
        eDigitalIdPage page = logIn(RAVI, RAVI_PASSWORD);
        // Field 0 is skipped. Fields 1 to 5 take mobile number, city, state, country and zipcode,
        // and the empty zipcode is refused by name as newUserZipcode.
        fillDialog(page, R.id.actionChangeDetails, 1, "9811111111", "Chennai", "Tamil Nadu", "India", "");
        waitForToast("Please fill in all fields! Missing: newUserZipcode");

        fillDialog(page, R.id.actionChangeDetails, 1, "9811111111", "Chennai", "Tamil Nadu", "India", "600001");
        // Success shows an alert rather than a toast. waitFor polls until its message appears, and
        // the card is checked only after OK is tapped and the looper idles.
        waitFor(() -> "Details updated successfully!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mobile Number: 9811111111", text(page, R.id.tvUserMobileNumber));
        // The new city is also kept in preferences under userCity.
        assertEquals("Chennai", prefs().getString("userCity", ""));
    }

    @Test
    public void aChangedPasswordLogsIn() throws Exception {
        eDigitalIdPage page = logIn(RAVI, RAVI_PASSWORD);
        // Fields 1 and 2 take the new and the repeated password. A mismatch is refused with a
        // toast, and the fields are returned for the next check.
        ViewGroup fields = fillDialog(page, R.id.actionChangePassword, 1, "new-secret", "other-secret");
        waitForToast("Passwords do not match!");
        for (int i = 1; i <= 2; i++) {
            EditorInfo keyboard = new EditorInfo();
            fields.getChildAt(i).onCreateInputConnection(keyboard);
            // The mask keeps only the class and variation bits, so 0x1 | 0x80 = 0x81 must remain
            // whatever flags are set. This proves both fields hide what is typed.
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, keyboard.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
        }

        fillDialog(page, R.id.actionChangePassword, 1, "new-secret", "new-secret");
        waitFor(() -> "Password changed successfully!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Logging in with the new password proves the server stored it.
        assertEquals("Name: Ravi Kumar", text(logIn(RAVI, "new-secret"), R.id.tvUserName));
    }

    @Test
    public void refreshShowsWhatChangedOnTheServer() throws Exception {
        eDigitalIdPage page = logIn(RAVI, RAVI_PASSWORD);
        // Changes Ravi's details on the server without the page knowing. The base URL comes from
        // the serverURL system property.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("serverURL") + "updateUserDetails.php").openConnection();
        // setDoOutput(true) makes the request a POST carrying this form-encoded body.
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write("userId=10000002&newUserMobileNumber=9822222222&newUserCity=Delhi&newUserState=Delhi&newUserCountry=India&newUserZipcode=110001&changeRequestType=x".getBytes());
        }
        // getResponseCode sends the request and waits for the reply. A 200 means the change was
        // taken before the page refreshes.
        assertEquals(200, connection.getResponseCode());

        shadowOf(page).clickMenuItem(R.id.actionRefreshDetails);
        serve();
        // Only the refresh can bring 9822222222 to the card, since the page was never told of the
        // change.
        assertEquals("Mobile Number: 9822222222", text(page, R.id.tvUserMobileNumber));
    }

    @Test
    public void theMenuShowsContactPrivacyAndTerms() throws Exception {
        eDigitalIdPage page = logIn(RAVI, RAVI_PASSWORD);
        // items and texts are parallel arrays: menu item i must show string i, so any new entry
        // goes into both at the same index.
        int[] items = {R.id.actionContactUs, R.id.actionPrivacyPolicy, R.id.actionTermsOfService};
        int[] texts = {R.string.lt_contact_us, R.string.lt_privacy_policy, R.string.lt_terms_of_service};
        for (int i = 0; i < items.length; i++) {
            shadowOf(page).clickMenuItem(items[i]);
            assertEquals(page.getText(texts[i]).toString(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void logoutAndBackTwiceOpenTheLoginPage() throws Exception {
        eDigitalIdPage page = logIn(RAVI, RAVI_PASSWORD);
        shadowOf(page).clickMenuItem(R.id.actionLogout);
        next(page, LoginPage.class);

        // The first back press only warns with a toast. The second leaves for the login page, just
        // as Logout does.
        page.onBackPressed();
        assertEquals("Tap on Back again to Logout.", ShadowToast.getTextOfLatestToast());
        page.onBackPressed();
        next(page, LoginPage.class);
    }

    /** Opens the ID card page again, as the app does after a login by PIN. */
    private static eDigitalIdPage reopen() {
        // setup() takes the activity through create, start, resume and visible with no intent, so
        // everything it shows must come from state kept by the earlier login.
        return Robolectric.buildActivity(eDigitalIdPage.class).setup().get();
    }

    private static Bitmap bitmap(eDigitalIdPage page, int id) {
        // Throws ClassCastException if the view shows anything other than a BitmapDrawable, which
        // callers rely on as a check.
        return ((BitmapDrawable) ((ImageView) page.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Reads the barcode or QR code that the page draws. */
    private static void assertCode(eDigitalIdPage page, BarcodeFormat format, String text) throws Exception {
        Bitmap code = bitmap(page, R.id.ivBarcode);
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Copies the ARGB pixels row by row, with the row stride equal to the width.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // MultiFormatReader tries every format and throws NotFoundException when nothing decodes,
        // which fails the test. The format check then tells a barcode from a QR code.
        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))));
        assertEquals(format, result.getBarcodeFormat());
        assertEquals(text, result.getText());
    }

    /** Picks a picture in the gallery that the camera button opens. */
    private static void pickPicture(eDigitalIdPage page) {
        page.findViewById(R.id.bFloatingActionCamera).performClick();
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        // getNextStartedActivityForResult takes the chooser that the click started. receiveResult
        // answers it with RESULT_OK and a gallery content Uri, as a picker would.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, eDigitalIdPage.RESULT_OK, picked);
    }

    /** Opens the menu item's dialog, types the values into its fields from the given one on, taps Done, and returns the fields. */
    private static ViewGroup fillDialog(eDigitalIdPage page, int menuItem, int firstField, String... values) {
        shadowOf(page).clickMenuItem(menuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view must be a ViewGroup with at least firstField + values.length children,
        // or the cast or the setText on a missing child fails.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(firstField + i)).setText(values[i]);
        }
        // Tapping Done submits the dialog, and the caller is left to wait for its result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return fields;
    }
}
