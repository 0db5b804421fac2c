/*
 * Drives CreateLoginPinPage from the login page with Asha's account. The tests check the PIN value
 * saved in AppPrefs and how the login page treats typed PINs afterwards.
 */
package com.solnobex.edigitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CreateLoginPinPageTest extends AppTest {

    @Test
    public void aCreatedPinOpensTheUsersIdCard() throws Exception {
        CreateLoginPinPage pinPage = createPin(ASHA_PASSWORD);
        waitForToast("Login Pin created successfully!");
        // The stored value is userId 10000001 followed by the typed PIN 2468, as
        // CreateLoginPinPage builds it.
        assertEquals("100000012468", prefs().getString("userLoginPin", ""));

        LoginPage loginPage = next(pinPage, LoginPage.class);
        // Lets the requests queued by refreshDetails answer before the PIN is typed.
        serve();
        typePin(loginPage, "2468");
        assertEquals("Name: Asha Rao", text(next(loginPage, eDigitalIdPage.class), R.id.tvUserName));
    }

    @Test
    public void theLoginPageRefusesAMissingAWrongAndAnotherUsersPin() throws Exception {
        LoginPage loginPage = (LoginPage) startApp();
        typePin(loginPage, "2468");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You don't have Login Pin on this device!"));

        // A wrong password gets the server's refusal and the page stays put; the right password
        // then stores Asha's PIN.
        CreateLoginPinPage pinPage = createPin("wrong");
        waitForToast("Wrong email or password!");
        assertNull(shadowOf(pinPage).getNextStartedActivity());
        createPin(ASHA_PASSWORD);
        waitForToast("Login Pin created successfully!");

        // Asha's PIN is created before Ravi logs in, so a PIN belonging to another user is already
        // stored when the PINs are tried.
        logIn(RAVI, RAVI_PASSWORD);
        loginPage = (LoginPage) startApp();
        typePin(loginPage, "1357");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wrong Login Pin!"));
        typePin(loginPage, "2468");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login Pin Disabled!"));
    }

    /** Opens the page from the login page's Create Login Pin button and asks for Asha's PIN 2468. */
    private static CreateLoginPinPage createPin(String password) throws Exception {
        // Every call starts a fresh LoginPage from the launcher, so this helper can be repeated
        // within one test.
        LoginPage loginPage = (LoginPage) startApp();
        loginPage.findViewById(R.id.bForgotLoginPin).performClick();
        CreateLoginPinPage pinPage = next(loginPage, CreateLoginPinPage.class);
        type(pinPage, R.id.etUserEmail, ASHA);
        type(pinPage, R.id.etUserPassword, password);
        type(pinPage, R.id.etUserLoginPin, "2468");
        pinPage.findViewById(R.id.bCreateLoginPin).performClick();
        return pinPage;
    }

    private static void typePin(LoginPage loginPage, String pin) {
        int[] boxes = {R.id.etLoginPin1, R.id.etLoginPin2, R.id.etLoginPin3, R.id.etLoginPin4};
        for (int i = 0; i < boxes.length; i++) {
            // One character goes into each box; pin must have at least four characters or
            // substring throws.
            type(loginPage, boxes[i], pin.substring(i, i + 1));
        }
    }
}
