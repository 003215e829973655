package garveto.core.data.comparators;

import garveto.core.file.VirtualFile;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders the entries of the "files" map as a folder listing: by path alias, then by name, then by
 * token so that pages never overlap.
 */
public class FileComparator implements Comparator<Map.Entry<String, VirtualFile>>, Serializable {
    @Override
    public int compare(Map.Entry<String, VirtualFile> o1, Map.Entry<String, VirtualFile> o2) {
        VirtualFile f1 = o1.getValue();
        VirtualFile f2 = o2.getValue();
        int result = f1.pathAlias.compareTo(f2.pathAlias);
        if (result == 0) {
            result = f1.name.compareTo(f2.name);
        }
        return result != 0 ? result : f1.token().compareTo(f2.token());
    }
}
