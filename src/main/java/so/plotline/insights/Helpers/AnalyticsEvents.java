package so.plotline.insights.Helpers;

/** Names of the SDK's internal analytics events, logged through DebugHelper.logEvent. */
public class AnalyticsEvents {
    public static final String PL_I_RESPONSE_RECEIVED = "PL_I_RESPONSE_RECEIVED";
    public static final String PL_E_ACTIVE_CAMPAIGN_SHOWING = "PL_E_ACTIVE_CAMPAIGN_SHOWING";
    public static final String PL_E_RESOURCE_LOADING_FAILED = "PL_E_RESOURCE_LOADING_FAILED";
}
