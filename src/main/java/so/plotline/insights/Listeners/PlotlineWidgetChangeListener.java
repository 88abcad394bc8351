package so.plotline.insights.Listeners;

/** Told whether a widget's content changed after a reload. */
public interface PlotlineWidgetChangeListener {
    void didWidgetChange(boolean changed);
}
