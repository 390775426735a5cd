/*
 * Part of the persistence framework stand-in: name-list helpers shared by the key definitions.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

final class Names {

    private Names() {
    }

    /** Same size and, position by position, the same names in any case. */
    static boolean equalLists(List<String> a, List<String> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equalsIgnoreCase(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    static boolean equalNames(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
