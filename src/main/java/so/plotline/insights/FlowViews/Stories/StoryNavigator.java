package so.plotline.insights.FlowViews.Stories;

/**
 * What a story page asks of the player that holds it (StoryDialog).
 */
public interface StoryNavigator {
    void nextPage();

    void previousPage();

    void nextFlow();

    void previousFlow();

    void executeAction();

    void closeStory();

    void markViewed();

    void pauseStory();

    void resumeStory();
}
