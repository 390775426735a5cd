package jdbc.dbanalyze;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Task element of DBAnalyzerTasks.xml, such as TableAnalysis, with its subtasks by name.
 */
public class DBAnalyzerTask {

    private final String name;
    private final boolean scan;
    private final Map<String, DBAnalyzerSubTask> subTasks = new LinkedHashMap<String, DBAnalyzerSubTask>();

    DBAnalyzerTask(String name, boolean scan) {
        this.name = name;
        this.scan = scan;
    }

    public String getName() {
        return name;
    }

    public boolean isScan() {
        return scan;
    }

    /**
     * Returns null when the task has no subtask of that name.
     */
    public DBAnalyzerSubTask getSubTasks(String subTaskName) {
        return subTasks.get(subTaskName);
    }

    void addSubTask(DBAnalyzerSubTask subTask) {
        subTasks.put(subTask.getName(), subTask);
    }

    Collection<DBAnalyzerSubTask> getAllSubTasks() {
        return subTasks.values();
    }

    @Override
    public String toString() {
        return name + "[scan=" + scan + ", subTasks=" + subTasks.values() + "]";
    }
}
