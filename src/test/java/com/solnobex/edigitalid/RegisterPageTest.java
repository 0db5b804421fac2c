/*
 * Drives registration through the real pages. The login page's New User button opens the register
 * page, and the shared helper fills every field and taps Register. Each test then reads the toast
 * and, on success, logs in on the login page that the register page hands back.
 */
package com.solnobex.edigitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class RegisterPageTest extends AppTest {

    @Test
    public void aNewUserRegistersAndLogsIn() throws Exception {
        // Both passwords match and the email is not yet taken, so registration should succeed and
        // lead back to the login page.
        RegisterPage registerPage = register("meera@example.com", "meera-secret", "meera-secret");
        waitForToast("Registration successful! Please login.");

        LoginPage loginPage = next(registerPage, LoginPage.class);
        type(loginPage, R.id.etLoginId, "meera@example.com");
        type(loginPage, R.id.etPassword, "meera-secret");
        loginPage.findViewById(R.id.bLogin).performClick();
        // serve() runs between the Login click and reading the card, as it does after the refresh
        // in the card tests, so what the click set off has finished before the next page is
        // checked.
        serve();
        // The name the helper typed comes back on the card page with a Name: prefix, which shows
        // the new account was stored.
        assertEquals("Name: Meera Iyer", text(next(loginPage, eDigitalIdPage.class), R.id.tvUserName));
    }

    @Test
    public void aTakenEmailAndDifferentPasswordsAreRefused() throws Exception {
        // ASHA is expected to be an existing user's email, so registration is refused even though
        // both passwords match.
        RegisterPage registerPage = register(ASHA, "meera-secret", "meera-secret");
        waitForToast("A user with this email already exists!");

        // The page keeps the helper's name, mobile number and password, so only the email and the
        // repeated password change. The new mismatch is what refuses the second try.
        type(registerPage, R.id.etUserEmail, "meera@example.com");
        type(registerPage, R.id.etRepeatUserPassword, "other-secret");
        registerPage.findViewById(R.id.bRegister).performClick();
        waitForToast("Passwords do not match!");
        // No activity was started, so a refused registration leaves the user on this page.
        assertNull(shadowOf(registerPage).getNextStartedActivity());
    }

    /** Opens the page from the login page's New User button and registers Meera. */
    private static RegisterPage register(String email, String password, String repeatPassword) throws Exception {
        LoginPage loginPage = (LoginPage) startApp();
        loginPage.findViewById(R.id.bNewUser).performClick();
        RegisterPage registerPage = next(loginPage, RegisterPage.class);
        type(registerPage, R.id.etUserName, "Meera Iyer");
        type(registerPage, R.id.etUserEmail, email);
        type(registerPage, R.id.etUserMobileNumber, "9800000003");
        type(registerPage, R.id.etUserPassword, password);
        type(registerPage, R.id.etRepeatUserPassword, repeatPassword);
        registerPage.findViewById(R.id.bRegister).performClick();
        return registerPage;
    }
}
