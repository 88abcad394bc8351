/*
 * Supplies a horizontal list of story thumbnails and opens stories in a StoryDialog. loadStories
 * runs StoriesUpdateTask in the background at construction and again through the callback handed
 * to each StoryDialog. Its result maps each story id to the index of the last seen item.
 * sortStories stores that map in positions and reorders the shared stories list: favourites first,
 * then stories with items left to see, then fully seen ones. onBindViewHolder uses the same map to
 * pick the seen or unseen border. The static methods form a separate path that fetches widget
 * stories and shows a dialog with no adapter involved.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.R;
import so.plotline.insights.Database.StoriesUpdateTask;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Models.StoryItem;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.FetchWidgetsTask;
import so.plotline.insights.Track;

public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.StoryViewHolder> {

  /**
   * Reordered in place by sortStories, and the same list object is handed to each StoryDialog
   * opened from this adapter.
   */
  public List<Story> stories;

  /**
   * Weak so the previous dialog can be found and dismissed before a new one opens, without keeping
   * it reachable.
   */
  public WeakReference<StoryDialog>
          dialogRef;
  public interface StoryDialogCallback {
        void onDone();
  }
  /**
   * Story id to the index of its last seen item. It stays empty until the first StoriesUpdateTask
   * callback, so until then every story with at least one item counts as unseen.
   */
  public Map<String, Integer> positions = new HashMap<>();
  public StoryConfig config;

  public StoriesAdapter(StoriesData data) {
    this.stories = data.stories;
    this.config = data.config;

    loadStories();
  }
  public static void noOp(){}

  private void reload(){
    loadStories();
  }

  @Override
  public int getItemCount() {
    return stories.size();
  }

  @NonNull
  @Override
  public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    StoryViewHolder holder;

    // The rect layout is sized from the rect fields and its card radius; any other type uses the
    // round layout, with only the title width set here.
    if (config.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
      view =
              LayoutInflater.from(parent.getContext())
                      .inflate(R.layout.plotline_story_thumbnail_item_rect, parent, false);
      holder = new StoryViewHolder(view, config);
      holder.backgroundImage.getLayoutParams().height = (int) DimensUtils.dpToPx(config.rectHeight);
      holder.backgroundImage.getLayoutParams().width = (int) DimensUtils.dpToPx(config.rectWidth);
      holder.title.getLayoutParams().width = (int) DimensUtils.dpToPx(config.rectWidth);
      holder.cardView.setRadius((int)DimensUtils.dpToPx(config.rectCornerRadius));
    } else {
      view =
              LayoutInflater.from(parent.getContext())
                      .inflate(R.layout.plotline_story_thumbnail_item, parent, false);
      holder = new StoryViewHolder(view, config);
      // Title width is borderSize plus 4 dp; for example, a borderSize of 70 gives a 74 dp title.
      holder.title.getLayoutParams().width = (int) DimensUtils.dpToPx(4 + config.borderSize);
    }

    // Half the spacing goes on each side, so two neighbours end up a full itemSpacing apart; for
    // example, 12 dp becomes 6 dp on each item.
    view.setPadding(
            (int) DimensUtils.dpToPx(config.itemSpacing) / 2,
            0,
            (int) DimensUtils.dpToPx(config.itemSpacing) / 2,
            0);

    holder.thumbnail.getLayoutParams().width = (int) DimensUtils.dpToPx(config.thumbnailSize);
    holder.thumbnail.getLayoutParams().height = (int) DimensUtils.dpToPx(config.thumbnailSize);
    holder.border.getLayoutParams().width = (int) DimensUtils.dpToPx(config.borderSize);
    holder.border.getLayoutParams().height = (int) DimensUtils.dpToPx(config.borderSize);

    return holder;
  }

  public final GradientDrawable createPlaceholderBorder() {
    GradientDrawable placeholderShape = new GradientDrawable();
    placeholderShape.setShape(GradientDrawable.OVAL);
    placeholderShape.setStroke((int) DimensUtils.dpToPx(4f), Color.LTGRAY);
    return placeholderShape;
  }
  public static void fetchStories(Context context, String uid, String did, List<WidgetData> widgetData){
    FetchWidgetsTask task = new FetchWidgetsTask(
                    uid, did, widgetData,
                    (stories, config, storyPosition, itemPosition) ->
                            showStoryDialog(context, stories, config, storyPosition, itemPosition));
    AsyncTaskRunner.executeTask(task);
  }
  /**
   * The border image is used only when its URL is valid and useBorderImage is on, and a failed
   * load falls back to the gray placeholder ring. Otherwise a blank color gives the placeholder,
   * and any other color goes to applyBorderColor.
   */
  public final void applyThumbnail(StoryViewHolder holder, boolean unseen){
    String url = unseen ? config.unseenBorderImageUrl : config.seenBorderImageUrl;
    String color = unseen ? config.unseenBorderColor : config.seenBorderColor;
    if (StoryConfig.isValidUrl(url) && config.useBorderImage) {
        Glide.with(holder.border.getContext())
              .load(url)
              .error(createPlaceholderBorder())
              .into(holder.border);
    } else {
       if(color == null || color.trim().isEmpty()) {
          holder.border.setBackground(createPlaceholderBorder());
       } else {
         applyBorderColor(holder, color);
        }
  }}

  public final void applyBorderColor(StoryViewHolder holder, String colorString) {
    try {
      // An unparseable color makes parseColor throw IllegalArgumentException, which the catch
      // below turns into the gray placeholder ring without resizing the border.
      int borderColor = Color.parseColor(colorString);
      int borderThickness = (int) DimensUtils.dpToPx(config.borderWidth);
      int imageSize =(int)  DimensUtils.dpToPx(config.borderSize);

      GradientDrawable colorShape = new GradientDrawable();
      colorShape.setShape(GradientDrawable.OVAL);
      colorShape.setStroke(borderThickness, borderColor);
      holder.border.setBackground(colorShape);

      ViewGroup.LayoutParams params = holder.border.getLayoutParams();
      params.width = imageSize;
      params.height = imageSize;
      holder.border.setLayoutParams(params);

    } catch (IllegalArgumentException e) {

      GradientDrawable colorShape = new GradientDrawable();
      colorShape.setShape(GradientDrawable.OVAL);
      colorShape.setStroke((int) DimensUtils.dpToPx(4f), Color.LTGRAY);
      holder.border.setBackground(colorShape);
    }
  }

  @Override
  public void onBindViewHolder(@NonNull StoryViewHolder holder, int position) {
    Story story = stories.get(position);
    List<StoryItem> items = story.items;
    // index of the last seen item of this story, -1 if none was seen
    int recentlySeen = positions.containsKey(story.id) ? positions.get(story.id) : -1;
    // A story counts as unseen while items remain past the last seen index; for example, with 5
    // items and last seen index 2, 4 > 2 is true, while with index 4 it is false.
    boolean unseenStory = items.size() - 1 > recentlySeen;
    applyThumbnail(holder, unseenStory);

    Glide.with(holder.thumbnail.getContext())
            .load(story.thumbnailUrl)
            .transform(new CircleCrop())
            .into(holder.thumbnail);

    // A fresh CarouselData is used only to centre the title text.
    CarouselData carouselData = new CarouselData();
    carouselData.alignment = "CENTER";
    FlowViewFactory.styleTextView(
            holder.title.getContext(),
            carouselData,
            config.titleStyle,
            holder.title,
            story.title,
            Boolean.TRUE);

    boolean isNormal = config.thumbnailType.equals( "THUMBNAIL_TYPE_RECT");
    if (isNormal){
        Glide.with(holder.backgroundImage.getContext())
                .load(story.backgroundImageUrl)
                .transform(new CenterCrop())
                .into(holder.backgroundImage);
    }

    if(story.isFavourite){
      holder.favouriteIcon.setVisibility(View.VISIBLE);
      Glide.with(holder.favouriteIcon.getContext())
            .load(config.favouriteIconUrl)
            .into(holder.favouriteIcon);

       FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
              (int) DimensUtils.dpToPx(config.favouriteIconSize),
              (int) DimensUtils.dpToPx(config.favouriteIconSize)
      );
      params.gravity = (Gravity.BOTTOM | Gravity.END);
      if (isNormal){
          // These margins are raw pixels, unlike the dp-converted sizes elsewhere.
          params.bottomMargin = 16;
          params.rightMargin = 12;
      }
      holder.favouriteIcon.setLayoutParams(params);


    } else { holder.favouriteIcon.setVisibility(View.GONE);}

    holder.itemView.setOnClickListener(x -> {
      // The position captured at bind time stays current because sortStories calls
      // notifyDataSetChanged, which rebinds every item after each reorder.
      openStory(position, x);
    });
  }

  private void openStory(int position, View view){
    Activity activity = Track.findActivity(view.getContext());
    // Only a FragmentActivity gets a dialog; any other context only logs.
    if (activity instanceof FragmentActivity) {
      try {
        StoryDialog dialog = dialogRef != null? dialogRef.get() : null;
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        dialog = new StoryDialog(
                activity,
                stories,
                position,
                this.config,
                positions,
                () -> reload());
        dialogRef = new WeakReference<>(dialog);
         dialog.show();
      } catch (Exception e) {
        DebugHelper.logException(e);
      }

    } else {
      DebugHelper.log("Story Dialog is not shown since the parent is not a FragmentActivity; Refer to docs.");
    }
  }


  public void loadStories() {
    AsyncTaskRunner.executeTask(
            new StoriesUpdateTask(stories, map -> sortStories(map)));
  }

   private void sortStories(Map<String,Integer> map) {
           positions = map;
      List<Story> favourite = new ArrayList<>();
      List<Story> recent = new ArrayList<>();
      List<Story> unseen = new ArrayList<>();
      for (Story story : stories) {
        // Uses the same unseen rule as onBindViewHolder, so the middle group holds the stories
        // drawn with the unseen border.
        int recentlySeen = map.containsKey(story.id) ? map.get(story.id) : -1;
        if(story.isFavourite) {favourite.add(story);}
        else if (story.items.size() - 1 > recentlySeen) {recent.add(story);
        } else {unseen.add(story);}}
      // Clearing and refilling the same list keeps references held elsewhere valid, and each group
      // keeps its previous relative order.
      this.stories.clear();
       this.stories.addAll(favourite);
      this.stories.addAll(recent);
      this.stories.addAll(unseen);
      notifyDataSetChanged();
  }

  public static void showStoryDialog(
          Context context,
          List<Story> stories,
          StoryConfig config,
          int storyPosition,
          int itemPosition) {
    if(stories == null  || config == null){return;}
    // Posting to the main looper builds and shows the dialog on the main thread, whatever thread
    // calls this.
    new Handler(Looper.getMainLooper()).post(()->{
       StoryDialog dialog = new StoryDialog(
              context,
              stories,
              storyPosition,
              config,
              new HashMap<>(),
              () -> {});
      dialog.show();
      // Called after show, with the item position applied separately from the story position
      // passed to the constructor.
      dialog.goToStory(itemPosition);

    });

  }


  public static void loadWidgets(Context context, String uid, String did){
    // Fetches at once when widget data is already present; otherwise it registers a listener that
    // fetches when the data arrives.
    if(!Plotline.getInstance().getWidgetsData().isEmpty()){
      queueFetch(context, uid, did,
              Plotline.getInstance().getWidgetsData());
    } else{
      Plotline.getInstance().setWidgetsDataListener(
              data -> queueFetch(context, uid, did, data));
    }
  }
  public static void queueFetch(Context context, String uid, String did, List<WidgetData> data){
    StoriesAdapter.fetchStories(
            context,
            uid,
            did,
            data);
  }

  public static class StoryViewHolder extends RecyclerView.ViewHolder {
    public ShapeableImageView backgroundImage;
    public ImageView thumbnail, border,favouriteIcon ;
    public MaterialTextView title;
    public CardView cardView;

    public StoryViewHolder(@NonNull View itemView, StoryConfig config) {
      super(itemView);
      this.thumbnail = itemView.findViewById(R.id.story_thumbnail);
      this.border = itemView.findViewById(R.id.story_border);
      this.title = itemView.findViewById(R.id.story_title);
      this.favouriteIcon = itemView.findViewById(R.id.favourite_icon);
      // backgroundImage and cardView are looked up only for the rect type and stay null otherwise;
      // only rect-type code paths touch them.
      if (config.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
        this.backgroundImage = itemView.findViewById(R.id.background_image);
        this.cardView = itemView.findViewById(R.id.cardView);
      }

    }
  }
}
