// Stand-in for the service-desk platform's AlphabeticSortImpl: orders keys alphabetically, ignoring case.
package com.adventnet.servicedesk.common;

import java.util.Comparator;

public class AlphabeticSortImpl implements Comparator<Object> {
    @Override
    public int compare(Object a, Object b) {
        int c = String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        return c != 0 ? c : String.valueOf(a).compareTo(String.valueOf(b));
    }
}
