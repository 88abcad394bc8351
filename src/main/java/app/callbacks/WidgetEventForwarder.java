/*
 * Adapts the seven-value callback a_2.m_2 to PlotlineWidget by fixing a widget and a FlowStep up
 * front, so each callback adds them in front of the five strings and two flags.
 */
package app.callbacks;

import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineWidget;

public final class WidgetEventForwarder implements so.plotline.insights.a_2.m_2 {
    public final int mode;
    public final PlotlineWidget widget;
    public final FlowStep step;

    @Override
    public final void a(String value, String value2, String value3, String value4, String value5, Boolean flag, Boolean flag2) {
        // Mode 0 forwards to PlotlineWidget.h, and every other mode to PlotlineWidget.d, with the
        // same arguments.
        switch(mode) {
            case 0:
                PlotlineWidget.h(this.widget, this.step, value, value2, value3, value4, value5, flag, flag2);
                break;
            default:
                PlotlineWidget.d(this.widget, this.step, value, value2, value3, value4, value5, flag, flag2);
        }
    }

    public WidgetEventForwarder(PlotlineWidget widget, FlowStep step, int mode) {
        this.mode = mode;
        this.widget = widget;
        this.step = step;
    }
}
