/*
 * Serializable holder of loaded channel data: languages, categories and countries in string-keyed
 * maps, and all channels as a list.
 */
package com.eldavex.chamt.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class TVData implements Serializable {
    public Hashtable<String, Lang> langs;
    public Hashtable<String, Category> categories;
    public HashMap<String, Country> countries;
    public ArrayList<TVInfo> allTvs;
}
