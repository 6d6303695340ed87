/*
 * Adapts a list of KPPromoItem objects to a RecyclerView, inflating for every row the layout id
 * given at construction and filling whichever name, download, icon, progress and rating views that
 * layout contains. ViewHolder looks up each view by id and attaches one shared click handler to
 * it. Binding then copies item fields into those views, each step guarded on its own, so a missing
 * view or null field leaves the rest intact. Clicks go through a static listener, so every row of
 * every adapter instance reports to the same listener.
 */
package com.cyvirex.promolab;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

class KPCrossHItemAdapter extends RecyclerView.Adapter<KPCrossHItemAdapter.ViewHolder> {

    public interface OnItemClickListener
    {
        void onItemClick(View itemView, int position);
    }

    private List<KPPromoItem> mItemList;
    /**
     * Static, so setOnItemClickListener on any one adapter replaces the listener for all of them;
     * rows read it at click time, so it may be set after rows already exist.
     */
    private static OnItemClickListener listener;
    private int layout_id;
    private Context mContext;



    public KPCrossHItemAdapter(List<KPPromoItem> itemList, Context context, int layout_id){
        this.mItemList = itemList;
        this.mContext = context;
        this.layout_id = layout_id;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        KPPromoItem item = mItemList.get(position);
        try {
            // A null title throws on length() and a missing app_name view throws on setText; both
            // are swallowed, the text is left as it was, and the later fields are still bound.
            if(item.getTitledialog().length()>0){
                viewHolder.appNameView.setText(item.getTitledialog());
            }
        }catch(Exception e){

        }
        try {
            if(item.getDownload_text().length()>0){
                viewHolder
                        .downloadView.setText(item.getDownload_text());
            }
        }catch (Exception e){

        }
        try {
            if(item.getImglink().length()>0){
                    // The icon name is resolved through KPCrossUtils.getDrawableFor and loaded
                    // asynchronously; the progress bar is hidden as soon as the load is queued,
                    // not when it finishes.
                    Picasso.get()
                            .load(KPCrossUtils.getDrawableFor(item.getImglink()))
                            .into(viewHolder.iconView);
                    if (viewHolder.progressBar != null) viewHolder.progressBar.setVisibility(View.INVISIBLE);
            }
            else {
                    if (viewHolder.progressBar != null) viewHolder.progressBar.setVisibility(View.INVISIBLE);
            }
        } catch(Exception e){
            // Any failure above, such as a null icon name, hides the progress bar and shows the
            // launcher mipmap instead.
            if (viewHolder.progressBar != null) viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.iconView.setImageResource(R.mipmap.ic_cp_launcher);
        }
        try {
            float rating = KPCrossUtils.getRatingFor(item.getItemvalue());
            viewHolder
                    .ratingBar.setRating(rating);
        }catch (Exception e){

        }
    }

    @Override
    public KPCrossHItemAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the layout's params are resolved against it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout_id, viewGroup, false);
        KPCrossHItemAdapter.ViewHolder viewHolder = new KPCrossHItemAdapter.ViewHolder(view);
        return viewHolder;
    }
    public void setOnItemClickListener (OnItemClickListener listener){
        KPCrossHItemAdapter.listener = listener;
    }



    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView appNameView;
        TextView downloadView;
        RatingBar ratingBar;
        ImageView iconView;
        ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);

            View.OnClickListener click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Reports the whole row view, whichever child was tapped, together with
                        // its position as of the last layout pass.
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            };

            try {
                // If the layout lacks this id, findViewById returns null and setOnClickListener
                // throws; the catch leaves the field null, and binding's own catch then skips it.
                appNameView = itemView
                        .findViewById(R.id.app_name);
                appNameView.setOnClickListener(click_listener);
            }catch (Exception e){

            }
            try {
                downloadView = itemView
                        .findViewById(R.id.download);
                downloadView.setOnClickListener(click_listener);
            }catch (Exception e){

            }
            try {
                progressBar = itemView.findViewById(R.id
                        .progress_bar);
                progressBar.setOnClickListener(click_listener);
            }catch (Exception e){

            }
            try {
                iconView = itemView
                        .findViewById(R.id.app_icon);
                iconView.setOnClickListener(click_listener);
            }catch (Exception e){

            }
            try {
                ratingBar = itemView
                        .findViewById(R.id.ratingBar);
                ratingBar.setOnClickListener(click_listener);
            }catch (Exception e){

            }
        }
    }


}
