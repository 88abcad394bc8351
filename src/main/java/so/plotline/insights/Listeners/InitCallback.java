package so.plotline.insights.Listeners;

/** Called when Plotline has loaded its config after init (Plotline.registerInitCallback). */
public interface InitCallback {
    void onInit();
}
