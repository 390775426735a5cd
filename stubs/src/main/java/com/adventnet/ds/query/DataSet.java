/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public class DataSet {

    public boolean next() {
        throw new UnsupportedOperationException("[persistence]");
    }

    public Object getValue(String column) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void close() {
        throw new UnsupportedOperationException("[persistence]");
    }
}
