/*
 * Holds one subtask's scan, action and block flags with the issue codes it owns, parsed once from
 * a comma-separated string. DBAnalyzerUtil.getSubTaskDetails asks each subtask, through ownsIssue,
 * whether it owns a code.
 */
package jdbc.dbanalyze;

import java.util.ArrayList;
import java.util.List;

/**
 * One SubTask element of DBAnalyzerTasks.xml: whether its issues are scanned, repaired
 * (action) and block the calling process (block), and the issue codes it owns.
 */
public class DBAnalyzerSubTask {

    private final String name;
    private final boolean scan;
    private final boolean action;
    private final boolean block;
    private final List<String> codes = new ArrayList<String>();

    DBAnalyzerSubTask(String name, boolean scan, boolean action, boolean block, String codes) {
        this.name = name;
        this.scan = scan;
        this.action = action;
        this.block = block;
        // Each piece is trimmed and blank pieces are dropped, so " 5a, ,6b" gives [5a, 6b] and an
        // empty string gives no codes. Duplicate codes are kept.
        for (String code : codes.split(",")) {
            if (!code.trim().isEmpty()) {
                this.codes.add(code.trim());
            }
        }
    }

    public String getName() {
        return name;
    }

    public boolean isScan() {
        return scan;
    }

    public boolean isAction() {
        return action;
    }

    public boolean isBlock() {
        return block;
    }

    /**
     * The match is exact and case-sensitive against the trimmed codes, so "5A" does not match
     * "5a".
     */
    boolean ownsIssue(String issueCode) {
        return codes.contains(issueCode);
    }

    @Override
    public String toString() {
        return name + "[scan=" + scan + ", action=" + action + ", block=" + block + ", codes=" + codes + "]";
    }
}
