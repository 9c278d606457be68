/*
 * Main screen that builds a column of buttons from a properties-format configuration. onCreate
 * either restores the Properties saved in the instance state or calls openHome. openHome leads to
 * getConfig, which reuses the cached config text unless it is too old or empty. Otherwise
 * getConfig fetches the text with Volley from ApplicationMag.getConfigUrl. parseActions turns the
 * actionN.label, url and icon entries into buttons that carry the action string as their tag. A
 * click goes through OnClick to onActionSelected, which maps the string to an Intent. A fetch that
 * parses without error writes the raw text, the fetch time and any "prf_" keys back into the
 * ApplicationMag preferences.
 */
package com.eldavex.chamt;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.eldavex.chamt.data.Lg;
import com.eldavex.chamt.util.Util;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

@SuppressWarnings("all")
public class MainActivity extends AppCompatActivity {

    private AdView mAdView;
    BottomNavigationView navigation;
    /**
     * Set by the first back press and cleared 2 seconds later.
     */
    boolean doubleBackToExitPressedOnce = false;
    private OnClick clickListener = new OnClick();
    /**
     * Last parsed configuration; it is saved in onSaveInstanceState so that a recreated activity
     * rebuilds its buttons without a new fetch.
     */
    Properties actionsProp = null;
    /**
     * Created only on the fetch path; onDestroy stops it only if it exists.
     */
    RequestQueue queue = null;

    protected void loadGBanner() {
        // Any failure while loading the banner, such as a missing adView, is swallowed, so it
        // never stops onCreate.
        try {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Properties extends Hashtable, so it can be stored as a Serializable.
        outState.putSerializable("ActionProp", actionsProp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queue != null)
            queue.stop();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState != null) {
            this.actionsProp = (Properties) savedInstanceState.getSerializable("ActionProp");
        }

        loadGBanner();

        // The indeterminate progress stays visible until parseActions hides it, or until a
        // connection error replaces its message.
        showProgress(true, R.string.loading_data_message, true);

        // The queue must exist before openHome, because callServer adds its request to it.
        if (this.actionsProp == null) {
            queue = Volley.newRequestQueue(this);
            openHome();
        } else {
            parseActions(this.actionsProp);
        }


        // When PREF_admob_stop is true, the flag is passed to StartAppSDK.init, and both the
        // StartApp splash change and MobileAds initialization are skipped.
        boolean noAdmob = ApplicationMag.getInstance().getBool(ApplicationMag.PREF_admob_stop, false);
        StartAppSDK.init(this, Consts.adStartApp_ID, noAdmob);
        if (!noAdmob) {
            StartAppAd.disableSplash();
            MobileAds.initialize(this, Consts.adMob_appId);
        }

    }


    public void openHome() {
        getConfig();
    }


    public void onActionSelected(String action, Object item) {
        Lg.ifr("executing action %s", action);
        Intent intent = null;

        // Exact strings open in-app activities. Otherwise the prefix decides: "http" and "ext"
        // open WebActivity with the whole string, and "hext" matches neither, so it reaches its
        // own branch. Any other string leaves intent null and the click does nothing.
        switch (action) {
            case "activity:setting":
                intent = new Intent(this, SettingsActivity.class);
                break;
            case "activity:TvFragment":
                intent = new Intent(this, TVsActivity.class);
                break;
            default:
                if (action.startsWith("http") || action.startsWith("ext")) {
                    intent = new Intent(this, WebActivity.class);
                    intent.putExtra("URL", action);
                } else if (action.startsWith("hext")) {
                    // "hext" prefix: open the rest of the string with an external viewer
                    action = action.substring(4);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                }

                break;
        }

        if (intent != null)
            startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // The Handler posts to the main thread; a second press within 2000 ms sees the flag still
        // set and exits.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }


    private void getConfig() {
        ApplicationMag app = ApplicationMag.getInstance();
        String url = app.getConfigUrl();

        Long lastFetch = app.getLong(ApplicationMag.PREF_LAST_FETCH_CONFIG, 0L);
        // The fetch time is stored in seconds, so this difference is in seconds. A never-set time
        // reads as 0, which makes the difference large and forces a fetch.
        Long lastFetchAgo = (System.currentTimeMillis() / 1000) - lastFetch;

        Properties prop;
        String saveProp = app.getPref(ApplicationMag.PREF_CONFIG_STR, "");

        Long wait = app.getWaitConfig();

        Lg.ifr("saved local data waitConfig[%s] [%s]", wait, saveProp);

        // A fetch also happens when no config text has been cached yet.
        if (lastFetchAgo > wait || Util.emptyStr(saveProp)) {
            callServer(url);
        } else {
            try {
                prop = new Properties();
                StringReader reader = new StringReader(saveProp);
                prop.load(reader);
                Boolean result = parseActions(prop);
                Lg.ifr("Parse result [%s]", result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void callServer(String urlc) {
        Lg.ifr("Call server [%s]", urlc);
        StringRequest strReq = new StringRequest(
                Request.Method.GET, urlc, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Lg.ifr("server sent %s", response);

                try {
                    Properties prop = new Properties();
                    StringReader reader = new StringReader(response);
                    // Properties.load reads key=value lines from the response text.
                    prop.load(reader);

                    Boolean result = parseActions(prop);
                    // Only a config that parsed into buttons is cached, so a bad response never
                    // replaces the stored text.
                    if (result) {
                        savePreferences(response, prop);
                    }

                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the panel stays visible with the connection error message and a
                // determinate bar.
                showProgress(true, R.string.msg_error_connection, false);
                Lg.ifr("Server error %s", error);
            }
        });

        queue.add(strReq);
    }


    /**
     * Only keys with the "prf_" prefix are kept. Trimmed "true" or "false" in any case become
     * Boolean, numbers become Long, and anything else stays a trimmed string. For example,
     * "prf_wait_config= 3600 " is stored as 3600L, which getWaitConfig then returns.
     */
    private void savePreferences(String rawStr, Properties prop) {
        Set<String> keys = prop.stringPropertyNames();
        Hashtable<String, Object> map = new Hashtable<>();

        Long now = System.currentTimeMillis() / 1000;

        for (String key : keys) {
            Object value = prop.getProperty(key);
            String str = null;

            if (!key.startsWith("prf_"))
                continue;

            try {
                value = str = ((String) value).trim();
            } catch (Exception ignored) {
            }

            if (str.equalsIgnoreCase("true"))
                map.put(key, true);

            else if (str.equalsIgnoreCase("false"))
                map.put(key, false);

            else {
                value = str;
                try {
                    // A value that is not a number keeps its string form.
                    value = Long.parseLong(str);
                } catch (Exception e) {
                }
                map.put(key, value);
            }
        }

        // These two entries are put last, so they override server keys of the same name.
        map.put(ApplicationMag.PREF_CONFIG_STR, rawStr);
        // Stored in seconds, to match the arithmetic in getConfig.
        map.put(ApplicationMag.PREF_LAST_FETCH_CONFIG, now);
        ApplicationMag.getInstance().savePref(map);
    }

    private boolean parseActions(Properties prop) {
        try {
            // Stored before parsing, so even a config that fails to parse is saved in the instance
            // state.
            this.actionsProp = prop;
            String val = prop.getProperty("actions.size");
            // A missing or non-numeric actions.size throws here; the catch shows a toast and
            // returns false, and callServer then skips caching. For example, actions.size=2 reads
            // action1.* and action2.*.
            int size = Integer.parseInt(val);
            Button btn;

            LinearLayout lyBtns = findViewById(R.id.ly_btns_ids);
            for (int i = 1; i <= size; i++) {
                String label = prop.getProperty(String.format("action%s.label", i));
                String url = prop.getProperty(String.format("action%s.url", i));
                String icon = prop.getProperty(String.format("action%s.icon", i));

                btn = new Button(this);

                // The single-argument setTextAppearance exists only from API 23, so older versions
                // need the Context overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btn.setTextAppearance(R.style.TextAppearance_AppCompat_Headline);
                } else {
                    btn.setTextAppearance(this, R.style.TextAppearance_AppCompat_Headline);
                }

                btn.setText("         " + label + "    ");
                // The tag carries the action string that OnClick passes to onActionSelected; if
                // url is missing the tag is null, the switch there throws, and OnClick's catch
                // drops the click.
                btn.setTag(url);

                if (icon != null && !icon.isEmpty()) {
                    // An icon name that getDrawableId does not know gets the ic_act_def drawable.
                    btn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(getDrawableId(icon.trim())), null);
                }

                btn.setOnClickListener(clickListener);

                lyBtns.addView(btn);

                Lg.ifr("adding [%s]button [%s] url[%s] icon[%s]", i, label, url, icon);
            }

            // Reached only after every button has been added, so the progress panel hides only on
            // full success.
            showProgress(false, 0, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error loading configuration, ", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void showProgress(boolean show, int msg, boolean indeterminate) {
        ViewGroup view = findViewById(R.id.ly_progress);
        ProgressBar pb = findViewById(R.id.progress_bar);

        if (show) {
            view.setVisibility(View.VISIBLE);
            pb.setIndeterminate(indeterminate);
        } else {
            pb.setIndeterminate(indeterminate);
            view.setVisibility(View.GONE);
        }

        // A msg of 0 leaves the current message text unchanged.
        if (msg != 0) {
            TextView txtMsg = findViewById(R.id.txt_msg);
            txtMsg.setText(msg);
        }
    }


    /**
     * One instance serves all buttons and reads the action from the tapped view's tag.
     */
    protected class OnClick implements View.OnClickListener {
        public void onClick(View v) {
            try {
                String action = (String) v.getTag();
                onActionSelected(action, null);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps icon names from the config to drawable resources; any unlisted name returns ic_act_def.
     */
    private Integer getDrawableId(String s) {
        switch (s) {
            case "ic_act_tvs":
                return R.drawable.ic_act_tvs;
            case "ic_act_broad":
                return R.drawable.ic_act_broad;
            case "ic_act_share":
                return R.drawable.ic_act_share;
            case "ic_act_mail":
                return R.drawable.ic_act_mail;
            case "ic_act_policy":
                return R.drawable.ic_act_policy;
            case "ic_act_settings":
                return R.drawable.ic_act_settings;
        }

        return R.drawable.ic_act_def;
    }


}
