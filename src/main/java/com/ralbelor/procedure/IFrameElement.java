/*
 * Fetches table data for the current patient from a backend service and renders it as a table
 * inside the question. The constructor reads the procedure name and the included and hidden column
 * lists and creates the service client. createView builds a loading view and starts loadData. On
 * success showData hides the loader and adds the table. On failure showError turns the status text
 * into a tap-to-retry control. The live subscription is kept so onDestroy can dispose it.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralbelor.R;
import com.ralbelor.api.RestClient;
import com.ralbelor.api.models.ApiResponse;
import com.ralbelor.api.models.TableData;
import com.ralbelor.api.models.TableDataRequest;
import com.ralbelor.api.service.BNDService;
import com.ralbelor.app.UserInfo;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ResourceUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IFrameElement extends ProcedureElement {
    private BNDService bndService;
    /**
     * Holds the in-flight request; onDestroy disposes it so a late response does not update views
     * that are gone.
     */
    private Disposable disposable;
    private LinearLayout container;
    private LinearLayout loadingView;
    private ProgressBar pgbLoading;
    private TextView tvError;
    private String procedure;
    private String includedColumns;
    private String hiddenColumns;
    /**
     * Also used as the horizontal padding of cells in multi-column rows.
     */
    private int verticalPadding;
    /**
     * Caps each cell's width so one long value cannot stretch a column past the screen.
     */
    private int screenWidth;

    public IFrameElement(Context context, Procedure procedure, JSONObject jsonQuestion) throws JSONException {
        super(context, procedure, jsonQuestion);
        this.procedure = jsonQuestion.optString("procedure");
        this.includedColumns = jsonQuestion.optString("included_columns");
        this.hiddenColumns = jsonQuestion.optString("hidden_columns");
        bndService = RestClient.Companion.getInstance().createService(BNDService.class);
        // Replaces the question text with an empty string for this element.
        question = "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    protected View createView() {
        verticalPadding = mContext.getResources().getDimensionPixelSize(R.dimen.header_list_vertical_padding);
        // Without an Activity the width falls back to 500 density-independent pixels in pixels,
        // e.g. density 2.0 gives 1000.
        if (mContext instanceof Activity) {
            screenWidth = ActivityUtil.getScreenWidth((Activity) mContext);
        } else {
            screenWidth = (int)(mContext.getResources().getDisplayMetrics().density * 500);
        }
        container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        loadingView = new LinearLayout(mContext);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setGravity(Gravity.CENTER_HORIZONTAL);
        loadingView.setPadding(0, 30, 0, 30);

        pgbLoading = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
        loadingView.addView(pgbLoading, new LinearLayout.LayoutParams(70, 70));
        tvError = new TextView(mContext);
        setTextSize(tvError);
        // The same TextView serves as the loading label and, after a failure, as the retry
        // message.
        tvError.setText(R.string.loading);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.topMargin = 20;
        loadingView.addView(tvError, llp);
        container.addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The request starts before the view is returned; the loading view stays visible until a
        // callback replaces it.
        loadData();
        return encapsulateQuestion(container);
    }

    /**
     * Hides the loader first. Null or empty rows then leave the element blank. The header row is
     * added only when present. Horizontal scrolling is used only when the header has more than one
     * column, so a headerless table is added directly.
     */
    private void showData (TableData tableData) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        TableLayout table = new TableLayout(mContext);
        table.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_question));
        table.setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE);

        if (tableData.getRows() == null || tableData.getRows().isEmpty()) {
            return;
        }
        if (tableData.getHeader() != null && !tableData.getHeader().isEmpty()) {
            View header = createRow(tableData.getHeader(), true);
            table.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (tableData.getRows() != null && !tableData.getRows().isEmpty()) {
            for (List<String> row : tableData.getRows()) {
                View rowView = createRow(row, false);
                table.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        if (tableData.getHeader() != null && tableData.getHeader().size() > 1) {
            HorizontalScrollView hsv = new HorizontalScrollView(mContext);
            hsv.addView(table);
            container.addView(hsv);
        } else {
            container.addView(table);
        }
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(llp);
    }

    /**
     * Multi-column rows are centered and padded on both sides; single-column rows are left-aligned
     * with no side padding. Header cells are bold in the primary color.
     */
    private View createRow(List<String> columns, boolean header) {
        TableRow row = new TableRow(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // center multi-column rows, left-align single-column rows
        row.setGravity(columns.size() > 1 ? Gravity.CENTER : Gravity.LEFT);

        int leftPadding = columns.size() > 1 ? verticalPadding : 0;
        for (String column : columns) {
            TextView item = new TextView(mContext);
            if (header) {
                item.setTypeface(null, Typeface.BOLD);
                item.setTextColor(ResourceUtil.getPrimaryColor());
            } else {
                item.setTextColor(ContextCompat.getColor(mContext, R.color.procedure_text_color));
            }
            item.setText(column);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    item.getContext().getResources().getDimension(R.dimen.question_text_size));
            item.setPadding(leftPadding, verticalPadding, leftPadding, verticalPadding);
            item.setMaxWidth(screenWidth);
            row.addView(item, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    /**
     * Tapping the error text restores the loading state and repeats the whole request.
     */
    private void showError() {
        pgbLoading.setVisibility(View.GONE);
        tvError.setText(R.string.load_data_error_message);
        tvError.setOnClickListener(v -> {
            pgbLoading.setVisibility(View.VISIBLE);
            tvError.setText(R.string.loading);
            loadData();
        });
    }

    /**
     * Sends the access token, patient id, procedure and column lists. The call runs on the IO
     * scheduler and both callbacks run on the main thread because they change views.
     */
    private void loadData() {
        String endpoint =  "https://backend.app.example/api/bnd/fetch_bnd_api_data";
        disposable = bndService.fetchTableData(endpoint, new TableDataRequest(UserInfo.getAccessToken(),
                procedureManager.getPatientId(),
                procedure,
                includedColumns,
                hiddenColumns))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ApiResponse<TableData> response) -> {
                    showData(response.getData());
                },
                (Throwable t) -> {
                    showError();
                });
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    @Override
    public void updateView() {
        // no need
    }
}
