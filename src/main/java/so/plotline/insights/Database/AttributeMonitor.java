/*
 * Lets callers watch named attributes: register adds a monitor to the collection held by the
 * Plotline instance, and notifyMonitors later hands each monitor the subset of an incoming JSON
 * object that it watches. A monitor fires whenever a watched key is present in the JSON, whether
 * or not its value differs from before.
 */
package so.plotline.insights.Database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class AttributeMonitor {

    public AttributeListener listener;
    public List<String> attributeNames;

    public AttributeMonitor(List<String> attributeNames, AttributeListener listener) {
        this.listener = listener;
        this.attributeNames = attributeNames;
    }

    static public void register(AttributeMonitor eventMonitor) {
        Plotline.getInstance().getAttributeMonitors().add(eventMonitor);
    }

    public static void notifyMonitors(JSONObject attributes) {
        // Monitor existing attributes
        if (Plotline.getInstance().getAttributeMonitors().size() == 0) return;

        Map<String, String> attributeMap = new HashMap<>();

        // Flattens the JSON to strings once for all monitors, and a key whose getString throws is
        // dropped and so never reported.
        for(Iterator<String> iterator = attributes.keys(); iterator.hasNext();) {
            String key = iterator.next();
            try {
                attributeMap.put(key, attributes.getString(key));
            } catch (JSONException e) {
                // Do nothing
            }
        }

        Set<String> keys = attributeMap.keySet();

        for(AttributeMonitor monitor: Plotline.getInstance().getAttributeMonitors()) {
            Map<String, String> attributeChanged = new HashMap<>();
            for (String monitorkey: monitor.attributeNames) {
                if (keys.contains(monitorkey)) {
                    attributeChanged.put(monitorkey, attributeMap.get(monitorkey));
                }
            }
            // A monitor with no watched key in this update is not called at all, rather than
            // getting an empty map.
            if (attributeChanged.keySet().size() > 0) {
                try {
                    monitor.listener.onAttributesChanged(attributeChanged);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        }
    }

    public interface AttributeListener {
        public void onAttributesChanged(Map<String, String> attributes);
    }
}
