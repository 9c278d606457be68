/*
 * Shows TV channels in a list or grid, loads them from a cached serialized file or from a JSON
 * server response, and lets the user filter by country or favourites and open a channel. onCreate
 * sets up the RecyclerView, restores favourites and calls onViewCreated, which chooses cache or
 * server by the age of the last fetch; both paths end in updateUI, which builds the adapter and
 * the country spinner. A tapped channel goes through OpenTVAction: direct links go to playTv,
 * while "local" and "mttp" links are first resolved by ParseTask off the main thread. playTv picks
 * a target activity by URL prefix and starts it with playCount as the request code, and each
 * RESULT_OK bumps playCount in showAd, which rotates between two ad providers.
 */
package com.eldavex.chamt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.eldavex.chamt.data.Category;
import com.eldavex.chamt.data.Country;
import com.eldavex.chamt.data.DownloadLogoSrv;
import com.eldavex.chamt.data.Lang;
import com.eldavex.chamt.data.Lg;
import com.eldavex.chamt.data.TVData;
import com.eldavex.chamt.data.TVInfo;
import com.eldavex.chamt.util.NetworkUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the item-selected listener of the country spinner, which updateUI wires up.
 */
public class TVsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * User-agent strings sent when parseLocal fetches a page; a one-letter code in the "local"
     * link picks which one is used, and the Windows one is the default.
     */
    public static final String AGENT_ANDROID = "Mozilla/5.0 (Linux; Android 4.3; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2307.2 Safari/537.36";
    public static final String AGENT_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 8_0 like Mac OS X) AppleWebKit/600.1.3 (KHTML, like Gecko) Version/8.0 Mobile/12A4345d Safari/600.1.4";
    public static final String AGENT_WIN = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.143 Safari/537.36";

    /**
     * Private app file that holds the serialized TVData; it is written after a successful server
     * load and read back while the cache is still fresh.
     */
    public static final String SAVED_DATA_FILE = "saved_data";
    // MX Player package and activity names
    private static final String MX_VP_PRO = "com.mxtech.videoplayer.pro";
    private static final String MX_VP_FREE = "com.mxtech.videoplayer.ad";

    /**
     * Class names paired with the two packages above; verifyMXPackage stores the pair that matches
     * an installed package, checking the pro package first.
     */
    private static final String MX_VP_PRO_CLASS = "com.mxtech.videoplayer.ActivityScreen";
    private static final String MX_VP_CLASS = "com.mxtech.videoplayer.ad.ActivityScreen";
    /**
     * showAd takes playCount modulo this value to decide which ad, if any, to show, so the pattern
     * repeats every five successful plays.
     */
    public static final int AD_LOOP = 5;

    private TvRecyclerViewAdapter adapter;
    /**
     * The default is replaced in onCreate by the col_count resource, which can differ by device
     * configuration.
     */
    private int mColumnCount = 2;
    private TVData tvData = null;
    private RequestQueue queue = null;
    private RecyclerView recyclerView = null;
    /**
     * True while the list shows only favourites; toggleFav flips it after applying the matching
     * filter, and it survives recreation through the saved instance state.
     */
    boolean mFavDisplay = false;
    /**
     * Channel ids stored as strings, kept in insertion order; the same set is handed to the
     * adapter and persisted under the "fav_set" key.
     */
    private Set<String> favList = new LinkedHashSet<String>();
    private boolean playWithMX = false;
    /**
     * Set while a channel is being opened, so further taps only show a toast; playTv and the
     * unsupported-link path in playTv(String) clear it.
     */
    private boolean openingTV = false;
    /**
     * Empty when no matching player package was found; playTv then falls back to VPActivity even
     * if playWithMX is set.
     */
    private String MXVPCurrent = "";
    private String MXVPCurrentClass = "";
    private boolean mxVerified = false;
    /**
     * Counts successful plays; it feeds the ad rotation in showAd and doubles as the request code
     * for every launched player.
     */
    private int playCount = 0;
    boolean stopAdMob = false;
    private InterstitialAd gInterstitialAd;

    boolean stopAdFb = false;

    /**
     * Holds the trimmed URL chosen by playTv(String), which playTv() then decodes and dispatches.
     */
    private String currentTVUrl = "";
    SharedPreferences sharedPref = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvs);
        Lg.ifr("Test test");

        // The indeterminate bar stays up until updateUI hides it or a server error replaces it
        // with an error message.
        showProgress(true, R.string.loading_data_message, true);
        if (savedInstanceState != null) {
            mFavDisplay = savedInstanceState.getBoolean("mFavDisplay");
        }
        queue = Volley.newRequestQueue(this);
        View view = findViewById(R.id.tv_list);
        // A count of 1 or less gives a single-column LinearLayoutManager; anything larger gives a
        // grid with that many columns.
        mColumnCount = getResources().getInteger(R.integer.col_count);
        Lg.ifr("Column count %s", mColumnCount);
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
        }


        // Favourites must be loaded first, because onViewCreated may call updateUI at once on the
        // cache path and updateUI hands favList to the adapter.
        initFav();
        onViewCreated();
        //load preference
        playWithMX = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(ApplicationMag.PREF_USE_MX, false);
        // The user's preference only takes effect when the application-level flag also allows the
        // external player.
        boolean allowUseMx = ApplicationMag.getInstance().getBool(ApplicationMag.pref_allow_use_mx);
        playWithMX = playWithMX && allowUseMx;


        // verifyMXPackage records which package and class to launch, and playTv also checks that
        // MXVPCurrent is non-empty before using them.
        if (playWithMX) {
            //verify mx package on device
            playWithMX = verifyMXPackage();
        }


        // Any failure here leaves gInterstitialAd null; showgInterstitialAd then hits a
        // NullPointerException on isLoaded and swallows it, so no AdMob ad is shown.
        try {
            stopAdMob = ApplicationMag.getInstance().getBool(ApplicationMag.PREF_admob_stop, false);
            Lg.ifr("Stop stopAdMob %s", stopAdMob);
            if (!stopAdMob) {
                gInterstitialAd = newGInterstitialAd();
            }
        } catch (Exception e) {
            Lg.i("Erro 1", e);

        }


        Lg.ifr("Stop stopAdMob %s  gInterstitialAd %s", stopAdMob, gInterstitialAd);

    }


    /**
     * The stored set is copied into a new LinkedHashSet, so later add and remove calls never
     * modify the set returned by getStringSet.
     */
    private void initFav() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        favList = new LinkedHashSet<String>(sharedPref.getStringSet("fav_set", new LinkedHashSet<String>()));
        Lg.ifr("getting fav list %s", favList);
        if (favList == null) {
            favList = new LinkedHashSet<String>();
        }
    }

    /**
     * Writes the whole set each time; apply() commits asynchronously, so the call returns before
     * the write reaches disk.
     */
    private void saveFav() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("fav_set", favList);
        editor.apply();
        Lg.ifr("saving fav list %s", favList);
    }


    /**
     * Assigns the field itself as well as returning it. The onAdClosed reload keeps an ad ready
     * for the next show, and exceptions during setup are swallowed, so the returned object may be
     * only partly configured.
     */
    private InterstitialAd newGInterstitialAd() throws Exception {
        Lg.ifr("Create a new Google ad");
        try {
            gInterstitialAd = new InterstitialAd(this);
            gInterstitialAd.setAdUnitId(Consts.adMob_INT1);
            gInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Lg.ifr("Fail " + errorCode);
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    loadGInterstitial();
                }
            });
            loadGInterstitial();
        } catch (Exception e) {

        }
        return gInterstitialAd;
    }

    /**
     * Shows only an ad that has finished loading; otherwise the call does nothing and that slot in
     * the rotation is skipped.
     */
    private void showgInterstitialAd() {
        Lg.ifr("show Google ad");
        try {
            if (gInterstitialAd.isLoaded()) {
                Lg.ifr("loaded! show Google ad");
                gInterstitialAd.show();
            }
        } catch (Exception ignored) {
        }
    }

    private void loadGInterstitial() {
        Lg.ifr("load a new Google ad %s", gInterstitialAd);
        try {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("1E81EE12617B62102921FDDB751CA831")
                    .build();
            gInterstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            Lg.i("", e);
        }
        Lg.ifr("done load a new Google ad");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mFavDisplay", mFavDisplay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queue != null)
            queue.stop();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Spinner items are the Country objects that updateUI placed in the ArrayAdapter, so the
        // cast matches what was supplied.
        Country country = (Country) adapterView.getItemAtPosition(i);
        filterCountry(country);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Needs tvData to be filled by loadTV or loadDataFromLocalFile beforehand. It builds new click
     * listeners and a new adapter over all channels, then hides the loading bar and its message.
     */
    private void updateUI() {

        OpenTVAction openTVAction = new OpenTVAction();
        ManageFavAction fav = new ManageFavAction();
        adapter = new TvRecyclerViewAdapter(this, tvData.allTvs, openTVAction, fav, favList);
        recyclerView.setAdapter(adapter);
        // On the server path, countries come from a LinkedHashMap, so the spinner lists them in
        // JSON order.
        ArrayList<Country> countries = new ArrayList<Country>(tvData.countries.values());

        Spinner countrySp = findViewById(R.id.sp_country);
        ArrayAdapter<Country> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countries);
        countrySp.setAdapter(arrayAdapter);
        countrySp.setOnItemSelectedListener(this);

        ClickAction clickAction = new ClickAction();
        View v = findViewById(R.id.btn_fav);
        v.setOnClickListener(clickAction);
        ProgressBar progressBar = findViewById(R.id.progress_bar_data);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.txt_msg_data).setVisibility(View.GONE);
        showProgress(false, 0, false);

    }

    private void showProgress(boolean show, int messageId, boolean indeterminate) {
        showProgress(show, messageId, indeterminate, "");
    }

    /**
     * The text is changed only when messageId is non-zero, so a call like showProgress(false, 0,
     * false) hides the bar but keeps the old message; updateUI hides the text view separately.
     */
    private void showProgress(boolean show, int messageId, boolean indeterminate, String extraMsg) {
        ViewGroup progressGrp = findViewById(R.id.ly_progress_data);
        ProgressBar progressBar = findViewById(R.id.progress_bar_data);
        progressBar.setIndeterminate(indeterminate);
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        if (messageId != 0) {
            TextView textView = findViewById(R.id.txt_msg_data);
            textView.setText(getString(messageId) + "\n" + extraMsg);
        }
    }

    public void onViewCreated() {
        ApplicationMag app = ApplicationMag.getInstance();
        String serverUrl = app.getDataUrl();
        // Times are in seconds. For example, lastFetch 1000, now 1500 and a wait of 600 give 500 <
        // 600, so the cache is tried; a default lastFetch of 0 always forces a server call.
        Long lastFetch = app.getLong(ApplicationMag.PREF_LAST_FETCH_DATA, 0L);
        Long currentTime = System.currentTimeMillis() / 1000;
        Long tSinceLastFetch = currentTime - lastFetch;
        Long waitForRefresh = app.getWaitData();
        Lg.ifr("Wait for before fetch [%s]", waitForRefresh);
        boolean loadData = true;
        if (tSinceLastFetch < waitForRefresh) {
            // If reading the cache fails, loadData stays true and the server is called instead.
            loadData = !loadDataFromLocalFile();
        }

        if (loadData) {
            callServer();
        } else {
            updateUI();
        }
    }


    protected void filterCountry(Country country) {
        Lg.ifr("Filter on Country %s", country);
        String filter;
        // A country with an empty or null id clears the country filter; otherwise the string
        // "country=" plus the id is passed to the adapter's Filter.
        if (country.id == null || country.id.isEmpty()) {
            filter = "";
        } else {
            filter = "country=" + country.id;
        }
        adapter.getFilter().filter(filter);
    }

    /**
     * Uses the state before the flip: leaving favourites shows the spinner again and restores the
     * selected country's filter, while entering favourites hides the spinner and applies the "fav"
     * filter. The button then shows the icon and label for the opposite mode.
     */
    protected void toggleFav() {
        Button btn = findViewById(R.id.btn_fav);
        String favFilter = "";
        int resourceIcon;
        int title;
        Country country = null;
        if (mFavDisplay) {
            Spinner countrySp = findViewById(R.id.sp_country);

            countrySp.setVisibility(View.VISIBLE);
            try {
                country = (Country) countrySp.getSelectedItem();
            } catch (Exception e) {
            }
            resourceIcon = R.drawable.ic_fav_on;
            title = R.string.fav;
        } else {
            resourceIcon = R.drawable.ic_fav_off;
            favFilter = "fav";
            title = R.string.all_chs;
            findViewById(R.id.sp_country).setVisibility(View.INVISIBLE);
        }
        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(resourceIcon), null);
        btn.setText(title);
        // favFilter is empty only when leaving favourites mode; with no selected country, the
        // empty string is applied, which clears all filtering.
        if ((favFilter == null || favFilter.isEmpty()) && country != null) {
            filterCountry(country);
        } else {
            adapter.getFilter().filter(favFilter);
        }
        // The flag flips only after the filter for the new mode has been requested.
        mFavDisplay = !mFavDisplay;

    }

//===========================OPEN SPECIFIC TV ======================

    public boolean isSupportedLink(String currentTVUrl) {
        // The prefix check ignores case; a null URL throws inside the try and counts as
        // unsupported. "hext" and "ext" are handled specially in playTv, and the other prefixes go
        // to a player.
        try {
            String tvUp = currentTVUrl.toLowerCase();
            return tvUp.startsWith("http") || tvUp.startsWith("rtsp") || tvUp.startsWith("rtmp") || tvUp.startsWith("hext") || tvUp.startsWith("ext") || tvUp.startsWith("msms");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; that case
     * is caught here and reported as false.
     */
    private boolean isPackageExisted(String targetPackage) {
        PackageManager pm = this.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Resets both fields first, so if neither package is installed they stay empty.
     */
    private boolean verifyMXPackage() {
        MXVPCurrent = "";
        MXVPCurrentClass = "";
        boolean mx = isPackageExisted(MX_VP_PRO);
        if (mx) {
            MXVPCurrent = MX_VP_PRO;
            MXVPCurrentClass = MX_VP_PRO_CLASS;
        } else {
            mx = isPackageExisted(MX_VP_FREE);
            if (mx) {
                MXVPCurrent = MX_VP_FREE;
                MXVPCurrentClass = MX_VP_CLASS;
            }
        }
        return true;
    }

    protected void playTv() {

        Lg.ifr("in play tv!!");
        String tvUrl = currentTVUrl;
        try {
            // Decodes only URLs that contain '%'; if decoding throws, the raw URL is kept.
            if (tvUrl.contains("%")) {
                tvUrl = URLDecoder.decode(tvUrl, "UTF-8");
            }
        } catch (Exception e) {
        }


        // Hides the bar and releases openingTV before launching, so the list accepts taps again
        // when the user returns.
        showProgress(false, 0, false);
        openingTV = false;
        if (tvUrl.startsWith("hext")) {
            String _tvUrl = tvUrl.substring(4);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_tvUrl));
            startActivityForResult(intent, playCount);
        } else if (tvUrl.startsWith("ext")) {
            String _tvUrl = tvUrl.substring(3);
            Intent intent = new Intent(TVsActivity.this, WebActivity.class);
            intent.putExtra("URL", _tvUrl.trim());
            startActivityForResult(intent, playCount);

        } else {
            // Targets the external player by explicit package and class, so no chooser is shown;
            // the "secure_uri" and "title" extras are set on that intent.
            if (playWithMX && !MXVPCurrent.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tvUrl));
                intent.putExtra("secure_uri", true);
                intent.putExtra("title", "");
                intent.setPackage(MXVPCurrent);
                intent.setClassName(MXVPCurrent, MXVPCurrentClass);
                startActivityForResult(intent, playCount);
            } else {
                Intent intent = new Intent(TVsActivity.this, VPActivity.class);
                intent.putExtra("URL", tvUrl.trim());
                startActivityForResult(intent, playCount);
            }
        }
    }

    /**
     * Common entry point for direct links and for links resolved by ParseTask; an empty or
     * unsupported result shows the link error toast and ends the open.
     */
    public void playTv(String tvUrl) {
        Lg.ifr("playing url [%s]", tvUrl);
        if (!isSupportedLink(tvUrl)) {
            openingTV = false;
            Toast.makeText(TVsActivity.this, R.string.link_error, Toast.LENGTH_LONG).show();
            showProgress(false, 0, false);
            return;
        }
        currentTVUrl = tvUrl.trim();
        playTv();
    }

    protected class ClickAction implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_fav:
                    toggleFav();


                    break;
                default:
            }
        }
    }

    protected class ManageFavAction implements TvRecyclerViewAdapter.OnTVFavClickListener {
        @Override
        public void onTvFav(TVInfo tv, ImageView favImage) {
            // Ids are compared as strings because favList is a string set. The icon changes at
            // once, and the set is persisted on every toggle.
            if (favList.contains("" + tv.id)) {
                favList.remove("" + tv.id);
                favImage.setImageResource(R.drawable.ic_fav_off);
            } else {
                favList.add("" + tv.id);
                favImage.setImageResource(R.drawable.ic_fav_on);
            }
            saveFav();
        }
    }

    protected class OpenTVAction implements TvRecyclerViewAdapter.OnTVClickListener {
        @Override
        public void onTvOpen(TVInfo tv) {
            // Blocks a second open while one is still in progress, for example while ParseTask is
            // still fetching.
            if (openingTV) {
                Toast.makeText(TVsActivity.this, R.string.loading_data_message, Toast.LENGTH_SHORT).show();
                return;
            }

            TVsActivity.this.showProgress(true, R.string.loading_data_message, true);
            String tvUrl = tv.urls;
            if (TVsActivity.this.isSupportedLink(tvUrl)) {
                openingTV = true;
                TVsActivity.this.playTv(tvUrl);
            } else if (tvUrl.startsWith("local") || tvUrl.startsWith("mttp")) {
                openingTV = true;
                ParseTask task = new ParseTask();
                task.execute(tvUrl);
            }
        }
    }


    /**
     * Tracing plays 1 to 5 with AdMob enabled: 1 interstitial, 2 StartApp, 3 nothing, 4
     * interstitial, 5 StartApp. With AdMob stopped, residues 0, 1 and 3 show StartApp, so plays 1,
     * 3 and 5 show an ad and plays 2 and 4 do not.
     */
    public void showAd() {
        playCount++;
        try {
            Lg.ifr("stopAdMob [%s], play count [%s]", stopAdMob, playCount);
            if (stopAdMob) {
                if (playCount % AD_LOOP == 0 || playCount % AD_LOOP == 1 || playCount % AD_LOOP == 3) {
                    StartAppAd.showAd(this);
                }
            } else {
                if (playCount % AD_LOOP == 1 || playCount % AD_LOOP == 4) {
                    showgInterstitialAd();
                } else if (playCount % AD_LOOP == 0 || playCount % AD_LOOP == 2) {
                    StartAppAd.showAd(this);
                }
            }
        } catch (Exception e) {
            Lg.i("", e);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Lg.ifr("onActivityResult %s RESULT_OK=%s", resultCode, RESULT_OK);
        // Only a RESULT_OK return counts as a play; other results leave playCount and the ads
        // untouched.
        if (resultCode == RESULT_OK) {
            showAd();
        }

    }

    private void callServer() {
        ApplicationMag app = ApplicationMag.getInstance();
        String dataUrl = app.getDataUrl();
        Lg.ifr("calling server %s", dataUrl);
        // Volley delivers this callback on the main thread. The cache is written only when parsing
        // succeeds, but updateUI runs after either outcome.
        Response.Listener<JSONObject> rspListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Lg.ifr("get from server: %s", response.toString());
                if (loadTV(response)) {
                    saveDataToLocalFile();
                }
                updateUI();
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Lg.ifr("get from server: %s", error.toString());
                // On failure the bar is shown as determinate with the connection error text, and
                // the channel list is never built.
                showProgress(true, R.string.msg_error_connection, false);
            }
        };

        // A null body makes this a plain GET.
        JsonObjectRequest objectRequest = new JsonObjectRequest
                (Request.Method.GET, dataUrl, (JSONObject) null, rspListener, errListener);


        queue.add(objectRequest);
    }

    /**
     * The fetch timestamp is stored only after the object file is fully written, so the cache age
     * in onViewCreated always refers to a complete file. Each channel's logo name is then passed
     * to DownloadLogoSrv together with the logo directory preference.
     */
    private void saveDataToLocalFile() {
        try {
            Lg.ifr("save data to local file [%s]", SAVED_DATA_FILE);
            FileOutputStream fos = openFileOutput(SAVED_DATA_FILE, MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(tvData);
            oos.close();
            fos.close();
            Hashtable<String, Object> pref = new Hashtable<String, Object>();
            Long lastFetch = System.currentTimeMillis() / 1000;
            pref.put(ApplicationMag.PREF_LAST_FETCH_DATA, lastFetch);
            ApplicationMag app = ApplicationMag.getInstance();
            app.savePref(pref);
            Lg.ifr("Save last fetch preference %s", lastFetch);


            ArrayList<String> arl = new ArrayList<>();
            for (TVInfo t : tvData.allTvs) {
                arl.add(t.logo);
            }
            Intent intent = new Intent(this, DownloadLogoSrv.class);
            intent.putExtra("ICONS", arl);
            intent.putExtra("url", app.getPref(ApplicationMag.PREF_LOGO_DIR));
            startService(intent);
            Lg.ifr("Start download service");

        } catch (Exception e) {
            Lg.i("Error", e);
        }

    }


    /**
     * Any failure, such as a missing file or a class that no longer matches the stream, returns
     * false, and onViewCreated then calls the server.
     */
    private boolean loadDataFromLocalFile() {
        try {
            Lg.ifr("Load data from local file [%s]", SAVED_DATA_FILE);
            FileInputStream fis = openFileInput(SAVED_DATA_FILE);
            ObjectInputStream ois = new ObjectInputStream(fis);
            tvData = (TVData) ois.readObject();
            for (Country country : tvData.countries.values()) {
                Lg.ifr("Country from [%s]=%s", country.id, country.name);
            }
            ois.close();
            fis.close();
            Lg.ifr("data loaded from [%s]", SAVED_DATA_FILE);
            if (tvData.allTvs != null && tvData.allTvs.size() >= 0) {
                return true;
            }
        } catch (Exception e) {
            Lg.i("Error LoadData ", e);
        }
        return false;
    }

    /**
     * Languages and categories swallow their own errors and keep whatever entries they read.
     * Errors from readCountry or readTVs reach the catch here and make the load return false.
     */
    private boolean loadTV(JSONObject jsonResponse) {
        try {
            tvData = new TVData();
            tvData.langs = readLang(jsonResponse);
            tvData.categories = readCategories(jsonResponse);
            tvData.countries = readCountry(jsonResponse);
            tvData.allTvs = readTVs(jsonResponse);
            if (tvData.allTvs != null && tvData.allTvs.size() >= 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Every channel object must have all nine keys with the right types; one missing key throws
     * JSONException and aborts the whole load.
     */
    private ArrayList<TVInfo> readTVs(JSONObject jsonObject) throws Exception {
        Lg.ifr("Reading TVs................");
        ArrayList<TVInfo> tvs = new ArrayList<TVInfo>();
        JSONArray tvsJson = jsonObject.getJSONArray("tvs");
        int len = tvsJson.length();
        for (int i = 0; i < len; ++i) {
            JSONObject tvJson = tvsJson.getJSONObject(i);
            TVInfo info = new TVInfo();
            info.id = tvJson.getInt("id");
            info.id_category = tvJson.getInt("cat");
            info.id_country = tvJson.getString("cntry");
            info.id_lang = tvJson.getString("lang");
            info.en_name = tvJson.getString("tvName");
            info.local_name = tvJson.getString("localName");
            info.logo = tvJson.getString("logo");
            info.tv_desc = tvJson.getString("desc");
            info.urls = tvJson.getString("url");
            tvs.add(info);
        }
        return tvs;
    }


    /**
     * Each entry is an array with the id at index 0 and the name at index 2; index 1 is not read.
     * Null entries are skipped. A repeated id replaces the earlier value but keeps its original
     * position in the LinkedHashMap.
     */
    private HashMap<String, Country> readCountry(JSONObject jsonObject) throws Exception {
        Lg.ifr("Reading Countries................");
        HashMap<String, Country> countries = new LinkedHashMap<String, Country>();
        JSONArray countryJsons = jsonObject.getJSONArray("countries");
        int len = countryJsons.length();
        for (int i = 0; i < len; ++i) {
            if (!countryJsons.isNull(i)) {
                JSONArray countryJson = countryJsons.getJSONArray(i);

                Country country = new Country();
                country.id = countryJson.getString(0);
                country.name = countryJson.getString(2);
                countries.put(country.id, country);
                Lg.ifr("Country added id[%s]=%s", country.id, country.name);
            }
        }

        return countries;
    }

    /**
     * Each entry is [id as int, name]; the map key is the id as a string. An error stops the loop
     * but keeps the entries read before it.
     */
    private Hashtable<String, Category> readCategories(JSONObject jsonObject) {
        Lg.ifr("Reading Categories................");
        Hashtable<String, Category> categories = new Hashtable<String, Category>();
        try {
            JSONArray categoriesJson = jsonObject.getJSONArray("categories");
            int len = categoriesJson.length();
            for (int i = 0; i < len; ++i) {
                JSONArray categoryJson = categoriesJson.getJSONArray(i);

                Category cat = new Category();
                cat.id = categoryJson.getInt(0);
                cat.name = categoryJson.getString(1);
                categories.put(cat.id + "", cat);
                Lg.ifr("Category added id[%s]=%s", cat.id, cat.name);
            }

        } catch (Exception e) {
        }


        return categories;
    }

    /**
     * Each entry is [id, name], keyed by the string id; on error the languages read so far are
     * still returned.
     */
    private Hashtable<String, Lang> readLang(JSONObject jsonObject) {
        Lg.ifr("Reading Lang................");
        Hashtable<String, Lang> languages = new Hashtable<String, Lang>();
        try {
            JSONArray langsJson = jsonObject.getJSONArray("langs");
            int len = langsJson.length();
            for (int i = 0; i < len; ++i) {
                JSONArray langJson = langsJson.getJSONArray(i);

                Lang lang = new Lang();
                lang.id = langJson.getString(0);
                lang.name = langJson.getString(1);
                languages.put(lang.id, lang);
                Lg.ifr("Language added id[%s]=%s", lang.id, lang.name);
            }

        } catch (Exception e) {
        }


        return languages;
    }


    /**
     * doInBackground runs off the main thread, and onPostExecute hands the result back on the main
     * thread; any failure yields an empty string.
     */
    private class ParseTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = "";
            try {
                String u = params[0];
                String linkTxt = u;
                if (u.startsWith("local")) {
                    linkTxt = parseLocal(u);
                } else if (u.startsWith("mttp")) {
                    linkTxt = parseMTTP(u);
                }
                url = linkTxt;
            } catch (Exception e) {
            }
            return url;
        }

        // Fetches the page and cuts out the link between the start and end markers found around the search marker
        private String parseLocal(String u) {
            String linkTxt = "";
            try {
                u = u.replace("local:", "");

                String[] params = u.split("#@#", 5);
                String start = params[0].split("=", 2)[1];
                System.out.println(start);
                String end = params[2].split("=", 2)[1];
                String end2 = params[1].split("=", 2)[1];
                String agent = params[3].split("=", 2)[1];
                String url = params[4].split("=", 2)[1];
                String agentStr = AGENT_WIN;
                if (agent.equalsIgnoreCase("a")) {
                    agentStr = AGENT_ANDROID;
                } else if (agent.equalsIgnoreCase("i")) {
                    agentStr = AGENT_IPHONE;
                }
                String content = NetworkUtil.getContentGet(url, agentStr);
                int pos = content.indexOf(start);
                int firstPos = -1;
                int lastPos = -1;
                if (pos > 0) {
                    firstPos = content.lastIndexOf(end2, pos - 1);
                    lastPos = content.indexOf(end, pos);
                }
                if (firstPos > 0 && lastPos > 0) {
                    linkTxt = content.substring(firstPos, lastPos);
                }

                Lg.ifr("Url =" + linkTxt);
            } catch (Exception e) {
            }
            return linkTxt;
        }

        private String parseMTTP(String u) {
            String linkTxt = "";
            Lg.ifr(" parseMMTP input: %s ", u);
            u = u.replaceFirst("mttp", "http");
            try {
                String content = NetworkUtil.getContentGet(u, "");
                Lg.ifr("cont: " + content);
                String[] parts = content.split(":::");
                if (parts[0].startsWith("OK")) {
                    linkTxt = parts[1];
                }
                Lg.ifr("parseMMTP  result HTTP: %s ", linkTxt);
            } catch (Exception e) {
            }
            return linkTxt;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result is rejected by playTv(String) as unsupported, which shows the link
            // error and clears openingTV.
            playTv(result);
        }


    }


}
