/*
 * Shows resources in a ListView, one recycled row each: the short name (or the name if there is
 * none), a status line derived from the status string, and a progress bar that is visible only
 * while downloading. The row tag holds the file name only for FINISHED resources, so code reading
 * the tag can tell whether a row can be opened.
 */
package com.ralbelor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.db.model.Resource;

import java.util.List;

/**
 * Rows of downloaded resources of one category: name, status and download progress. A row's tag
 * is the resource's file name once it is downloaded, which the status screen opens in the viewer;
 * rows still downloading or in error carry no tag.
 */
public class ResourceAdapter extends android.widget.BaseAdapter {
    private Context context;
    private List<Resource> resources;

    public ResourceAdapter(Context context, List<Resource> resources) {
        this.context = context;
        this.resources = resources;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return resources != null ? resources.size() : 0;
    }

    @Override
    public Resource getItem(int position) {
        return resources.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below is set on each call, including the tag and the
        // visibility.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_resource, parent, false);
        }
        TextView tvName = convertView.findViewById(R.id.resource_row_name);
        TextView tvStatus = convertView.findViewById(R.id.resource_row_status);
        ProgressBar pgbProgress = convertView.findViewById(R.id.resource_row_progress);

        Resource resource = getItem(position);
        // The short name is shown when present, otherwise the full name.
        tvName.setText(resource.shortName != null ? resource.shortName : resource.name);
        tvStatus.setText(getStatusText(resource));
        // INPROGRESS and WRITING both count as downloading, for the bar and for the status text.
        boolean inProgress = Resource.Status.INPROGRESS.equals(resource.status) || Resource.Status.WRITING.equals(resource.status);
        pgbProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        // The percentage is set even when the bar is hidden.
        pgbProgress.setProgress(resource.percentage);
        // The tag is cleared for rows that are not finished, so a recycled view cannot keep
        // another resource's file name.
        convertView.setTag(Resource.Status.FINISHED.equals(resource.status) ? resource.name : null);
        return convertView;
    }

    private String getStatusText(Resource resource) {
        // A switch on a null String would throw, so a null status gives a blank line.
        if (resource.status == null) {
            return "";
        }
        switch (resource.status) {
            case Resource.Status.INPROGRESS:
            case Resource.Status.WRITING:
                // The percentage fills the downloading text, for example 40 when 40% is done.
                return context.getString(R.string.resource_status_downloading, resource.percentage);
            case Resource.Status.READY:
                return context.getString(R.string.resource_status_pending);
            case Resource.Status.ERROR_DELAY:
            case Resource.Status.ERROR_STOP:
                // Both error states show the server's message when it has one, otherwise a generic
                // error.
                return !TextUtils.isEmpty(resource.message) ? resource.message : context.getString(R.string.resource_status_error);
            case Resource.Status.FINISHED:
                return context.getString(R.string.resource_status_finished);
            default:
                // A status not listed here is shown as the raw status string.
                return resource.status;
        }
    }
}
