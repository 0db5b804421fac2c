/*
 * Covers LoginPage: a good login, a refused one, an unreachable server and the double-Back exit.
 */
package com.solnobex.edigitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginPageTest extends AppTest {

    @Test
    public void theRightPasswordOpensTheUsersIdCard() throws Exception {
        eDigitalIdPage page = logIn(ASHA, ASHA_PASSWORD);

        // 10000001 is the userId the server returns for Asha.
        assertEquals(10000001, prefs().getInt("userId", 0));
        assertEquals("Name: Asha Rao", text(page, R.id.tvUserName));
        assertEquals("Email: asha@example.com", text(page, R.id.tvUserEmail));
        assertEquals("School Name: Green Valley School", text(page, R.id.tvEntityName));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() throws Exception {
        LoginPage loginPage = (LoginPage) startApp();
        type(loginPage, R.id.etLoginId, ASHA);
        type(loginPage, R.id.etPassword, "wrong");
        loginPage.findViewById(R.id.bLogin).performClick();

        waitForToast("Wrong email or password!");
        // serve lets delayed tasks run, so a page started late would still show up in the check
        // below.
        serve();
        assertNull(shadowOf(loginPage).getNextStartedActivity());
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        // With the server gone, the request fails and Volley's error listener in
        // Helper.postRequest shows its message; the fields can stay empty.
        stopServer();
        LoginPage loginPage = (LoginPage) startApp();
        loginPage.findViewById(R.id.bLogin).performClick();
        waitForToast("Error connecting to Server!");
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() throws Exception {
        LoginPage loginPage = (LoginPage) startApp();

        loginPage.onBackPressed();
        assertEquals("Tap on Back again to Exit.", ShadowToast.getTextOfLatestToast());
        // Moves past the three-second window, so the next Back counts as a first tap again and
        // only the third, inside the new window, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        loginPage.onBackPressed();
        assertFalse(loginPage.isFinishing());
        loginPage.onBackPressed();
        assertTrue(loginPage.isFinishing());
    }
}
