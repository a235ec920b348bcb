/*
 * Shows a question above a large number that counts down once per second from the configured
 * "countdown" value, then moves the procedure to the next question. startCounter cancels any
 * running task, resets the display and starts an AsyncTask. The task sleeps in the background and
 * publishes each remaining second to the UI thread. The element counts as answered once the shown
 * value reaches zero.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CountDownElement extends ProcedureElement {

    private TextView tvCounter;
    /**
     * countdown is the configured start in seconds. currentCountdown is the value last shown, and
     * isCountDownFinished reads it.
     */
    private int countdown;
    private int currentCountdown;
    private CounterTask counterTask;

    @Override
    protected View createView() {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        para.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(para);
        linearLayout.setGravity(Gravity.CENTER);

        TextView tvQuestion = new TextView(mContext);
        setTextSize(tvQuestion);
        tvQuestion.setPadding(30, 50, 30, 50);
        tvQuestion.setGravity(Gravity.CENTER);
        tvQuestion.setText(question);

        tvCounter = new TextView(mContext);
        tvCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.label_count_down_text_size));
        tvCounter.setTextColor(ResourceUtil.getPrimaryColor());
        tvCounter.setPadding(30, 50, 30, 50);
        tvCounter.setGravity(Gravity.CENTER);
        // createView must run before startCounter, because startCounter writes to tvCounter.
        tvCounter.setText("" + countdown);

        linearLayout.addView(tvQuestion);
        linearLayout.addView(tvCounter);
        return linearLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCounter();
    }

    public void startCounter() {
        // Cancelling first stops an earlier task from also writing into the counter.
        cancelCounter();
        tvCounter.setText("" + countdown);
        // Resetting makes isAnswered false until the new run reaches zero. If countdown is 0 or
        // less, the element counts as answered right away.
        currentCountdown = countdown;
        counterTask = new CounterTask();
        counterTask.execute(countdown);
    }

    public void cancelCounter() {
        if (counterTask != null) {
            // cancel(true) interrupts the sleeping background thread, and the catch block in
            // doInBackground then ends the loop.
            counterTask.cancel(true);
        }
    }

    public boolean isCountDownFinished() {
        return currentCountdown <= 0;
    }

    @Override
    public boolean isAnswered() {
        return isCountDownFinished();
    }

    public CountDownElement(Context context, Procedure procedure, JSONObject jsonObject) throws JSONException {
        super(context, procedure, jsonObject);
        // optInt yields 0 when the key is missing.
        countdown = jsonObject.optInt("countdown");
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    @Override
    public void updateView() {
        //Do nothing
    }

    private class CounterTask extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            int second = params[0];
            // Each value from second down to 0 is published after a one-second sleep. With
            // countdown 3, startCounter shows 3, then 3, 2, 1 and 0 appear at seconds 1 to 4, so a
            // run lasts countdown + 1 seconds.
            for (int i = second; i >= 0; i--) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // This runs on the UI thread, so the field and the view change together.
            currentCountdown = values[0];
            tvCounter.setText("" + values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a run that was not cancelled moves on to the next question.
            if (!isCancelled()) {
                procedureManager.goNextQuestion();
            }
        }
    }

}
