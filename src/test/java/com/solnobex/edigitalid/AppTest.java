/*
 * Base class for the Robolectric tests. Each test gets its own server process, started before the
 * test and killed after it, plus helpers that drive the app as a user would: starting from the
 * launcher activity, typing into fields and clicking buttons. Replies arrive over real HTTP on
 * other threads, so waitFor and serve keep running the main looper until they are delivered.
 * Activities are built one at a time with next, which follows the intent the previous page
 * started.
 */
package com.solnobex.edigitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the stand-in server, the app's start from the launcher, and waiting for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The two accounts the tests log in with; the server's data file must know them with these
     * passwords.
     */
    static final String ASHA = "asha@example.com", ASHA_PASSWORD = "asha-secret", RAVI = "ravi@example.com", RAVI_PASSWORD = "ravi-secret";

    private Process server;

    @Before
    public void startServer() throws IOException {
        server = launchServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        // waitFor makes sure the process has exited before the next test starts its own. A second
        // call, as in anUnreachableServerIsReported, changes nothing.
        server.destroy();
        server.waitFor();
    }

    /** Starts the stand-in server on a free port and points the app at it. */
    static Process launchServer() throws IOException {
        Process server = new ProcessBuilder("python3", "stubs/server.py", "0", "stubs/data.json").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The script is given port 0, and the first line it prints is taken as the chosen port;
        // readLine blocks until that line appears.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("serverURL", "http://127.0.0.1:" + port + "/PROD/eDigitalId/php/");
        return server;
    }

    /** Starts the activity that the launcher starts. */
    static Activity startApp() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent names the entry activity, so the first page is not fixed in the
        // tests. setup() takes the activity through create, start and resume.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Opens the activity that the given one started last, checking its class. */
    static <T extends Activity> T next(Activity activity, Class<T> expected) {
        // The intent is removed from the shadow's record, so another call sees a different one or
        // null; null fails the test at getComponent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs the main looper while the server's replies come in, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s in all. Each round idles the main looper so
        // replies posted to it get handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test fails if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a later toast hides an earlier matching one.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the replies to the requests in flight come in, then moves the clock past the pages' 3 s wait. */
    static void serve() throws InterruptedException {
        // Waiting one real second through waitFor keeps the looper running meanwhile; idleFor then
        // advances the looper's clock so delayed tasks posted by the pages run.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Logs in on the login page, as a user does, and opens the ID card page that it opens. */
    static eDigitalIdPage logIn(String email, String password) throws Exception {
        LoginPage loginPage = (LoginPage) startApp();
        type(loginPage, R.id.etLoginId, email);
        type(loginPage, R.id.etPassword, password);
        loginPage.findViewById(R.id.bLogin).performClick();
        // The login replies and any delayed start of the next page must have run before next looks
        // for its intent.
        serve();
        return next(loginPage, eDigitalIdPage.class);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }
}
