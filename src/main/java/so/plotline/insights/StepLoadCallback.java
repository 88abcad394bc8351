/*
 * Handles the resource load for a DEFAULT widget's step. On success it shows the step through the
 * widget, removes the placeholder, and re-renders the step whenever its watched attributes change.
 * It also posts one show event per widgetId and step id per process, using the widget's shared
 * static set. On failure it resets the widget's state and reports (0, 0).
 */
package so.plotline.insights;

import java.util.Map;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Helpers.AnalyticsEvents;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowLoader;
import so.plotline.insights.Helpers.ParamsBuilder;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Network.ApiClient;

public class StepLoadCallback implements FlowLoader.LoadListener {

    public final PlotlineWidget widget;
    public final FlowStep step;
    public final StoriesWidget data;

    public StepLoadCallback(PlotlineWidget widget, FlowStep step, StoriesWidget data) {
        this.widget = widget;
        this.step = step;
        this.data = data;
    }

    @Override
    public void onComplete() {
        widget.loadView(step);
        widget.resetPreloadedHeight();

        // An AttributeMonitor is registered only when the step names attributes.
        if (step.attributeNames.size() > 0) {
            AttributeMonitor.register(new AttributeMonitor(
                    step.attributeNames,
                    new AttributeMonitor.AttributeListener() {
                        @Override
                        public void onAttributesChanged(Map<String, String> result) {
                            applyStepVariables(step, result);
                        }
                    }
            ));
        }

        // The "widgetId_stepId" key keeps this apart from the element ids that
        // trackStoryGroupShown stores in the same set.
        if (!PlotlineWidget.getShownStoryGroups().contains(data.widgetId + "_" + step.id)) {
            ApiClient.postEvent(
                    data.widgetId, step.id, null, "show", "",
                    false, null, null, null, widget.widgetData
            );
            PlotlineWidget.getShownStoryGroups().add(data.widgetId + "_" + step.id);
        }

    }

    /**
     * Copies changed attribute values into step.variables and re-renders only if at least one
     * value was new or different. For example, {"plan":"pro"} against a stored "free" updates it
     * and reloads, while the same "pro" again does nothing.
     */
    private void applyStepVariables(FlowStep step, Map propMap) {
        boolean stepVisible = false;
        for (String attr : ((Map<String, String>) propMap).keySet()) {
            String stringValue = (String) propMap.get(attr);
            String value = step.variables.containsKey(attr) ? step.variables.get(attr) : null;
            if (value == null || !value.equals(stringValue)) {
                step.variables.put(attr, (String) propMap.get(attr));
                stepVisible = true;
            }
        }
        if (stepVisible)
            widget.loadView(step);
    }

    @Override
    public void onFailure(String error) {
        DebugHelper.log("Failed to load widget resources: " + error);
        DebugHelper.logEvent(
                AnalyticsEvents.PL_E_RESOURCE_LOADING_FAILED, ParamsBuilder.build(
                        "stepId", step.id,
                        "flowId", widget.elementId
                )
        );
        widget.resetState();
        // Removes the placeholder before reporting an empty widget.
        widget.resetPreloadedHeight();
        if (widget.listener != null) widget.listener.onWidgetReady(0, 0);
    }
}
