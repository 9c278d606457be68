/*
 * One serializable channel: category, country and language ids, English and local names, logo,
 * description, links.
 */
package com.eldavex.chamt.data;

import java.io.Serializable;

public class TVInfo implements Serializable {
    public int id;
    public int id_category;
    public String id_country;
    public String id_lang;
    public String en_name;
    public String local_name;
    public String logo;
    public String tv_desc;
    public String urls;
}
