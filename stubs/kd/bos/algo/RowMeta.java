// Stand-in for the host platform's algo data sets (kd.bos.algo): an in-memory engine, not the platform itself.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The field names of a data set: unique, matched without regard to case. */
public class RowMeta {
    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();

    RowMeta(String[] names) {
        this.names = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            this.names[i] = names[i].trim();
            if (index.put(this.names[i].toLowerCase(Locale.ROOT), i) != null) {
                throw new IllegalArgumentException("field " + this.names[i] + " appears twice in " + Arrays.toString(names));
            }
        }
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    int size() {
        return names.length;
    }

    int indexOf(String name) {
        Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    int index(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in data set " + Arrays.toString(names));
        }
        return i;
    }
}
