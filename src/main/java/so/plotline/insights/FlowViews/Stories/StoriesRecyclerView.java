/*
 * Horizontal, full-width, content-height list of story thumbnails for a StoriesWidget. The
 * constructor attaches a StoriesAdapter built from the widget's storiesData, whose construction
 * immediately starts loading seen progress.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.Models.StoriesWidget;

public class StoriesRecyclerView extends RecyclerView {
  public StoriesRecyclerView(@NonNull Context context, StoriesWidget widget) {
    super(context);
    LayoutParams params =
        new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        );
    setLayoutParams(params);
    LinearLayoutManager deg2LayoutManager = new LinearLayoutManager(
            context, LinearLayoutManager.HORIZONTAL, false);
    setLayoutManager(deg2LayoutManager);
    StoriesAdapter adapter = new StoriesAdapter(widget.storiesData);
    setAdapter(adapter);
  }




}
