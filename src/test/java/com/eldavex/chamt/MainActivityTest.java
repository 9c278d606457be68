/*
 * Robolectric tests of the home screen against a local TestServer: each test points the config URL
 * preference at the server, starts MainActivity, waits for the buttons built from the served
 * config, then checks labels, saved preferences, cached reloads, error messages, back handling and
 * what each button launches. Helpers read button labels from the ly_btns_ids row and click one by
 * label, returning the intent the shadow recorded; TVsActivityTest reuses startHome and click.
 * Settings and WebActivity are driven through intents captured from those clicks.
 */
package com.eldavex.chamt;

import static com.eldavex.chamt.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Must run before MainActivity is built, since the config URL is read from preferences;
        // server.base already ends with a slash.
        ApplicationMag.getInstance().savePref(ApplicationMag.PREF_CONFIG_URL, server.base + "config.properties");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static List<String> labels(MainActivity activity) {
        LinearLayout buttons = activity.findViewById(R.id.ly_btns_ids);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Trimmed so spaces around a label do not break comparisons with the expected names;
            // every child of the row is cast to Button.
            labels.add(((Button) buttons.getChildAt(i)).getText().toString().trim());
        }
        return labels;
    }

    // Starts MainActivity and waits for the buttons of the served config.
    static MainActivity startHome(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.setup().get();
        // Four is the number of actions in the served config, saved as actions.size=4; the buttons
        // appear only after the reply arrives, hence the wait.
        waitFor(() -> labels(activity).size() == 4);
        return activity;
    }

    static Intent click(MainActivity activity, String label) {
        LinearLayout buttons = activity.findViewById(R.id.ly_btns_ids);
        // indexOf gives -1 for an unknown label and getChildAt(-1) returns null, so a wrong label
        // fails with a NullPointerException.
        buttons.getChildAt(labels(activity).indexOf(label)).performClick();
        // getNextStartedActivity also removes the intent from the shadow's queue, so each click
        // reads only what it started; it is null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsConfigButtonsAndSavesPrefs() throws Exception {
        MainActivity activity = startHome(Robolectric.buildActivity(MainActivity.class));

        assertEquals(List.of("TV channels", "Settings", "Privacy policy", "Share"), labels(activity));
        // Ad calls are checked through log lines under the ads tag rather than through ad objects.
        assertTrue(ShadowLog.getLogsForTag("ads").stream().anyMatch(l -> l.msg.equals("AdView.loadAd")));
        SharedPreferences prefs = ApplicationMag.getInstance().getPrefObject();
        assertEquals(server.base + "data.json", prefs.getString("prf_data_url", null));
        // 600 is the wait value from the served config; the 0 and false defaults make a missing
        // key fail.
        assertEquals(600L, prefs.getLong("prf_wait_config", 0));
        assertTrue(prefs.getBoolean("prf_allow_use_mx", false));
        assertTrue(prefs.getString(ApplicationMag.PREF_CONFIG_STR, "").contains("actions.size=4"));
        // Any positive fetch time passes; the exact clock value is not checked.
        assertTrue(prefs.getLong(ApplicationMag.PREF_LAST_FETCH_CONFIG, 0) > 0);
    }

    @Test
    public void rotationAndSavedConfigWithinWaitNeedNoServer() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        startHome(controller);

        // recreate runs a configuration change; the new instance, and then a wholly new activity,
        // must show four buttons with no wait, from the config saved within the wait window.
        controller.recreate();
        assertEquals(4, labels(controller.get()).size());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, labels(second).size());
        // One request in total proves that neither the recreated nor the second activity fetched
        // the config again.
        assertEquals(1, server.count("config.properties"));
    }

    @Test
    public void unreachableServerOrConfigWithoutActionsShowErrors() throws Exception {
        // A config with a label but no actions.size entry; the toast must match exactly, trailing
        // comma and space included.
        server.replies.put("config.properties", "action1.label=x\n");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "Error loading configuration, ".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped the connection fails, so the message view must show the
        // connection error and no buttons are added.
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView msg = activity.findViewById(R.id.txt_msg);
        waitFor(() -> msg.getText().toString().equals(activity.getString(R.string.msg_error_connection)));
        assertTrue(labels(activity).isEmpty());
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity activity = startHome(Robolectric.buildActivity(MainActivity.class));

        // The first back press must leave the activity running; only the second, right after,
        // finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionsOpenWhatTheirUrlNames() throws Exception {
        MainActivity activity = startHome(Robolectric.buildActivity(MainActivity.class));

        // Each click is read right after it is made, so an intent from one click is never taken
        // for another's.
        assertEquals(TVsActivity.class.getName(), click(activity, "TV channels").getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(activity, "Settings").getComponent().getClassName());
        Intent web = click(activity, "Privacy policy");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The page address comes from the served config, its host rewritten by TestServer to the
        // local port.
        assertEquals(server.base + "policy.html", web.getStringExtra("URL"));
        Intent view = click(activity, "Share");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Share opens its address with a plain ACTION_VIEW intent instead of one of the app's
        // activities.
        assertEquals(server.base + "policy.html", view.getDataString());
    }

    @Test
    public void settingsKeepTheMxSwitch() throws Exception {
        MainActivity home = startHome(Robolectric.buildActivity(MainActivity.class));
        // The settings screen is built from the very intent the Settings button started, then its
        // switch is flipped in code.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, click(home, "Settings")).setup().get();

        ((SwitchPreference) settings.findPreference(ApplicationMag.PREF_USE_MX)).setChecked(true);

        // setChecked persists to the default shared preferences, where prf_MX is expected; the
        // home activity serves only as a context.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean(ApplicationMag.PREF_USE_MX, false));
    }

    @Test
    public void webActivityLoadsItsPageWithoutTheExtPrefix() throws Exception {
        MainActivity home = startHome(Robolectric.buildActivity(MainActivity.class));
        Intent web = click(home, "Privacy policy");
        String page = server.base + "policy.html";

        // The plain URL loads as given; putExtra then replaces the URL extra on the same intent
        // with the ext-prefixed form, which must load the same page.
        assertEquals(page, shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals(page, shadowOf(webView(web.putExtra("URL", "ext" + page))).getLastLoadedUrl());
    }

    private static WebView webView(Intent intent) {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // setContentView puts the WebView as the only child of the content frame, so child 0 is
        // it.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
