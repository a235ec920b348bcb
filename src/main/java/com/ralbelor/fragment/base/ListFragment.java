/*
 * Base for screens that show a pull-to-refresh list of models. After the views are bound,
 * onViewCreated wires the swipe and item-click listeners and calls onLoadData(false). onLoadData
 * here only prepares the loading views, and results come back through onLoadCompleted or onError,
 * both of which stop the spinner and the refresh indicator. A swipe calls onLoadData(true), which
 * leaves the centred spinner hidden.
 */
package com.ralbelor.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.adapter.BaseAdapter;
import com.ralbelor.fragment.BaseFragment;

import java.util.List;

public abstract class ListFragment<Model, Adapter extends BaseAdapter> extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView listView;
    public ProgressBar pgbLoading;
    public TextView tvNoData;

    protected Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        onLoadData(false);
    }

    /**
     * refresh is true for a swipe, where the swipe layout already shows its own progress, so the
     * spinner appears only on the first load.
     */
    protected void onLoadData(boolean refresh) {
        if (!refresh) {
            pgbLoading.setVisibility(View.VISIBLE);
        }
        tvNoData.setVisibility(View.GONE);
    }

    protected void onLoadCompleted(List<Model> models) {
        stopLoading();
        // A non-empty result replaces the adapter entirely. An empty or null result keeps the old
        // adapter, so the no-data text appears only when nothing is shown. Example: a refresh
        // returning an empty list after 5 items leaves the 5 items visible.
        if (models != null && !models.isEmpty()) {
            adapter = createAdapter(models);
            listView.setAdapter(adapter);
            tvNoData.setVisibility(View.INVISIBLE);
        } else {
            if (adapter == null || adapter.isEmpty()) {
                tvNoData.setVisibility(View.VISIBLE);
            } else {
                tvNoData.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void onError(Exception error) {
        stopLoading();
        // Only logs the error; the list and the no-data text keep their current state.
        error.printStackTrace();
    }

    protected void stopLoading() {
        pgbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    protected abstract Adapter createAdapter(List<Model> clinics);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onRefresh() {
        onLoadData(true);
    }

}
