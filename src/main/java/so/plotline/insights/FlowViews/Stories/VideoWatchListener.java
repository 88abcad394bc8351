package so.plotline.insights.FlowViews.Stories;

/**
 * Hears how far a video was watched: HlsVideoView reports each 10% milestone through onProgress,
 * which is the same event as onVideoEvent.
 */
public interface VideoWatchListener {
    void onVideoEvent(String value);

    default void onProgress(String value) {
        onVideoEvent(value);
    }
}
