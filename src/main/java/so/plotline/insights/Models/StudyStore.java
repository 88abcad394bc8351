/*
 * Rebuilds the study lookup tables from the init config's studies array, by id and by trigger
 * event.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The studies of the init config, by id and by trigger event. */
public class StudyStore {
    public Map<String, Set<String>> studyIdsByEvent = new HashMap<>();
    public Map<String, StudyCampaign> studiesById = new HashMap<>();

    public void load(JSONArray studies) {
        // New maps are made on each call, so a reload drops studies missing from the new array,
        // and a null array leaves both maps empty. A later study with the same id replaces the
        // earlier one in studiesById.
        studyIdsByEvent = new HashMap<>();
        studiesById = new HashMap<>();
        if (studies == null) return;
        for (int i = 0; i < studies.length(); i++) {
            JSONObject json = studies.optJSONObject(i);
            if (json == null) continue;
            StudyCampaign study = new StudyCampaign(json);
            studiesById.put(study.id, study);
            Campaign.index(studyIdsByEvent, study);
        }
    }
}
