package garveto.core.data.comparators;

import garveto.core.data.Job;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders the entries of the "jobs" map newest first, by creation time, then by token so that
 * pages never overlap.
 */
public class JobComparator implements Comparator<Map.Entry<String, Job>>, Serializable {
    @Override
    public int compare(Map.Entry<String, Job> o1, Map.Entry<String, Job> o2) {
        Job j1 = o1.getValue();
        Job j2 = o2.getValue();
        int result = j2.created.compareTo(j1.created);
        return result != 0 ? result : j1.token().compareTo(j2.token());
    }
}
