package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * One capture: file paths, config, name and a read-only view of the RGB list. Later changes to the
 * passed list show through rgb.
 */
public final class CaptureRecord2 {
        public final FilePair paths;
        public final JSONObject config;
        public final String name;
        public final List rgb;
        public final List runNames;
        public CaptureRecord2(FilePair p, JSONObject c, String n, ArrayList r, ArrayList pv) {
            paths = p;
            config = c;
            name = n;
            rgb = Collections.unmodifiableList(r);
            runNames = Collections.unmodifiableList(pv);
        }
    }
