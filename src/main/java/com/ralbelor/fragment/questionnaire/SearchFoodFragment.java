/*
 * Lets the user search foods on a server by name and passes a chosen or newly named food to the
 * enclosing questionnaire fragment. Typing is debounced: each keystroke records its time and
 * schedules a delayed check. That check starts a search only if no newer keystroke has arrived,
 * while submitting searches at once. Each search cancels the previous SearchTask and starts a new
 * one, whose onPostExecute refills the shared foods list that FoodAdapter reads by reference.
 * Tapping a result row or the add-new footer ends in setFood, which forwards the Food only when
 * the parent is a FoodQuestionnaireFragment.
 */
package com.ralbelor.fragment.questionnaire;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.fragment.BaseFragment;
import com.ralbelor.model.Food;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.NetworkUtil;
import com.dalverex.AsyncActivity;
import com.dalverex.DetachableProgressTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchFoodFragment extends BaseFragment implements SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private SearchView mSearchView;
    private ProgressBar mSearchProgressBar;
    private TextView noResultTv;
    private ListView mSearchListView;
    private List<Food> foods;
    private FoodAdapter mSearchAdapter;
    private SearchTask searchTask;
    /**
     * Set in onAttach and cleared in onDetach; search hands it to each new SearchTask and checks
     * whether it is an AsyncActivity.
     */
    private Activity mActivity;
    /**
     * Time in milliseconds of the latest query text change; the delayed autocomplete check
     * compares against it to tell whether typing has paused.
     */
    private long lastTyping;
    private Button mAddfood;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_food, container, false);
        mSearchView = view.findViewById(R.id.food_search_view);
        mSearchView.setOnQueryTextListener(this);
        // The footer holds the add-new-food button and sits below the results; the query and
        // search code toggle its visibility.
        View footerView = inflater.inflate(R.layout.food_add_new_layout, null);
        mSearchProgressBar = view.findViewById(R.id.food_search_progress);
        mAddfood = footerView.findViewById(R.id.add_new_food);
        mAddfood.setOnClickListener(this);
        // The adapter keeps this same list instance, so later clear and add calls followed by
        // notifyDataSetChanged update the rows without building a new adapter.
        foods = new ArrayList<>();
        mSearchAdapter = new FoodAdapter(getActivity(), foods);
        noResultTv = view.findViewById(R.id.no_result_found);
        mSearchListView = view.findViewById(R.id.food_search_list_view);
        mSearchListView.addFooterView(footerView);
        mSearchListView.setAdapter(mSearchAdapter);
        mSearchListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_new_food) {
            Food food = new Food();
            // The new Food carries only the text currently in the search box as its name.
            food.name = mSearchView.getQuery().toString();
            setFood(food);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query, true);
        // Returning false leaves the SearchView's default handling of the submit in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        lastTyping = System.currentTimeMillis();
        // Clearing the text empties the results and hides the progress bar, add button and
        // no-result message without scheduling any search.
        if (TextUtils.isEmpty(newText)) {
            foods.clear();
            mSearchAdapter.notifyDataSetChanged();
            mSearchProgressBar.setVisibility(View.GONE);
            mAddfood.setVisibility(View.GONE);
            noResultTv.setVisibility(View.GONE);
            return false;
        }
        // Every keystroke posts its own check 600 ms later, and autoCompleteSearch drops each
        // check that newer typing has overtaken. Example: keys at 0 ms and 300 ms fire checks at
        // 600 and 900 ms; the first sees 300 ms since lastTyping and skips, the second sees 600 ms
        // and searches.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                autoCompleteSearch(newText);
            }
        }, 600);

        return false;
    }

    private void autoCompleteSearch(String input) {
        // Set slightly below the 600 ms post delay, so the check posted by the latest keystroke
        // still passes if it runs up to 20 ms early.
        final long searchTime = 580;
        long now = System.currentTimeMillis();
        if (now - lastTyping >= searchTime) {
            search(input, false);
            Log.i("onQueryTextChange", "input:" + input);
        }
    }

    private void search(String input, boolean isSubmit) {
        // Empty input is ignored, so an empty submit leaves the screen as it is.
        if (!input.isEmpty()) {
            mSearchProgressBar.setVisibility(View.VISIBLE);
            // The list is hidden while loading, and onPostExecute shows it again only when the
            // response contains a data array.
            mSearchListView.setVisibility(View.GONE);
            noResultTv.setVisibility(View.GONE);
            if (isSubmit) {
                // Only explicit submits hide the keyboard; autocomplete searches leave it open so
                // typing can go on.
                hideKeyboard(mSearchView);
            }
            // The earlier task is cancelled before the field is overwritten, because afterwards no
            // reference to it is kept here.
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            searchTask = new SearchTask(mActivity, input);
            searchTask.executeInParallel();
            if (mActivity instanceof AsyncActivity) {
                ((AsyncActivity) mActivity).startAsyncTask(searchTask);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // position indexes the foods list directly, since the result rows come first and the
        // footer follows them.
        setFood(foods.get(position));
    }

    private void setFood(Food food) {
        // If the parent is not a FoodQuestionnaireFragment, the chosen food is dropped without
        // notice.
        if (getParentFragment() != null && getParentFragment() instanceof FoodQuestionnaireFragment) {
            ((FoodQuestionnaireFragment) getParentFragment()).setFood(food);
        }
    }

    /**
     * Runs the search request in the background and parses the answer into the fragment's foods
     * list; as an inner class it updates the fragment's views and adapter directly.
     */
    class SearchTask extends DetachableProgressTask<Void, JSONRequest.Response> {

        private Activity activity;
        private String input;

        public SearchTask(Activity context, String value) {
            super(context, R.string.sync_popup_title, R.string.sync_initiated);
            detach();
            activity = context;
            input = value;
        }

        @Override
        protected JSONRequest.Response doInBackground(Void... params) {
            // Without connectivity it returns null, which onPostExecute treats as an empty result,
            // so the no-result message appears.
            if (!NetworkUtil.hasNetConnectivity(activity)) {
                return null;
            }
            Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(activity), "api/arogya/search_food");
            // The request sends the query as name, together with the stored user's email and
            // password.
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("name", input));
            nameValuePairs.add(new BasicNameValuePair("email", UserInfo.getUsername()));
            nameValuePairs.add(new BasicNameValuePair("password", UserInfo.getPassword()));
            return new JSONRequest(uri, nameValuePairs).go(activity);
        }

        @Override
        protected void onPostExecute(JSONRequest.Response response) {
            super.onPostExecute(response);
            Gson gson = new Gson();
            // The list is cleared before parsing, so a failed or empty response also removes the
            // previous results.
            foods.clear();
            if (response != null && response.json != null) {
                // optJSONArray returns null when data is missing or is not an array, and in that
                // case the list stays hidden.
                JSONArray dataArray = response.json.optJSONArray("data");
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        try {
                            // Each element is read as a string and then parsed by Gson; an element
                            // that fails either step is logged and skipped, and the rest are still
                            // added.
                            Food food = gson.fromJson(dataArray.getString(i), Food.class);
                            foods.add(food);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mSearchAdapter.notifyDataSetChanged();
                    mSearchListView.setVisibility(View.VISIBLE);
                }
            }
            // An empty list after parsing, whatever the cause, shows the no-result message.
            if (foods.size() > 0) {
                noResultTv.setVisibility(View.GONE);
            } else {
                noResultTv.setVisibility(View.VISIBLE);
            }
            mSearchProgressBar.setVisibility(View.GONE);
            // The add-new footer appears after every finished search, with or without results, so
            // a food that was not found can still be entered by name.
            mAddfood.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row adapter over the fragment's foods list; foodList is the same list given to the
     * superclass, so both see the fragment's changes.
     */
    static class FoodAdapter extends ArrayAdapter<Food> {

        List<Food> foodList;

        public FoodAdapter(Context context, List<Food> objects) {
            super(context, 0, objects);
            this.foodList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Food item = foodList.get(position);
            ViewHolder viewHolder;
            // New rows are inflated once and their child views cached in a ViewHolder tag;
            // recycled rows reuse the cached views instead of looking them up again.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_food, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.image = convertView.findViewById(R.id.review_image);
                viewHolder.txtQuestion = convertView.findViewById(R.id.review_question);
                viewHolder.txtAnswer = convertView.findViewById(R.id.review_answer);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (item != null) {
                viewHolder.image.setVisibility(View.VISIBLE);
                // Loads the food's image with a white placeholder shown during loading, and caches
                // it in memory and on disc so rows scrolled back into view can reuse it.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(android.R.color.white)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .build();
                ImageLoader.getInstance().displayImage(item.image, viewHolder.image, options);
            } else {
                viewHolder.image.setVisibility(View.GONE);
            }
            // The first line shows name, then size; for example, name Rice and size 1 cup show as
            // "Rice, 1 cup".
            viewHolder.txtQuestion.setText(item.name + ", " + item.size);
            viewHolder.txtAnswer.setText(item.getDescription());
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView txtQuestion, txtAnswer;
        }
    }
}
