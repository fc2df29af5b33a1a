// Stand-in for the service-desk platform's Range (start index from 1, number of rows; -1 or 0 for all).
package com.adventnet.ds.query;

public class Range implements Cloneable {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
