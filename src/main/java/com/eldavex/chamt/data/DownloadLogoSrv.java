package com.eldavex.chamt.data;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

// Saves each logo of the ICONS extra, fetched from the url extra followed by its name, into the
// files folder, where TvRecyclerViewAdapter looks for it.
public class DownloadLogoSrv extends IntentService {

    public DownloadLogoSrv() {
        super("DownloadLogoSrv");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<String> icons = intent.getStringArrayListExtra("ICONS");
        String url = intent.getStringExtra("url");
        // Icons are fetched one by one on the service's worker thread.
        for (String icon : icons) {
            try (InputStream in = new URL(url + icon).openStream()) {
                Files.copy(in, new File(getFilesDir(), icon).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                Lg.i("Logo not downloaded " + icon, e);
            }
        }
    }
}
