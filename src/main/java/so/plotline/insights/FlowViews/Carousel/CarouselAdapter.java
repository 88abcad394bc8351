/*
 * RecyclerView adapter that shows a fixed list of pre-built page views, one per item, for the
 * carousel pager. Each holder is an inflated item layout with a LinearLayout container, and
 * binding moves the page view for that position into it.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import so.plotline.insights.R;

public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.ItemViewHolder> {

    public ArrayList<View> pages;

    public CarouselAdapter(ArrayList<View> pages) {
        this.pages = pages;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plotline_view_pager_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Holders are recycled, so the container is emptied before this position's page is added.
        holder.container.removeAllViews();
        var page = pages.get(position);

        //detaching view
        ViewGroup oldParent = (ViewGroup)page.getParent();
        if (oldParent != null)
            oldParent.removeView(page);

        holder.container.addView(page);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.linearLayout);
        }
    }
}
