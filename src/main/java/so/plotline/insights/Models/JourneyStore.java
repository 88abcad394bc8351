package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The journeys of the init config, by id and by trigger event, and the journey the user is in. */
public class JourneyStore {
    public Map<String, Set<String>> journeyIdsByEvent = new HashMap<>();
    public Map<String, JourneyCampaign> journeysById = new HashMap<>();
    public String currentJourneyId;

    public void load(JSONArray journeys) {
        journeyIdsByEvent = new HashMap<>();
        journeysById = new HashMap<>();
        if (journeys == null) return;
        for (int i = 0; i < journeys.length(); i++) {
            JSONObject json = journeys.optJSONObject(i);
            if (json == null) continue;
            JourneyCampaign journey = new JourneyCampaign(json);
            journeysById.put(journey.id, journey);
            Campaign.index(journeyIdsByEvent, journey);
        }
    }

    /** The user has entered this journey: its next flows are stored by the caller. */
    public void loadJourney(String journeyId) {
        currentJourneyId = journeyId;
    }
}
