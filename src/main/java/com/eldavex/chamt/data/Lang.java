/*
 * A serializable language record, string id and name, kept in TVData.
 */
package com.eldavex.chamt.data;

import java.io.Serializable;

public class Lang implements Serializable {
    public String id;
    public String name;
}
