/*
 * Stand-in for the persistence framework's data-dictionary parser (the framework cannot be had).
 */
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.DataDictionary;

import java.net.URL;

public class DataDictionaryParser {

    private DataDictionaryParser() {
    }

    public static DataDictionary getDataDictionary(URL url) throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }
}
