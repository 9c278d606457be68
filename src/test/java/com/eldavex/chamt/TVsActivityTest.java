/*
 * Robolectric tests of the channel screen against TestServer's data, pages and logos: setUp points
 * the config, data and logo preferences at the server, then each test starts TVsActivity and waits
 * until the grid shows all five served channels in ALL's order. Helpers reach into the stub
 * RecyclerView's GridLayout to read names, logos and items by position, and tap a logo to capture
 * the intent it started. Tests cover cached data, connection errors, logo downloads through
 * DownloadLogoSrv, the country spinner, favourites, how each kind of link opens, MX Player, the
 * player activity and the ad schedule driven by play results.
 */
package com.eldavex.chamt;

import static com.eldavex.chamt.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.eldavex.chamt.data.DownloadLogoSrv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TVsActivityTest {
    /**
     * Every channel of the served data in the order the grid shows them; start waits for exactly
     * this list.
     */
    static final List<String> ALL = List.of("News One", "Sport Deux", "World Three", "Web Four", "Viewer Five");
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        ApplicationMag app = ApplicationMag.getInstance();
        app.savePref(ApplicationMag.PREF_CONFIG_URL, server.base + "config.properties");
        app.savePref(ApplicationMag.PREF_DATA_URL, server.base + "data.json");
        // The logo directory is the server root, where the stub logo files are served.
        app.savePref(ApplicationMag.PREF_LOGO_DIR, server.base);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static GridLayout grid(TVsActivity activity) {
        // The stub RecyclerView is a ScrollView whose only child is the GridLayout holding one
        // item view per shown channel.
        return (GridLayout) ((ViewGroup) activity.findViewById(R.id.tv_list)).getChildAt(0);
    }

    static List<String> names(TVsActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            // Only the grid's current children are read, so names reflect the active filter after
            // each repopulate.
            names.add(((TextView) item(activity, i).findViewById(R.id.tv_txt_name)).getText().toString());
        }
        return names;
    }

    static View item(TVsActivity activity, int position) {
        return grid(activity).getChildAt(position);
    }

    static TVsActivity start(Intent intent) throws Exception {
        TVsActivity activity = Robolectric.buildActivity(TVsActivity.class, intent).setup().get();
        // Data arrives from the server off the main thread; the grid is complete only once all
        // five names appear, in order.
        waitFor(() -> names(activity).equals(ALL));
        return activity;
    }

    private static int logoColor(TVsActivity activity, int position) {
        ImageView logo = item(activity, position).findViewById(R.id.tv_logo);
        // Reads the pixel at (24, 24) of the bitmap shown as the logo; getPixel throws if the
        // bitmap is smaller than 25 pixels either way.
        return ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(24, 24);
    }

    @Test
    public void channelsFromTheHomeButtonFillTheGridAndAreCachedWithinTheWait() throws Exception {
        MainActivity home = MainActivityTest.startHome(Robolectric.buildActivity(MainActivity.class));
        // Reached through the home screen's button, as a user would, using the intent that click
        // captured.
        TVsActivity channels = start(MainActivityTest.click(home, "TV channels"));

        // 2 is the column count the layout manager gave the grid.
        assertEquals(2, grid(channels).getColumnCount());
        assertTrue(new File(channels.getFilesDir(), TVsActivity.SAVED_DATA_FILE).isFile());
        // A second screen, started with no intent, must show all channels at once, since setup
        // here is not followed by a wait.
        assertEquals(ALL, names(Robolectric.buildActivity(TVsActivity.class).setup().get()));
        // A single data.json request across both screens proves the second read the saved file.
        assertEquals(1, server.count("data.json"));
    }

    @Test
    public void unreachableDataServerShowsConnectionError() throws Exception {
        // Stopped before the activity starts, so the very first data request fails to connect.
        server.stop();
        TVsActivity activity = Robolectric.buildActivity(TVsActivity.class).setup().get();
        TextView msg = activity.findViewById(R.id.txt_msg_data);

        // startsWith, since more text may follow the connection error in the message.
        waitFor(() -> msg.getText().toString().startsWith(activity.getString(R.string.msg_error_connection)));
    }

    @Test
    public void logosAreDownloadedAndReplaceTheDefault() throws Exception {
        TVsActivity activity = start(null);
        // Before any download, the first logo shows the default image, whose sampled pixel has
        // this colour.
        assertEquals(Color.rgb(55, 71, 79), logoColor(activity, 0));

        // The activity only asked for DownloadLogoSrv; Robolectric records started services
        // without running them, so the intent is replayed on a service built by hand.
        Intent download = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(DownloadLogoSrv.class, download).create().startCommand(0, 1);
        waitFor(() -> {
            for (int i = 1; i <= 5; i++) {
                File logo = new File(activity.getFilesDir(), "logo" + i + ".png");
                // Each saved logo must match the size of its source in stubs/server; a file not
                // yet written has length 0, so the loop keeps waiting.
                if (logo.length() != new File("stubs/server", logo.getName()).length()) {
                    return false;
                }
            }
            return true;
        });

        // A fresh screen picks up the downloaded logo from the files folder, and its sampled pixel
        // differs from the default's.
        assertEquals(Color.rgb(244, 67, 54), logoColor(start(null), 0));
    }

    @Test
    public void countryFilterShowsOneCountryAllOrAllButTheListed() throws Exception {
        TVsActivity activity = start(null);
        Spinner countries = activity.findViewById(R.id.sp_country);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < countries.getCount(); i++) {
            shown.add(countries.getItemAtPosition(i).toString());
        }
        // The spinner lists an all entry, each country of the data and an other entry; the order
        // is part of the check.
        assertEquals(List.of("All countries", "United Kingdom", "France", "Other countries"), shown);

        // The filter's worker thread leaves the shown list alone until its result is published.
        Field adapterField = TVsActivity.class.getDeclaredField("adapter");
        adapterField.setAccessible(true);
        TvRecyclerViewAdapter adapter = (TvRecyclerViewAdapter) adapterField.get(activity);
        // performFiltering is protected in Filter, so it is called by reflection, on the test
        // thread, with the constraint fav.
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(adapter.getFilter(), "fav");
        // Run alone, without publishResults, it must leave all five channels in the adapter.
        assertEquals(ALL.size(), adapter.getItemCount());

        countries.setSelection(1);
        // Index 1 is United Kingdom; only News One and Web Four belong to it.
        waitFor(() -> names(activity).equals(List.of("News One", "Web Four")));
        countries.setSelection(3);
        // Index 3, Other countries, shows the channels of no listed country, here World Three and
        // Viewer Five.
        waitFor(() -> names(activity).equals(List.of("World Three", "Viewer Five")));
        countries.setSelection(0);
        waitFor(() -> names(activity).equals(ALL));
    }

    @Test
    public void starAndFavouritesButtonKeepTheCountryAndOtherSettings() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationMag.getInstance());
        // commit writes synchronously, so the value is in place before the activity starts.
        prefs.edit().putBoolean(ApplicationMag.PREF_USE_MX, true).commit();
        TVsActivity activity = start(null);
        Spinner countries = activity.findViewById(R.id.sp_country);
        countries.setSelection(1);
        waitFor(() -> names(activity).equals(List.of("News One", "Web Four")));

        ImageView star = item(activity, 0).findViewById(R.id.tv_fav);
        star.performClick();
        assertEquals(R.drawable.ic_fav_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        // The star saves channel ids as strings in fav_set; News One has id 1.
        assertEquals(Set.of("1"), prefs.getStringSet("fav_set", null));
        // Saving the favourite must not wipe other default preferences, such as the MX switch set
        // above.
        assertTrue(prefs.getBoolean(ApplicationMag.PREF_USE_MX, false));

        Button favButton = activity.findViewById(R.id.btn_fav);
        favButton.performClick();
        waitFor(() -> names(activity).equals(List.of("News One")));
        // While favourites are shown the country spinner is hidden and the button shows the
        // all-channels label; a second click brings back the chosen country's list.
        assertEquals(View.INVISIBLE, countries.getVisibility());
        assertEquals(activity.getString(R.string.all_chs), favButton.getText().toString());
        favButton.performClick();
        waitFor(() -> names(activity).equals(List.of("News One", "Web Four")));
        assertEquals(View.VISIBLE, countries.getVisibility());

        // A new screen reads fav_set back, so News One's star starts on.
        ImageView restarted = item(start(null), 0).findViewById(R.id.tv_fav);
        assertEquals(R.drawable.ic_fav_on, shadowOf(restarted.getDrawable()).getCreatedFromResId());
    }

    // Taps the logo of the channel at this position and returns what it started, if anything.
    private static Intent open(TVsActivity activity, int position) {
        item(activity, position).findViewById(R.id.tv_logo).performClick();
        // Null when the tap started nothing, as for links that are resolved in the background.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent opened(TVsActivity activity) throws Exception {
        // For links fetched first, the player starts later, so this waits until an intent is
        // queued, then takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void directLinksOpenThePlayerTheWebPageOrAViewer() throws Exception {
        TVsActivity activity = start(null);

        // Position 0 is a direct stream opened in VPActivity, 3 a web page opened in WebActivity,
        // and 4 a stream handed to ACTION_VIEW for an outside viewer.
        Intent play = open(activity, 0);
        assertEquals(VPActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(server.base + "live1.m3u8", play.getStringExtra("URL"));
        Intent web = open(activity, 3);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.base + "policy.html", web.getStringExtra("URL"));
        Intent view = open(activity, 4);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.base + "live1.m3u8", view.getDataString());
    }

    @Test
    public void mxPlayerPlaysOnlyWhenChosenAllowedAndInstalled() throws Exception {
        ApplicationMag app = ApplicationMag.getInstance();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ApplicationMag.PREF_USE_MX, true).commit();
        // The allow flag lives in the app's own preferences, the user's switch in the default
        // ones; MX Player must be used only when both are true and the package is installed.
        app.savePref(ApplicationMag.pref_allow_use_mx, true);
        assertEquals(VPActivity.class.getName(), open(start(null), 0).getComponent().getClassName());

        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        // installPackage makes the shadow package manager report MX Player as installed.
        shadowOf(app.getPackageManager()).installPackage(mx);
        // A fresh screen for each step, so each tap reads the current settings.
        assertEquals("com.mxtech.videoplayer.ad.ActivityScreen", open(start(null), 0).getComponent().getClassName());

        app.savePref(ApplicationMag.pref_allow_use_mx, false);
        assertEquals(VPActivity.class.getName(), open(start(null), 0).getComponent().getClassName());
    }

    @Test
    public void pageAndResolverLinksPlayWhatTheyLeadTo() throws Exception {
        TVsActivity activity = start(null);

        // Position 1's link needs its page fetched, so nothing starts at once; a tap on 0 while
        // that runs starts nothing either and shows the loading message.
        assertNull(open(activity, 1));
        assertNull(open(activity, 0));
        assertEquals(activity.getString(R.string.loading_data_message), ShadowToast.getTextOfLatestToast());
        // The stream address, token included, comes from the fetched page.html.
        assertEquals(server.base + "live2.m3u8?token=42", opened(activity).getStringExtra("URL"));
        // The page must be requested with the activity's Android user agent, as recorded by the
        // server.
        assertTrue(server.requests.contains("page.html " + TVsActivity.AGENT_ANDROID));
        // Position 2 goes through a resolver reply that names live3.
        open(activity, 2);
        assertEquals(server.base + "live3.m3u8", opened(activity).getStringExtra("URL"));
    }

    @Test
    public void pageWithoutMarkersOrReplyWithoutOkShowsLinkError() throws Exception {
        // A page with no stream markers and a resolver reply that does not begin with OK must each
        // give the link error.
        server.replies.put("page.html", "<html>no stream here</html>");
        server.replies.put("resolve.txt", "ERR:::" + server.base + "live3.m3u8");
        TVsActivity activity = start(null);
        String linkError = activity.getString(R.string.link_error);

        for (int position : new int[]{1, 2}) {
            // Reset so the wait sees only the toast of this tap.
            ShadowToast.reset();
            open(activity, position);
            waitFor(() -> linkError.equals(ShadowToast.getTextOfLatestToast()));
        }
        // Neither failure may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playerPlaysItsLinkAndItsResultCountsForAnAd() throws Exception {
        TVsActivity activity = start(null);
        Intent play = open(activity, 0);
        // The player is built from the exact intent the tap created.
        VPActivity player = Robolectric.buildActivity(VPActivity.class, play).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(server.base + "live1.m3u8", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Logs are cleared so only ads shown in answer to this result are counted.
        ShadowLog.clear();
        // The player's own result code is delivered back to the channel screen as if the player
        // had finished.
        shadowOf(activity).receiveResult(play, shadowOf(player).getResultCode(), null);
        assertEquals(List.of("InterstitialAd.show"), shownAds());
    }

    /**
     * Shows are picked out as ads-tag log lines containing .show, which covers both show and
     * showAd.
     */
    private static List<String> shownAds() {
        List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ads")) {
            if (item.msg.contains(".show")) {
                shown.add(item.msg);
            }
        }
        return shown;
    }

    private static List<String> adsOfFivePlays() throws Exception {
        TVsActivity activity = start(null);
        // A cancelled result comes first; the expected lists below start counting plays only after
        // it.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        List<String> ads = new ArrayList<>();
        for (int play = 1; play <= 5; play++) {
            ShadowLog.clear();
            // The request code is just the play number; each entry joins the shows logged for that
            // play, empty when none.
            activity.onActivityResult(play, Activity.RESULT_OK, null);
            ads.add(String.join(",", shownAds()));
        }
        return ads;
    }

    @Test
    public void adsFollowThePlayCountForBothAdSettings() throws Exception {
        // With both ad kinds allowed, plays 1 to 5 give interstitial, StartApp, nothing, then the
        // cycle of three repeats.
        assertEquals(List.of("InterstitialAd.show", "StartAppAd.showAd", "", "InterstitialAd.show", "StartAppAd.showAd"),
                adsOfFivePlays());

        // With AdMob stopped, StartApp shows on every other play: 1, 3 and 5.
        ApplicationMag.getInstance().savePref(ApplicationMag.PREF_admob_stop, true);
        assertEquals(List.of("StartAppAd.showAd", "", "StartAppAd.showAd", "", "StartAppAd.showAd"), adsOfFivePlays());
    }
}
