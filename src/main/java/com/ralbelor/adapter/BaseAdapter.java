/*
 * Generic list adapter that keeps a caller-supplied list of models and leaves the layout, holder
 * creation and binding to subclasses. For each new row, getView inflates the subclass layout once
 * and caches the holder in the view's tag. It then calls onBindData for every position, whether
 * the row is new or recycled.
 */
package com.ralbelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.List;

public abstract class BaseAdapter<Model, ViewHolder extends BaseAdapter.BaseViewHolder> extends android.widget.BaseAdapter {
    protected List<Model> models;
    protected Context context;

    public BaseAdapter(Context context, List<Model> models) {
        // The list is stored as given, not copied, so removals here also change the caller's list,
        // and changes made by the caller show up here.
        this.models = models;
        this.context = context;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Model getItem(int index) {
        return models.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids shift when items are removed.
        return index;
    }

    /**
     * Removes an item out of list
     *
     * @param pos Position of the item to remove
     */
    public void removeItem(int pos) {
        // Out-of-range positions are ignored, and no notification is sent.
        if (pos >= 0 && pos < models.size()) {
            models.remove(pos);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes an item out of list
     *
     * @param model Item object
     */
    public void removeItem(Model model) {
        // Removes the first equal element; the list is refreshed even when nothing matched.
        models.remove(model);
        notifyDataSetChanged();
    }

    public List<Model> getItems() {
        return models;
    }

    protected abstract ViewHolder createViewHolder(View cv);

    protected abstract int getLayout();

    protected abstract void onBindData(ViewHolder vh, Model model, int position);

    protected View createView(@Nullable ViewGroup root, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(getLayout(), root, false);
    }

    @Override
    public View getView(int pos, View cv, ViewGroup parent) {
        ViewHolder vh;
        if (cv == null) {
            cv = createView(parent, pos);
            vh = createViewHolder(cv);
            cv.setTag(vh);

        } else {
            vh = (ViewHolder) cv.getTag();
        }

        onBindData(vh, models.get(pos), pos);

        return cv;
    }

    static class BaseViewHolder {
    }
}
