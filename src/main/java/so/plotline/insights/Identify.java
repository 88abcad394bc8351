package so.plotline.insights;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.AttributeDao;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiClient;

/**
 * User attributes: kept until init if it has not run, else stored (campaign client rules read
 * them), handed to the attribute monitors and sent to the backend.
 */
public class Identify {
    /** Attribute writes and the eligibility reads of them, in order. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void identify(JSONObject attributes) {
        Plotline plotline = Plotline.getInstance();
        if (!plotline.getInitialized()) {
            plotline.addPreInitAttributes(attributes);
            return;
        }
        executor.execute(() -> store(attributes));
        AttributeMonitor.notifyMonitors(attributes);
        ApiClient.sendEventAttributes(null, null, attributes, null);
    }

    private static void store(JSONObject attributes) {
        try {
            AttributeDao dao = Plotline.getInstance().getDb().attributeDao();
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                String value = attributes.optString(name);
                if (dao.findByName(name) == null) {
                    Attribute attribute = new Attribute();
                    attribute.attributeName = name;
                    attribute.attributeValue = value;
                    dao.insert(attribute);
                } else {
                    dao.updateValue(name, value);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
