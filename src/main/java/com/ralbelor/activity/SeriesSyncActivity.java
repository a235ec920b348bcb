/*
 * Lists the series questions of one procedure with each question's sync progress, and lets the
 * user restart the sync of a single question. For each question config whose data_table.search_id
 * has a stored SeriesQuestion, it adds a row with the question text and either "Sync completed" or
 * the page reached so far. Reset sets that question back to not synced at page 1, saves it, and
 * enqueues SeriesSyncService work for its search id.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.SeriesQuestion;
import com.ralbelor.service.SeriesSyncService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import org.json.JSONObject;

public class SeriesSyncActivity extends BaseActivity {
  LinearLayout container;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_series_sync);

    ButterKnife.bind(this);

    // A missing extra gives -1. It is passed on unchanged, and loadQuestions stops early if no
    // procedure is found.
    long procedureId = getIntent().getLongExtra("procedure_id", -1);
    loadQuestions(procedureId);
  }

  private void loadQuestions(long procedureId) {
    ProcedureModel procedureModel = ProcedureModel.getById((int) procedureId);
    if (procedureModel == null) return;

    try {
      List<JSONObject> fieldsConfig = procedureModel.getSeriesV2Questions();
      // Rows are cleared first, so calling this again rebuilds the list instead of adding
      // duplicate rows.
      container.removeAllViews();

      LayoutInflater inflater = LayoutInflater.from(this);

      for (JSONObject field : fieldsConfig) {
        // A config without data_table or search_id throws here, which ends the whole loop in the
        // catch below.
        int searchId = field.getJSONObject("data_table").getInt("search_id");
        String question = field.getString("question");

        SeriesQuestion seriesQuestion = SeriesQuestion.getBySearchId(searchId);
        // A question with no stored SeriesQuestion gets no row.
        if (seriesQuestion == null) {
          continue;
        }

        View itemView = inflater.inflate(R.layout.item_series_sync, container, false);
        final TextView tvTitle = (TextView) itemView.findViewById(com.ralbelor.clickdermplus.R.id.tvTitle);
        final TextView tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        View btnReset = itemView.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            seriesQuestion.syncStatus = SeriesQuestion.SYNC_STATUS_NOT_SYNC_YET;
            // Resetting to page 1 makes the next sync start from the first page again.
            seriesQuestion.page = 1;
            seriesQuestion.save();

            tvStatus.setText("Syncing...");

            Intent intent = new Intent(ClickApplication.getInstance(), SeriesSyncService.class);
            intent.putExtra("search_id", searchId);
            SeriesSyncService.enqueueWork(ClickApplication.getInstance(), intent);
          }
        });

        container.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tvTitle.setText(question);

        String status = "Sync completed";

        // Any status other than done shows the stored page; for example, page 3 reads "Syncing...
        // page 3".
        if (seriesQuestion.syncStatus != SeriesQuestion.SYNC_STATUS_DONE) {
          status = "Syncing... page " + seriesQuestion.page;
        }

        tvStatus.setText(status);
      }
    } catch (Exception e) {
      e.printStackTrace();
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  @Override
  protected int getActionBarLayout() {
    return R.layout.actionbar_empty;
  }
}
