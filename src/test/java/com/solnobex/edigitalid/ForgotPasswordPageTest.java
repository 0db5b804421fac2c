/*
 * Resets a password through ForgotPasswordPage and then checks logging in on the login page. Every
 * test has its own server process, so a reset does not carry into other tests.
 */
package com.solnobex.edigitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class ForgotPasswordPageTest extends AppTest {

    @Test
    public void theNewPasswordLogsInAndTheOldDoesNot() throws Exception {
        ForgotPasswordPage page = resetPassword(RAVI);
        waitForToast("Password changed successfully!");

        LoginPage loginPage = next(page, LoginPage.class);
        type(loginPage, R.id.etLoginId, RAVI);
        type(loginPage, R.id.etPassword, RAVI_PASSWORD);
        loginPage.findViewById(R.id.bLogin).performClick();
        // The old password must now be refused by the server.
        waitForToast("Wrong email or password!");

        assertEquals("Name: Ravi Kumar", text(logIn(RAVI, "new-secret"), R.id.tvUserName));
    }

    @Test
    public void anUnknownEmailIsRefused() throws Exception {
        ForgotPasswordPage page = resetPassword("nobody@example.com");
        waitForToast("No user with this email!");
        // A refused reset leaves the page open, because postRequest's non-Success branch only
        // shows the message.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /** Opens the page from the login page's Forgot Password button and sets the password new-secret. */
    private static ForgotPasswordPage resetPassword(String email) throws Exception {
        LoginPage loginPage = (LoginPage) startApp();
        loginPage.findViewById(R.id.bForgotPassword).performClick();
        ForgotPasswordPage page = next(loginPage, ForgotPasswordPage.class);
        type(page, R.id.etUserEmail, email);
        type(page, R.id.etNewUserPassword, "new-secret");
        type(page, R.id.etRepeatNewUserPassword, "new-secret");
        page.findViewById(R.id.bResetPassword).performClick();
        return page;
    }
}
