/*
 * Represents a procedure: a header with title, author and group id, plus an ordered array of
 * top-level pages. A map indexes every page by its element id, including pages reached through
 * branchings. The procedure is built either from existing pages or by parsing a JSON array, in
 * which case unsupported elements are dropped. Page lookups, position queries and JSON import and
 * export all go through the id map, and destroy passes on to the top-level pages.
 */
package com.ralbelor.model;

import android.content.Context;

import com.ralbelor.procedure.ProcedureManager;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.procedure.ProcedureParseException;
import com.ralbelor.procedure.UnsupportElement;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Procedure {
    public static final String TAG = "Procedure";
    public ProcedurePage[] pages;
    public String title;
    public String author;
    public int groupId;
    private int procedureId;
    /**
     * Filled by cachePageId. Branch pages are keyed here too, so it can hold more entries than
     * pages, and a repeated element id keeps the page cached last.
     */
    private HashMap<Integer, ProcedurePage> pagesById;
    private ProcedureManager procedureManager;

    public Procedure(ProcedureManager procedureManager, int id, String title, String author, int groupId, ProcedurePage[] pages) throws ProcedureParseException {
        this.procedureId = id;
        this.title = title;
        this.author = author;
        this.groupId = groupId;
        this.procedureManager = procedureManager;
        this.pages = pages;
        this.pagesById = new HashMap<Integer, ProcedurePage>(pages.length);
        for (ProcedurePage p : pages) {
            cachePageId(p);
            // Only this constructor sets parentProcedure; the JSON constructor passes this into
            // each ProcedurePage instead.
            p.parentProcedure = this;
        }
    }

    public Procedure(Context ctx, ProcedureManager procedureManager, int id, String title, String author, int groupId, JSONArray pages) throws ProcedureParseException {

        try {
            this.procedureId = id;
            this.title = title;
            this.author = author;
            this.groupId = groupId;
            this.procedureManager = procedureManager;

            ArrayList<ProcedurePage> aux = new ArrayList<>(pages.length());

            // Pages are collected into a list first, because skipped unsupported elements make the
            // final array size unknown in advance.
            addPages(ctx, aux, pages);
            this.pages = aux.toArray(new ProcedurePage[aux.size()]);
            this.pagesById = new HashMap<Integer, ProcedurePage>(this.pages.length);

            for (ProcedurePage p : this.pages) {
                cachePageId(p);
            }
        } catch (JSONException jexn) {
            throw new ProcedureParseException(jexn);
        }
    }

    private void addPages(Context ctx, ArrayList<ProcedurePage> dest, JSONArray arr) throws JSONException, ProcedureParseException {

        for (int i = 0, c = arr.length(); i < c; i++) {
            ProcedurePage pp = new ProcedurePage(ctx, this, null, arr.getJSONObject(i));

            // Elements parsed as UnsupportElement are left out of the page array, and therefore
            // also out of the id map.
            if (!(pp.element instanceof UnsupportElement)) {
                dest.add(pp);
            }
        }
    }

    /**
     * Recurses through every branching destination so that nested branch pages are indexed as
     * well; null destinations are skipped.
     */
    private void cachePageId(ProcedurePage pp) {
        this.pagesById.put(pp.element.id, pp);

        if (pp.branchings != null) {
            for (ProcedurePage[] branchingDest : pp.branchings.values()) {
                for (ProcedurePage bpp : branchingDest) {
                    if (bpp == null) continue;
                    cachePageId(bpp);
                }
            }
        }
    }

    public int getId() {
        return this.procedureId;
    }

    public ProcedurePage getPage(int id) {
        return this.pagesById.get(id);
    }

    /**
     * Follows parent links from the page with this id up to its top-level ancestor and returns
     * that ancestor's index in pages, compared by identity. For example, a branch page under the
     * third top page gives 2. An unknown id, or an ancestor missing from pages, gives -1.
     */
    public int topIndexOf(int id) {
        ProcedurePage top = this.pagesById.get(id);
        while (top != null && top.parent != null) {
            top = top.parent;
        }

        if (top != null) {
            for (int i = 0; i < this.pages.length; i++) {
                if (this.pages[i] == top) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Requires at least one page; an empty procedure throws ArrayIndexOutOfBoundsException.
     */
    public int getFirstId() {
        return this.pages[0].element.id;
    }

    public int getPageCount() {
        return this.pages.length;
    }

    // Serialize a procedure to a JSON object containing its header fields and,
    // optionally, the contents of its questions.
    public JSONObject contentsToJSON(boolean structure) {
        try {
            JSONObject root = new JSONObject();

            root.put("title", this.title);
            root.put("author", this.author);
            root.put("group_id", this.groupId);

            if (structure) {
                JSONArray questions = new JSONArray();

                // Questions come from the id map, so branch pages are included and the output
                // follows HashMap order rather than page order. Elements that return null are left
                // out.
                for (ProcedurePage p : this.pagesById.values()) {
                    JSONObject q = p.element.contentsToJSON();
                    if (q != null) {
                        questions.put(q);
                    }
                }
                root.put("questions", questions);
            }
            return root;
        } catch (JSONException jexn) {
            // The JSONException is rethrown unchecked, so this method declares no checked
            // exception.
            throw new RuntimeException(jexn);
        }
    }

    // Apply procedure custom attributes from a JSON object.
    public void contentsFromJSON(JSONObject root, int procedureId) throws ProcedureParseException {
        try {
            // Missing header keys reset the fields to an empty string or 0, because optString and
            // optInt supply those defaults.
            this.title = root.optString("title");
            this.author = root.optString("author");
            this.groupId = root.optInt("group_id");

            JSONArray questions = root.optJSONArray("questions");

            for (int i = 0; questions != null && i < questions.length(); ++i) {
                JSONObject q = questions.getJSONObject(i);
                // Questions whose id matches no cached page are ignored. An entry without an
                // integer id throws, and that error becomes a ProcedureParseException.
                ProcedurePage p = getPage(q.getInt("id"));
                if (p != null) {
                    p.element.contentsFromJSON(q, procedureId);
                }
            }
        } catch (JSONException jexn) {
            throw new ProcedureParseException(jexn);
        }
    }

    /**
     * Works like the object form but takes only the questions array and leaves title, author and
     * group id untouched; a null array does nothing.
     */
    public void contentsFromJSON(JSONArray questions, int procedureId) throws ProcedureParseException {
        try {

            for (int i = 0; questions != null && i < questions.length(); ++i) {
                JSONObject q = questions.getJSONObject(i);
                ProcedurePage p = getPage(q.getInt("id"));
                if (p != null) {
                    p.element.contentsFromJSON(q, procedureId);
                }
            }
        } catch (JSONException jexn) {
            jexn.printStackTrace();
            throw new ProcedureParseException(jexn);
        }
    }

    /**
     * Calls destroy on each top-level page; pages reachable only through branchings are not called
     * directly here.
     */
    public void destroy() {
        if (this.pages != null) {
            for (ProcedurePage p : this.pages) {
                p.destroy();
            }
        }
    }

    public ProcedureManager getProcedureManager() {
        return procedureManager;
    }
}
