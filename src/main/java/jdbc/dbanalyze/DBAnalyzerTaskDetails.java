package jdbc.dbanalyze;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Origin element of DBAnalyzerTasks.xml: the settings of a run started from that origin
 * (standalone, scheduler, ppm, backup or dbmigration) and its tasks by name.
 */
public class DBAnalyzerTaskDetails {

    private final String origin;
    private final boolean scan;
    private final boolean audit;
    private final boolean debug;
    private final boolean skipDynamicTables;
    private final String startDelay;
    private final String frequency;
    private final Map<String, DBAnalyzerTask> tasks = new LinkedHashMap<String, DBAnalyzerTask>();

    DBAnalyzerTaskDetails(String origin, boolean scan, boolean audit, boolean debug, boolean skipDynamicTables, String startDelay, String frequency) {
        this.origin = origin;
        this.scan = scan;
        this.audit = audit;
        this.debug = debug;
        this.skipDynamicTables = skipDynamicTables;
        this.startDelay = startDelay;
        this.frequency = frequency;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isScan() {
        return scan;
    }

    public boolean isAudit() {
        return audit;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isSkipDynamicTables() {
        return skipDynamicTables;
    }

    /**
     * Seconds before the first scheduled run; null when not set.
     */
    public String getStartDelay() {
        return startDelay;
    }

    /**
     * Days between scheduled runs; null when not set.
     */
    public String getFrequency() {
        return frequency;
    }

    /**
     * Returns null when the origin has no task of that name.
     */
    public DBAnalyzerTask getTask(String taskName) {
        return tasks.get(taskName);
    }

    void addTask(DBAnalyzerTask task) {
        tasks.put(task.getName(), task);
    }

    Collection<DBAnalyzerTask> getAllTasks() {
        return tasks.values();
    }

    @Override
    public String toString() {
        return origin + "[scan=" + scan + ", audit=" + audit + ", debug=" + debug + ", skipDynamicTables=" + skipDynamicTables
                + ", startDelay=" + startDelay + ", frequency=" + frequency + ", tasks=" + tasks.values() + "]";
    }
}
