/*
 * Part of the persistence framework stand-in (the framework cannot be had): the SQL spelling of names and the
 * binding of values, shared by the query objects, DataAccess and RelationalAPI.
 */
package com.adventnet.ds.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public final class QuerySQL {

    private QuerySQL() {
    }

    /** A name as written in SQL: unquoted (PostgreSQL lower-cases it), except USER, ORDER and GROUP. */
    public static String ident(String name) {
        return isReserved(name) ? "\"" + name + "\"" : name;
    }

    /** A name as the database catalog holds it. */
    public static String catalogName(String name) {
        return isReserved(name) ? name : name.toLowerCase();
    }

    private static boolean isReserved(String name) {
        return "USER".equalsIgnoreCase(name) || "ORDER".equalsIgnoreCase(name) || "GROUP".equalsIgnoreCase(name);
    }

    /** Binds the values in order. Strings go untyped, so PostgreSQL takes the column's type ("1" for an INTEGER). */
    public static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (value instanceof String) {
                ps.setObject(i + 1, value, Types.OTHER);
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }
}
