package so.plotline.insights.Listeners;

/** Called once the feature flags are loaded (Plotline.whenFeatureFlagsLoaded). */
public interface FeatureFlagsLoadedListener {
    void onLoaded();
}
