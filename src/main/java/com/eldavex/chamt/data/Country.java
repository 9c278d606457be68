package com.eldavex.chamt.data;

import java.io.Serializable;

/**
 * Must stay Serializable, because TVData's countries map holds it.
 */
public class Country implements Serializable {
    public String id;
    public String name;

    // The country spinner shows this text.
    @Override
    public String toString() {
        return name;
    }
}
