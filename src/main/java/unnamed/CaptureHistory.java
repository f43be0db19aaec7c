package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * One capture: file paths, config, manifest hash and a read-only view of the frame list. Later
 * changes to the passed list show through frames.
 */
public final class CaptureHistory {
        public final FilePair paths;
        public final JSONObject config;
        public final String manifestSha256;
        public final List frames;
        public final List runNames;
        public CaptureHistory(FilePair paths, JSONObject config, String manifestSha256, ArrayList frames, ArrayList runNames) {
            this.paths = paths;
            this.config = config;
            this.manifestSha256 = manifestSha256;
            this.frames = Collections.unmodifiableList(frames);
            this.runNames = Collections.unmodifiableList(runNames);
        }
    }
