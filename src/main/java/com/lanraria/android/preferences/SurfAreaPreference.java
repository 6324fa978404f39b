/*
 * Shows an editable list of URL filters, each with an allow/block action and a script permission,
 * and keeps the list in the preference's String value as a JSON array. onSetInitialValue parses
 * the persisted or default JSON into ScriptUrlFilter objects held by a FilterAdapter and writes
 * the accepted text back. onCreateView wraps the stock preference row with an add icon and a list
 * bound to that adapter. createFilterDialog builds the add/edit dialog, also used by
 * SkinAreaPreference's scheme lookup through indexOfScheme, and persistFilters writes the list
 * back under the preference key.
 */
package com.lanraria.android.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lanraria.android.ArrayIds;
import com.lanraria.android.DrawableIds;
import com.lanraria.android.LayoutIds;
import com.lanraria.android.ResourceIds;
import com.lanraria.android.ViewIds;
import com.lanraria.android.browser.ScriptUrlFilter;
import com.lanraria.android.browser.UrlFilter;
import com.lanraria.android.ui.LinearListView;
import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SurfAreaPreference extends Preference {
    /**
     * Handed to the adapter at construction; restoreFilters fills entries through the adapter
     * while toJson reads this list directly, so both rely on the adapter holding this same list
     * object.
     */
    private List<UrlFilter> filters;
    /**
     * Last JSON text accepted by restoreFilters, or "[]" after a parse failure; onSetInitialValue
     * writes it back.
     */
    private String filtersJson = "";
    View addButtonView;
    FilterAdapter adapter;
    AlertDialog filterDialog;

    public SurfAreaPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        filters = new ArrayList<UrlFilter>();
        adapter = new FilterAdapter(getContext(), filters);
        // Unlike the skin preference, the add dialog is built once in the constructor, so
        // filterDialog is already set when onPrepareForRemoval runs.
        filterDialog = createFilterDialog(getContext(), null, new SurfFilterCallbackImpl(this));
    }

    /**
     * Returns the position of scheme in the scheme values resource, or -1 if it is absent or null;
     * for values {x, y} and scheme y, the result is 1. Callers use this position on a spinner
     * built from the scheme names array, so both arrays must share order.
     */
    public static int indexOfScheme(Context context, String scheme) {
        int idx = 0;
        String[] schemeValues = context.getResources().getStringArray(ArrayIds.url_filter_scheme_values);
        for (String value: schemeValues) {
            if (value.equals(scheme)) {
                return idx;
            }
            ++idx;
        }
        return -1;
    }

    public static AlertDialog createFilterDialog(final Context context, final UrlFilter filter, final SurfFilterCallback callback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(LayoutIds.url_filter_edit, null);

        final EditText authorityEdt = (EditText) view.findViewById(ViewIds.url_filter_authority_edt);
        final EditText pathEdt = (EditText) view.findViewById(ViewIds.url_filter_path_edt);

        final Spinner schemeSpinner = (Spinner) view.findViewById(ViewIds.url_filter_scheme_spinner);
        final Spinner actionSpinner = (Spinner) view.findViewById(ViewIds.url_filter_action_spinner);
        // Despite its name, this is the script-permission CheckBox. The edit layout is shared with
        // the skin dialog, which never shows it, so it is made visible here.
        final CheckBox scriptSpinner = (CheckBox) view.findViewById(ViewIds.url_filter_script_permission);
        scriptSpinner.setVisibility(View.VISIBLE);

        if (filter != null) {
            // The cast matches the ScriptUrlFilter objects that restoreFilters creates.
            scriptSpinner.setChecked(((ScriptUrlFilter)filter).isScriptAllowed());
            pathEdt.setText(filter.getPath());
            authorityEdt.setText(filter.getAuthority());
        }

        ArrayAdapter<CharSequence> spinnerActionsAdapter = ArrayAdapter.createFromResource(context,
                ArrayIds.url_filter_action_names, android.R.layout.simple_spinner_item);
        spinnerActionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(spinnerActionsAdapter);
        if (filter != null) {
            // The action position is binary: 1 when the filter is allowed and 0 otherwise, so the
            // action names array must list those two choices in that order.
            actionSpinner.setSelection(((ScriptUrlFilter)filter).isAllowed() ? 1 : 0);
        }

        ArrayAdapter<CharSequence> spinnerSchemeAdapter = ArrayAdapter.createFromResource(context,
                ArrayIds.url_filter_scheme_names, android.R.layout.simple_spinner_item);
        spinnerSchemeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schemeSpinner.setAdapter(spinnerSchemeAdapter);
        if (filter != null) {
            int idx = indexOfScheme(context, filter.getScheme());
            schemeSpinner.setSelection(idx);
        }

        // Both values arrays are passed on with the controls, so positions chosen on OK are read
        // through the same order as the displayed names.
        String[] actionValues = context.getResources().getStringArray(ArrayIds.url_filter_action_values);
        String[] schemeValues = context.getResources().getStringArray(ArrayIds.url_filter_scheme_values);

        // The selection listener receives the action values and the script checkbox.
        actionSpinner.setOnItemSelectedListener(new ActionSelectionListener
                (actionValues, scriptSpinner));

        if (filter == null) {
            builder.setTitle(context.getString(ResourceIds.url_filter_new_prompt));
        }
        else {
            builder.setTitle(context.getString(ResourceIds.url_filter_edit_prompt));
        }
        builder.setView(view);
        // The OK listener receives every control plus the callback and reads them when pressed.
        builder.setPositiveButton(android.R.string.ok,
                new SurfFilterSaveListener(schemeValues, schemeSpinner, authorityEdt, pathEdt, actionValues, actionSpinner, scriptSpinner, callback));
        builder.setNegativeButton(android.R.string.cancel, new SurfCancelClickListener());

        return  builder.create();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = layoutInflater.inflate(LayoutIds.url_filter_settings, null);
        ViewGroup context = (ViewGroup) layout.findViewById(ViewIds.preference_child_frame);
        View view = super.onCreateView(context);
        context.addView(view);

        ViewGroup widget = (ViewGroup) view.findViewById(android.R.id.widget_frame);

        // inflate with a root attaches to that root and returns it, so addButtonView is the widget
        // frame and findViewById searches inside it.
        addButtonView = layoutInflater.inflate(LayoutIds.image_preference_widget, widget);
        // super.onCreateView can leave widget_frame gone when no widget layout is declared, so it
        // is made visible for the add icon.
        widget.setVisibility(View.VISIBLE);
        ImageView add = (ImageView) addButtonView.findViewById(ViewIds.image);
        add.setImageResource(DrawableIds.config_add_ico);
        add.setOnClickListener(new AddSurfFilterClickListener(this));

        LinearListView settingsLst = (LinearListView) layout.findViewById(ViewIds.url_filter_settings_lst);
        // The list shows the same adapter that restoreFilters fills.
        settingsLst.setAdapter(adapter);

        return layout;
    }

    @Override
    public boolean isSelectable() {
        // The row itself takes no clicks; interaction goes through the add icon and the list
        // entries.
        return false;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray preferenceElements, int preferenceIndex) {
        // The XML default is read as raw JSON text for restoreFilters.
        return preferenceElements.getString(preferenceIndex);
    }

    @Override
    protected void onPrepareForRemoval() {
        if (filterDialog != null) {
            filterDialog.dismiss();
        }
        super.onPrepareForRemoval();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring with nothing stored, the "" fallback fails to parse, so restoreFilters
        // leaves an empty list and "[]".
        String value = restorePersistedValue ? getPersistedString("") : (String) defaultValue;
        restoreFilters(value);
        if (shouldPersist()) {
            // Writes the normalized JSON back, so a malformed stored value is replaced by "[]".
            persistString(filtersJson);
        }

        // Attached after restoreFilters, so that restore's own clear and add calls happen before
        // the observer exists.
        adapter.registerDataSetObserver(new SurfFilterListObserver(this));
    }

    /**
     * Refreshes the persisted filter settings.
     */
    final void persistFilters() {
        // On JSONException it logs and returns, leaving the stored value unchanged.
        if (shouldPersist()) {
            String json;
            try {
                json = toJson().toString();
            } catch (JSONException e) {
                Log.e(LogTags.GENERAL, 0, e.getMessage(), e);
                return;
            }
            saveValue(json);
        }
    }

    private JSONArray toJson() throws JSONException {
        JSONArray json = new JSONArray();
        // Array order follows list order, so a later restore keeps the same order.
        for (UrlFilter f : filters) {
            json.put(f.toJson());
        }
        return json;
    }

    /**
     * Constructs the filter list from a String containing
     * a JSONArray with the persisted filter properties.
     */
    private void restoreFilters(String persistedValues) {
        try {
            // All or nothing: a bad element anywhere makes the catch clear the entries already
            // added and record "[]".
            JSONArray array = new JSONArray(persistedValues);
            adapter.clear();
            for (int i = 0; i < array.length(); i++) {
                ScriptUrlFilter f;
                f = new ScriptUrlFilter(getContext(), array.getJSONObject(i));
                adapter.add(f);
            }
        } catch (JSONException e) {
            Log.e(LogTags.GENERAL, 0, e.getMessage(), e);
            adapter.clear();
            filtersJson = "[]";
            return;
        }
        // Set only after every element has parsed.
        filtersJson = persistedValues;
    }

    private void saveValue(String value) {
        SharedPreferences.Editor prefEditor = getEditor();
        prefEditor.putString(getKey(), value);
        // commit writes synchronously before returning.
        prefEditor.commit();
    }
}
