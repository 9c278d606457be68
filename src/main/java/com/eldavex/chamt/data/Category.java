/*
 * A serializable category record, an int id with its name.
 */
package com.eldavex.chamt.data;

import java.io.Serializable;

public class Category implements Serializable {
    public int id;
    public String name;
}
