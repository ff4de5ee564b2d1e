package tr.brirovex.istanbul.galliard.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedBackData {
    private String id;
    private String name;
    private String subData;
    private List<SolutionStep> solutionSteps;

    public FeedBackData(String id, String name, String subData) {
        this.id = id;
        this.name = name;
        this.subData = subData;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubData() {
        return subData;
    }

    /**
     * Null or empty subData gives an empty list. Otherwise rows are split on [#] and fields on
     * [-], so "1[-]A[#]2[-]B" yields two steps. Built once and kept, so rates set on them stay.
     */
    public List<SolutionStep> getSolutionStep() {
        if (solutionSteps == null)
            solutionSteps = TextUtils.isEmpty(subData) ? new ArrayList<SolutionStep>() : DataBinder.bindSolutionStepList(Splitter.splitLine(subData));
        return solutionSteps;
    }
}
