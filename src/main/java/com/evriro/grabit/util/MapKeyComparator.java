package com.evriro.grabit.util;

import java.util.Comparator;

/**
 * Orders map keys by their natural string order.
 */
public class MapKeyComparator implements Comparator<String> {

    @Override
    public int compare(String str1, String str2) {
        return str1.compareTo(str2);
    }
}
