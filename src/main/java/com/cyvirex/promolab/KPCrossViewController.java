package com.cyvirex.promolab;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class KPCrossViewController {

    private Activity mActivity;

    public KPCrossViewController(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Fills the holder with a row of the sibling apps that are not installed; a click on one opens
     * its store link. Needs no network: the list and its icons are in the app.
     */
    public void loadOfflineCrossList(ViewGroup holder) {
        final List<KPPromoItem> itemList = ItemList.getProducts(mActivity);
        RecyclerView recyclerView = new RecyclerView(mActivity);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        KPCrossHItemAdapter adapter = new KPCrossHItemAdapter(itemList, mActivity, R.layout.kp_cross_item);
        adapter.setOnItemClickListener(new KPCrossHItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                KPCrossUtils.openLink(mActivity, itemList.get(position).getLink());
            }
        });
        recyclerView.setAdapter(adapter);
        holder.removeAllViews();
        holder.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
