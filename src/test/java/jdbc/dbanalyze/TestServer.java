package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DBHealthPreCheck;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The setup every test shares: a server home of its own for the test class (Surefire gives each
 * class a fresh JVM, and server.home is set here before the analyzer's classes read it), holding
 * a copy of the project's conf/ and a small module dictionary "Shop", and a throwaway PostgreSQL
 * database per test. The analyzer then runs as DBAnalyzer.main runs it: startDB, init, stopDB.
 */
final class TestServer {

    static final String ADMIN_URL = "jdbc:postgresql://localhost:5432/postgres";

    static final Path HOME;

    /** The module dictionary the tests analyse. */
    static final String SHOP_DD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<data-dictionary name=\"Shop\">\n"
            + "  <table name=\"Customer\">\n"
            + "    <column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/>\n"
            + "    <column name=\"EMAIL\" type=\"CHAR\" max-size=\"100\" nullable=\"false\" unique=\"true\"/>\n"
            + "    <column name=\"NAME\" type=\"CHAR\" max-size=\"50\"/>\n"
            + "    <column name=\"REGION\" type=\"CHAR\" max-size=\"20\"/>\n"
            + "    <column name=\"SCORE\" type=\"INTEGER\"/>\n"
            + "    <primary-key name=\"Customer_PK\"><column>ID</column></primary-key>\n"
            + "    <unique-key name=\"Customer_NameRegion_UK\"><column>NAME</column><column>REGION</column></unique-key>\n"
            + "    <index name=\"Customer_Region_IDX\"><column>REGION</column></index>\n"
            + "  </table>\n"
            + "  <table name=\"Orders\">\n"
            + "    <column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/>\n"
            + "    <column name=\"CUSTOMERID\" type=\"BIGINT\" nullable=\"false\"/>\n"
            + "    <column name=\"CODE\" type=\"CHAR\" max-size=\"30\"/>\n"
            + "    <column name=\"AMOUNT\" type=\"INTEGER\"/>\n"
            + "    <primary-key name=\"Orders_PK\"><column>ID</column></primary-key>\n"
            + "    <foreign-key name=\"Orders_Customer_FK\" reference-table=\"Customer\" constraints=\"ON-DELETE-CASCADE\">\n"
            + "      <column local=\"CUSTOMERID\" reference=\"ID\"/>\n"
            + "    </foreign-key>\n"
            + "    <index name=\"Orders_Code_IDX\"><column>CODE</column></index>\n"
            + "  </table>\n"
            + "</data-dictionary>\n";

    static String database;

    /** When the last run started, in milliseconds; its log files are not older. */
    static long runStart;

    static {
        try {
            Path target = Paths.get("target").toAbsolutePath();
            Files.createDirectories(target);
            HOME = Files.createTempDirectory(target, "server-home-");
            System.setProperty("server.home", HOME.toString());
            copyConf(Paths.get("conf").toAbsolutePath(), HOME.resolve("conf"));
            write("conf/Shop/data-dictionary.xml", SHOP_DD);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestServer() {
    }

    private static void copyConf(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path rel = from.relativize(path);
                if (rel.startsWith("DBAnalyzer")) {
                    continue;
                }
                Path dest = to.resolve(rel.toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(path, dest);
                }
            }
        }
    }

    /** Writes a file under the server home, making its folders. */
    static Path write(String relativePath, String content) {
        try {
            Path file = HOME.resolve(relativePath);
            Files.createDirectories(file.getParent());
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets an attribute of every element of conf/DBAnalyzerTasks.xml whose name attribute is
     * elementName (an origin, task or subtask name), e.g. ("fkMissingInDB", "action", "false").
     */
    static void setTask(String elementName, String attribute, String value) {
        Path file = HOME.resolve("conf/DBAnalyzerTasks.xml");
        String xml = read(file);
        String changed = xml.replaceAll("(<\\w+ name=\"" + elementName + "\"[^>]*? " + attribute + "=\")[^\"]*\"", "$1" + value + "\"");
        if (changed.equals(xml) && !xml.matches("(?s).*<\\w+ name=\"" + elementName + "\"[^>]*? " + attribute + "=\"" + value + "\".*")) {
            throw new IllegalArgumentException("No " + attribute + " on " + elementName);
        }
        write("conf/DBAnalyzerTasks.xml", changed);
    }

    /** Creates a new empty database and points conf/database_params.conf at it. */
    static void newDatabase() {
        database = "dbatest_" + ProcessHandle.current().pid() + "_" + System.nanoTime();
        try (Connection admin = DriverManager.getConnection(ADMIN_URL, "postgres", "");
             Statement stmt = admin.createStatement()) {
            stmt.execute("CREATE DATABASE " + database);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        write("conf/database_params.conf", "dbServerName=POSTGRESQL\nurl=jdbc:postgresql://localhost:5432/" + database + "\nusername=postgres\npassword=\n");
    }

    /** A new database installed by startDB (the tables of the dictionaries and their TD rows). */
    static void installedDatabase() throws Exception {
        newDatabase();
        DBHealthPreCheck.getInstance().startDB();
        DBHealthPreCheck.getInstance().stopDB();
    }

    /** Drops the current test database. */
    static void dropDatabase() {
        if (database == null) {
            return;
        }
        try (Connection admin = DriverManager.getConnection(ADMIN_URL, "postgres", "");
             Statement stmt = admin.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        database = null;
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "postgres", "");
    }

    /** Runs plain SQL statements on the test database. */
    static void sql(String... statements) throws SQLException {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /** The rows of a query on the test database, each a list of its values. */
    static List<List<Object>> query(String sql) throws SQLException {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= count; i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Whether the query returns at least one row. */
    static boolean exists(String sql) throws SQLException {
        return !query(sql).isEmpty();
    }

    /**
     * The SQL that gives the table's TD rows a one-column key or index of that CONSTRAINT_TYPE
     * (PK, FK or INDEX); referenceTable and referenceColumn are null but for a foreign key.
     */
    static String tdKeyRow(String table, String name, String type, String column, String referenceTable, String referenceColumn) {
        String tableId = "(SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = '" + table + "')";
        return "INSERT INTO ConstraintDefinition (TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE, REFERENCE_TABLE) VALUES (" + tableId + ", '" + name + "', '" + type + "', "
                + (referenceTable == null ? "NULL" : "'" + referenceTable + "'") + ");"
                + " INSERT INTO ConstraintColumnDefinition (CONSTRAINT_ID, COLUMN_ID, COLUMN_POSITION, REFERENCE_COLUMN) SELECT k.CONSTRAINT_ID, c.COLUMN_ID, 0, "
                + (referenceColumn == null ? "NULL" : "'" + referenceColumn + "'")
                + " FROM ConstraintDefinition k, ColumnDetails c WHERE k.CONSTRAINT_NAME = '" + name + "' AND c.TABLE_ID = " + tableId + " AND c.COLUMN_NAME = '" + column + "'";
    }

    /** One run as DBAnalyzer.main makes it: startDB, init(origin), stopDB. */
    static void run(String origin) throws Exception {
        runStart = System.currentTimeMillis();
        DBHealthPreCheck.getInstance().startDB();
        try {
            DBAnalyzer.getInstance().init(origin);
        } finally {
            DBHealthPreCheck.getInstance().stopDB();
        }
    }

    /** The newest file of the last run under logs/DBAnalyzer whose name starts with the prefix, or null. */
    static Path newestLog(String prefix) throws IOException {
        Path logs = HOME.resolve("logs/DBAnalyzer");
        if (!Files.isDirectory(logs)) {
            return null;
        }
        try (Stream<Path> paths = Files.walk(logs)) {
            return paths.filter(p -> p.getFileName().toString().startsWith(prefix) && p.toFile().lastModified() >= runStart)
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified())).orElse(null);
        }
    }

    /** The last run's report text, or "" when it wrote none. */
    static String report() throws IOException {
        Path report = newestLog("DBAnalyzer_Report_");
        return report == null ? "" : read(report);
    }

    /** The tables the last report lists under an issue code (none when it does not list the code). */
    static List<String> reported(String code) throws IOException {
        Matcher m = Pattern.compile("SubTask ID - " + code + "\\R+Table List - \\[(.*)\\]").matcher(report());
        return m.find() ? Arrays.asList(m.group(1).split(", ")) : Collections.<String>emptyList();
    }

    /** A second run as the first finds nothing for the table: no code of the report lists it. */
    static void secondRunFindsNothing(String table) throws Exception {
        run("standalone");
        String report = report();
        assertFalse(report.matches("(?is).*Table List - \\[[^\\]]*\\b" + table + "\\b.*"), report);
    }

    /**
     * Installs, makes the change, runs standalone: the report must list the code for the table and
     * the code among the table's fixed issues; a second run must then find nothing for the table.
     */
    static void assertRepaired(String table, String code, String... change) throws Exception {
        installedDatabase();
        sql(change);
        run("standalone");
        String report = report();
        assertTrue(reported(code).contains(table), report);
        assertTrue(report.matches("(?s).*Tablename - \\[" + table + "\\] Issues fixed - \\[[^]]*\\b" + code + "\\b.*"), report);
        secondRunFindsNothing(table);
    }

    /** The system properties a host passes to a PPM run, isAllowDBChanges aside. */
    static final List<String> PPM = List.of("-DisPPM=true", "-Dserver.dir=" + HOME, "-Dpatchversion=1.1", "-Dcontext=main",
            "-DBaseBuildNumber=128000");

    /** The PPM patch's conf folder under the server home, for PPM above. */
    static final String PATCH_CONF = "Patch/1.1/main/PreInstall/conf/";

    /** A child JVM's exit status and its output (stdout and stderr together). */
    record Child(int status, String output) {
    }

    /**
     * Runs a main class in a child JVM on the test classpath with server.home = HOME and the
     * given -D options; fails when it takes longer than a minute.
     */
    static Child runJava(List<String> options, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + HOME));
        command.addAll(options);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        Path out = Files.createTempFile(HOME, "child-", ".out");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        process.getOutputStream().close();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("Timed out: " + command + "\n" + read(out));
        }
        return new Child(process.exitValue(), read(out));
    }
}
