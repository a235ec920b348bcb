/*
 * Builds one page of a procedure from a JSON question object, choosing a ProcedureElement subclass
 * from its "type" and "subtype" strings. Options that carry "questions" get their own child pages,
 * built recursively. Those children are stored in branchings under the option id, each with this
 * page as parent. injectAnswer, getPatientInfo, getFields and destroy act on this page's element
 * and then recurse into every non-null child page, so one call on a top-level page covers its
 * whole subtree. The exception is injectAnswer, which skips the whole subtree of a page whose
 * element has removeInProfile set. getView builds the element's view once and reuses it until
 * setCachedView replaces it.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ralbelor.db.model.Patient;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Options;
import com.ralbelor.model.Procedure;
import com.ralbelor.model.SubQuestions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcedurePage {

	public static final String TAG = "ProcedurePage";

	public ProcedureElement element;

	/**
	 * Maps an option id to the pages built from the sub-questions matching that id; stays null
	 * when the JSON has no "options" array, and an entry can be an empty array when nothing
	 * matched.
	 */
	public HashMap<Integer, ProcedurePage[]> branchings;

	public ProcedurePage parent;

	/**
	 * Left at 0 for pages built directly, set to 1 by the constructor on pages built as branch
	 * children.
	 */
	public int priority = 0;
	
	public Procedure parentProcedure;

	private View cachedView;

	public ProcedurePage(Context ctx, Procedure parent, ProcedurePage parentPage,
			JSONObject data) throws ProcedureParseException {
		// JSONException from this page's own parsing is wrapped in ProcedureParseException, while
		// a ProcedureParseException thrown by a nested child constructor passes through unchanged.
		try {
			this.parent = parentPage;

			JSONArray options = data.optJSONArray("options");

			if(options != null) {
				List<SubQuestions> subQuestions = (new Options(options)).getSubQuestions();
				branchings = new HashMap<Integer, ProcedurePage[]>(subQuestions.size());

				// Only options with a "questions" array get an entry: an option with id 3 and two
				// matching sub-questions yields a two-page array under key 3, and a later option
				// with the same id replaces the earlier entry.
				for (int i = 0; i < options.length(); ++i) {
					JSONObject o = options.getJSONObject(i);
					if (o.optJSONArray("questions") != null) {
						List<ProcedurePage> pages = new ArrayList<ProcedurePage>();
						for (int j = 0; j < subQuestions.size(); ++j) {
							if (subQuestions.get(j).getId() == o.getInt("id")) {
								// Children are built before this page's element is assigned, so
								// this.element is still null while they construct.
								ProcedurePage p = new ProcedurePage(ctx, parent, this,
										subQuestions.get(j).getData());
								p.priority = 1;
								pages.add(p);
							}
						}
						ProcedurePage[] arr = pages.toArray(new ProcedurePage[pages.size()]);
						branchings.put(o.getInt("id"), arr);
					}
				}
			}
			// A missing "type" throws and fails the whole page, whereas a missing subtype becomes
			// the empty string so the comparisons below never see null.
			String type = data.getString("type");
			String subtype = data.optString("subtype", "");

			// A custom handler takes precedence over the built-in mapping, and returning here
			// keeps the branchings already built.
			if (parent.getProcedureManager() != null) {
				// check if need to handle question by the custom handlers
				// first
				element = parent.getProcedureManager().createCustomQuestionElement(type, subtype, ctx, parent, this, data);
				if (element != null) return;
			}

			// Order matters: the specific input subtypes are tested before the generic
			// "entry"/"input" branch, so input with an unlisted subtype falls through to
			// TextEntryElement, and date_entry picks between the two date elements.
			if (type.equals("date")
					|| (type.equals("input") && subtype.equals("date"))) {
				if (data.optBoolean("date_entry", false)) {
					element = new NewDateElement(ctx, parent, data);
				} else {
					element = new DateTimeElement(ctx, parent, data, subtype);
				}
			} else if (type.equals("input") && subtype.equals("time")) {
				element = new TimeElement(ctx, parent, data);
			} else if (type.equals("input") && subtype.equals("datetime")) {
				element = new DateTimeElement(ctx, parent, data, subtype);
			} else if (type.equals("input") && subtype.equals("numeric")) {
				element = new NumericElement(ctx, parent, data);
			} else if (type.equals("input") && subtype.equals("timezone")) {
				element = new TimeZoneElement(ctx, parent, data);
			} else if (type.equals("entry") || type.equals("input")) {
				element = new TextEntryElement(ctx, parent, data);
			} else if (type.equals("instruction") || type.equals("~instruction")) {
				element = new TextElement(ctx, parent, data);
			} else if (type.equals("radio") || type.equals("multiple")
					|| type.equals("select") || type.equals("boolean")) {
				element = new SingleSelectElement(ctx, parent, data, this);
			} else if (type.equals("picture") || type.equals("image")) {
				element = new PictureElement(ctx, parent, data);
			} else if (type.equals("multi_select")) {
				element = new MultiSelectElement(ctx, parent, data, this);
			} else if (type.equals("link_instruction")
					&& "image".equals(data.optString("link_type"))) {
				element = new ImageInstructionElement(ctx, parent, data);
			} else if (type.equals("link") || type.equals("link_instruction")) {
				element = new LinkElement(ctx, parent, data);
			} else if (type.equals("video")) {
				element = new VideoElement(ctx, parent, data);
			} else if (type.equals("doc")) {
             // The presence of "app_schema" wins over the subtype; the audio check ignores case,
             // and any other doc becomes an attached file.
             if (data.has("app_schema")) {
                element = new AppDocElement(ctx, parent, data);
					} else if ("audio".equalsIgnoreCase(subtype)) {
						element = new AudioElement(ctx, parent, data);
					} else {
               element = new AttachedFileElement(ctx, parent, data);
					}
			} else if (type.equals("formula")) {
				element = new FormulaElement(ctx, parent, data);
			} else if (type.equals("~label")) {
				element = new LabelElement(ctx, parent, data);
			} else if (type.equals("countdown")) {
				element = new CountDownElement(ctx, parent, data);
			} else if (type.equals("signature")) {
				element = new SignatureElement(ctx, parent, data);
			} else if (type.equals("series")) {
				element = new SeriesElement(ctx, parent, this, data);
			} else if (type.equals("series1")) {
				element = new DropdownElement(ctx, parent, data);
			} else if (type.equals("page")) {
				element = new PageElement(ctx, parent, data);
			} else if (type.equals("table_header")) {
				element = new BNDTableHeaderElement(ctx, parent, data);
			} else if (type.equals("rating")) {
				element = new RatingElement(ctx, parent, data);
			} else if (type.equals("series_v2")) {
				element = new SeriesV2Element(ctx,parent, this, data);
			} else if (type.equals("state_list")) {
				element = new StateListElement(ctx, parent, data);
			} else if (type.equals("user_picker")) {
				element = new UserPickerElement(ctx, parent, data);
			} else if (type.equals("series_v2_part")) {
				element = new SeriesV2PartElement(ctx, parent, data);
			} else if (type.equals("iframe")) {
				element = new IFrameElement(ctx, parent, data);
			} else if (type.equals("event_color")) {
				element = new EventColorElement(ctx, parent, data);
			} else {
				// Unrecognised types still get an element, so a successfully constructed page
				// never has a null element.
				element = new UnsupportElement(ctx,parent,data);
			}
		} catch (JSONException e) {
			throw new ProcedureParseException("Got invalid JSON: "
					+ e.toString());
		}
	}

	/**
	 * getView
	 * 
	 * This method returns the view for the current screen element.
	 * 
	 * @return The created view
	 */
	public View getView() {
		if (cachedView == null) {
			cachedView = element.getView();
		}
		return cachedView;
	}
	
	/**
	 * Setting null makes the next getView ask the element for a fresh view.
	 */
	public void setCachedView(View v) {
		cachedView = v;
	}

	/**
	 * getSubPages
	 * 
	 * This method returns a List of the current collection of "subpages"
	 * (conditional requirements which are dependant on the primary page).
	 * 
	 * @return List A list of the subpages
	 */
	public List<ProcedurePage> getSubPages() {
		// Flattens descendants depth-first, each child followed by its own sub-pages, excluding
		// this page; key order follows HashMap iteration, not the JSON order.
		List<ProcedurePage> pages = new LinkedList<ProcedurePage>();
		if (branchings != null) {
			for (Integer key : branchings.keySet()) {
				ProcedurePage[] arr = branchings.get(key);
				for (int i = 0; i < arr.length; ++i) {
					ProcedurePage page = arr[i];
					if(page==null)continue;
					pages.add(page);
					pages.addAll(page.getSubPages());
				}
			}
		}
		return pages;
	}

	/**
	 * injectAnswer
	 * 
	 * This method injects the JSON data and file attachments into the correct
	 * locations.
	 * 
	 * @param arr
	 *            JSON data
	 * @param attachments
	 *            List of file attachments
	 */
	public void injectAnswer(JSONArray arr,
			List<ProcedureElement.BundledResource> attachments) throws JSONException {
		// A removed element suppresses both its own output and every child page's output.
		if (element.removeInProfile) {
			return;
		}
		// Null contents add nothing to arr, but the element's attachments are still collected;
		// children append to the same arr and list.
		JSONObject elementData = element.contentsToJSON();
		if (elementData != null) {
			arr.put(elementData);
		}
		element.putBundledResources(attachments);
		if (branchings != null) {
			for (ProcedurePage[] arr2 : branchings.values()) {
				if(arr2==null)continue;
				for (ProcedurePage page : arr2) {
					if(page==null)continue;
					page.injectAnswer(arr, attachments);
				}
			}
		}
	}
	
	
	/**
	 * Releases this page's element before those of its children.
	 */
	public void destroy() {
		element.onDestroy();
		if (branchings != null) {
			for (Integer key : branchings.keySet()) {
				ProcedurePage[] arr = branchings.get(key);
				if(arr!=null)
					for (ProcedurePage page : arr) {
						if(page==null)continue;
						page.destroy();
					}
			}
		}
	}

	public void getPatientInfo(Patient pm) {
		// A field literally named "null", compared ignoring case, is treated the same as no field.
		if (!TextUtils.isEmpty(element.field)
				&& !"null".equalsIgnoreCase(element.field)) {
			Answer answer = element.getAnswer();
			if (answer != null) {
				pm.setValueForField(element.field, answer.getAnswer());
			}
		}
		if (branchings != null) {
			for (ProcedurePage[] arr2 : branchings.values()) {
				if(arr2==null)continue;
				for (ProcedurePage page : arr2) {
					if(page==null)continue;
					page.getPatientInfo(pm);
				}
			}
		}
	}
	
	public void getFields(Map<String, String> extra) {
		if (!TextUtils.isEmpty(element.field)
				&& !"null".equalsIgnoreCase(element.field)) {
			// Multi-answer elements are stored as the answers' string forms joined with ";", for
			// example two answers become "first;second".
			if(element.isMultiple()) {
				Answer[] answers = element.getAnswers();
				extra.put(element.field , TextUtils.join(";", answers));
			} else {
				Answer answer = element.getAnswer();
				if (answer != null) {
					// Map.put means a later page with the same field overwrites an earlier one.
					extra.put(element.field , answer.getAnswer());
				}
			}
		}
		if (branchings != null) {
			for (ProcedurePage[] arr2 : branchings.values()) {
				if(arr2==null)continue;
				for (ProcedurePage page : arr2) {
					if(page==null)continue;
					page.getFields(extra);
				}
			}
		}
	}

}
