package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * What a tap on an element does: `type` (REDIRECT, CALLBACK, IDENTIFY_USER, TRACK_EVENT,
 * REQUEST_PUSH_PERMISSION, REDIRECT_TO_SETTINGS, REWARD, COPY_TEXT, END, REDIRECTANDEND, NONE...),
 * its `value` (url, JSON...), the `platform` it is meant for ("ANDROID"), and whether the tap is
 * tracked and ends the step.
 */
public class ButtonAction {
    public String id = "";
    public String type = "";
    public String value;
    public String platform;
    public Boolean track;
    public Boolean finish;

    public ButtonAction() {
    }

    public ButtonAction(JSONObject json) {
        id = json.optString("id", "");
        type = json.optString("type", "");
        value = json.optString("value", null);
        platform = json.optString("platform", null);
        if (json.has("track")) track = json.optBoolean("track");
        if (json.has("finish")) finish = json.optBoolean("finish");
    }
}
