/*
 * Turns split rows into SolutionStep objects, taking each id from field 0 and each name from field
 * 1, and starting every rate at "0".
 */
package tr.brirovex.istanbul.galliard.model;

import java.util.ArrayList;
import java.util.List;

public class DataBinder {
    public static List<SolutionStep> bindSolutionStepList(ArrayList<ArrayList<String>> list) {
        List<SolutionStep> targetList = new ArrayList<>();
        for (List<String> sublist : list) {
            SolutionStep step = new SolutionStep();
            // entries with id "0" are skipped
            if (sublist.get(0).contentEquals("0"))
                continue;
            // Rows need at least two fields or get(1) throws IndexOutOfBoundsException; extra
            // fields are ignored.
            step.setId(sublist.get(0));
            step.setName(sublist.get(1));
            step.setMyRate("0");
            targetList.add(step);
        }
        return targetList;
    }
}
