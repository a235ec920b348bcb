/*
 * Shows a spinner whose single visible row is a comma-joined summary of several chosen names, and
 * opens a multi-choice dialog when tapped. The list of names and their checked states live in
 * mBodies, which performClick copies into mSelections each time it builds the dialog. Dialog
 * clicks write back into both, and every change rewrites the adapter's one entry. Entry 0 works as
 * a default choice that excludes all the others. The neutral button opens a second dialog that
 * appends a typed name and then reopens the chooser. onCheckedChanged swaps the whole list between
 * the stored originals and a shorter resource list.
 */
package com.ralbelor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.ralbelor.R;
import com.ralbelor.util.ActivityUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Lists of this many entries or fewer count as shrunk in isShrink.
     */
    private static final int MAX_SHRINK_SIZE = 3;

    /**
     * Displayed entries in dialog order; each Body pairs a name with its checked state.
     */
    private List<Body> mBodies;
    /**
     * Full list kept aside by setOriginalItems so onCheckedChanged can restore it after showing
     * the short list.
     */
    private List<Body> mOriginals;
    /**
     * Checked-state array handed to the open dialog; performClick rebuilds it, so it is only in
     * step with mBodies while a dialog built from the current list is showing.
     */
    private boolean[] mSelections;
    private AlertDialog mAlertDialog;

    /**
     * Holds at most one string, which is what the closed spinner shows.
     */
    private ArrayAdapter<String> simple_adapter;

    public MultiSelectSpinner(Context context) {
        super(context);
        init(context);
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.mBodies = new ArrayList<>();
        this.mOriginals = new ArrayList<>();
        simple_adapter = new ArrayAdapter<>(context, R.layout.spinner_item);
        // The superclass method is called because the override below ignores every adapter.
        super.setAdapter(simple_adapter);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The internal adapter is fixed; adapters set from outside are ignored.
    }

    @Override
    public boolean performClick() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View view = factory.inflate(R.layout.body_part_dialog_title, null);

        // The dialog is rebuilt on each tap so it picks up names and checks changed since the last
        // one.
        mAlertDialog = new AlertDialog.Builder(getContext())
                .setCustomTitle(view)
                .setMultiChoiceItems(buildBodyNames(), buildBodyChoose(), this)
                .setPositiveButton(R.string.done, this)
                .setNeutralButton(R.string.image_annotation_add_more, this)
                .create();

        mAlertDialog.show();

        return true;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        switch (which) {
            // Closes the chooser first, because the add dialog reopens a fresh chooser when it is
            // finished.
            case DialogInterface.BUTTON_NEUTRAL: // add more
                dialog.dismiss();
                showAddDialog();
                break;
            case DialogInterface.BUTTON_POSITIVE: // done
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps entry 0 exclusive of the others. With [All, Head, Arm] and All checked, checking Head
     * clears All. Unchecking Head again leaves nothing chosen, so All is checked back. Checking
     * All clears Head and Arm.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (mBodies != null && mSelections != null && which < mBodies.size()) {

            mBodies.get(which).setChoose(isChecked);

            // Entry 0 is cleared even when the click is an uncheck; the empty check below puts it
            // back if needed.
            if (which != 0) {
                mBodies.get(0).setChoose(false);
                mSelections[0] = false;
                ((AlertDialog) dialog).getListView().setItemChecked(0, false);
            }

            // The flag stays true only when no entry is chosen at all.
            boolean all = true;
            for (int i = 0; i < mBodies.size(); i++) {
                if (mBodies.get(i).isChoose()) {
                    all = false;
                    break;
                }
            }

            if (all) {
                mBodies.get(0).setChoose(true);
                mSelections[0] = true;
                ((AlertDialog) dialog).getListView().setItemChecked(0, true);
            }

            if (which == 0) {
                for (int i = 1; i < mBodies.size(); i++) {
                    mBodies.get(i).setChoose(false);
                    mSelections[i] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                }
            }
            // Refreshes the closed-spinner label after each click, not only when the dialog
            // closes.
            simple_adapter.clear();
            simple_adapter.add(buildSelectedItemString());
        }
    }

    private void showAddDialog() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        final View view = factory.inflate(R.layout.body_part_add, null);

        AlertDialog add = new AlertDialog.Builder(getContext())
                .setTitle(R.string.image_annotation_title)
                .setView(view)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = (EditText) view.findViewById(R.id.new_part);
                        // Current choices are saved first because setItems below resets every
                        // entry to unchecked.
                        List<String> selecteds = getSelectedStrings();
                        // Blank or whitespace-only input adds nothing, but the saved choices are
                        // still restored and the chooser reopened.
                        if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                            mBodies.add(new Body(editText.getText().toString(), false));
                            setItems(buildBodyNames());
                        }
                        // Restores by name, so the new entry, added unchecked, stays unchecked.
                        setSelection(selecteds);
                        ActivityUtil.hideKeyboard(getContext(), editText);
                        // Reopens the chooser, which now contains the new name.
                        performClick();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = (EditText) view.findViewById(R.id.new_part);
                        ActivityUtil.hideKeyboard(getContext(), editText);
                        // Cancel also returns to the chooser, with the list unchanged.
                        performClick();
                    }
                })
                .create();

        add.show();
    }

    public boolean isShrink() {
        return mBodies.size() <= MAX_SHRINK_SIZE;
    }

    /**
     * Replaces the list with unchecked entries. The label shows the first name, not a selection
     * summary, and becomes empty when names is empty.
     */
    public void setItems(String[] names) {
        mBodies.clear();

        for (String name : names) {
            Body body = new Body(name, false);
            mBodies.add(body);
        }

        simple_adapter.clear();
        if (buildBodyNames().length > 0)
            simple_adapter.add(buildBodyNames()[0]);
    }

    public void setItems(List<String> names) {
        mBodies.clear();

        for (String name : names) {
            Body body = new Body(name, false);
            mBodies.add(body);
        }

        simple_adapter.clear();
        if (buildBodyNames().length > 0)
            simple_adapter.add(buildBodyNames()[0]);
    }

    /**
     * Stores names only; nothing is shown until onCheckedChanged switches to this list.
     */
    public void setOriginalItems(List<String> names) {
        mOriginals.clear();
        for (String name : names) {
            Body body = new Body(name, false);
            mOriginals.add(body);
        }
    }

    /**
     * Clears all checks, then checks each trimmed name. A name not already in the list is appended
     * as a new checked entry; a match uses Body.equals, which compares names.
     */
    public void setSelection(String[] selection) {
        for (Body body : mBodies) {
            body.setChoose(false);
        }

        for (String sel : selection) {
            // Trimming here means " Arm" matches an existing "Arm" rather than adding a second
            // entry.
            Body body = new Body(sel.trim(), true);
            if (!mBodies.contains(body)) {
                mBodies.add(body);
            }

            for (Body body1 : mBodies) {
                if (body1.getName().equals(sel.trim())) {
                    body1.setChoose(true);
                }
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    public void setSelection(List<String> selection) {
        for (Body body : mBodies) {
            body.setChoose(false);
        }

        for (String sel : selection) {
            // Unlike the array version, the untrimmed name is used for the contains test and any
            // appended entry, while matching below trims both sides.
            Body body = new Body(sel, true);
            if (!mBodies.contains(body)) {
                mBodies.add(body);
            }

            for (Body body1 : mBodies) {
                if (body1.getName().trim().equals(sel.trim())) {
                    body1.setChoose(true);
                }
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    /**
     * Adds one check without clearing the others; an out-of-range index changes nothing but still
     * refreshes the label.
     */
    @Override
    public void setSelection(int index) {
        if (index >= 0 && index < mBodies.size()) {
            mBodies.get(index).setChoose(true);
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    /**
     * Indices outside 0 to size-1 are skipped silently.
     */
    public void setSelection(int[] selectedIndicies) {
        for (int i = 0; i < mBodies.size(); i++) {
            mBodies.get(i).setChoose(false);
        }

        for (int index : selectedIndicies) {
            if (index >= 0 && index < mBodies.size()) {
                mBodies.get(index).setChoose(true);
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<>();

        for (Body body : mBodies) {
            if (body.isChoose()) {
                selection.add(body.getName());
            }
        }

        return selection;
    }

    public List<Integer> getSelectedIndicies() {
        List<Integer> selection = new LinkedList<>();

        for (int i = 0; i < mBodies.size(); i++) {
            if (mBodies.get(i).isChoose()) {
                selection.add(i);
            }
        }

        return selection;
    }

    /**
     * Joins chosen names in list order, so Head and Arm give "Head, Arm"; with nothing chosen the
     * result is an empty string.
     */
    public String buildSelectedItemString() {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;

        for (Body body : mBodies) {
            if (body.isChoose()) {
                if (foundOne) {
                    sb.append(", ");
                }
                foundOne = true;

                sb.append(body.getName());
            }
        }

        return sb.toString();
    }

    private String[] buildBodyNames() {
        String[] items = new String[mBodies.size()];
        for (int i = 0; i < mBodies.size(); i++) {
            items[i] = mBodies.get(i).getName();
        }

        return items;
    }

    /**
     * Also replaces mSelections, so the dialog and the click handler share this array.
     */
    private boolean[] buildBodyChoose() {
        mSelections = new boolean[mBodies.size()];
        for (int i = 0; i < mBodies.size(); i++) {
            mSelections[i] = mBodies.get(i).isChoose();
        }

        return mSelections;
    }

    /**
     * Checked shows the original list, unchecked shows the short list from resources. Either way
     * entry 0 becomes the only choice. Any open chooser is closed and a new one opened.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        List<String> items;
        if (isChecked) {
            items = new ArrayList<>();
            for (Body body : mOriginals) {
                items.add(body.getName());
            }
        } else {
            items = ActivityUtil.getBodyParts(buttonView.getContext(), R.array.shrinked_body_parts);
        }
        setItems(items);
        mBodies.get(0).setChoose(true);
        // The array still has the size of the previous list at this point; only the next
        // performClick rebuilds it.
        mSelections[0] = true;

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        performClick();
    }

    /**
     * Equality compares names only, so contains-based lookups treat two entries with the same name
     * as one.
     */
    class Body {

        String name;
        boolean choose;

        public Body(String name, boolean choose) {
            this.name = name;
            this.choose = choose;
        }

        public String getName() {
            return name;
        }

        public boolean isChoose() {
            return choose;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setChoose(boolean choose) {
            this.choose = choose;
        }

        @Override
        public boolean equals(Object o) {
            // A Body whose name is null throws here when it is compared.
            if (o != null && o instanceof Body && ((Body) o).getName().equals(name)) {
                return true;
            }
            return super.equals(o);
        }
    }
}
