/*
 * Shows an editable list of URL filters, each paired with a skin action, inside the preference
 * screen, and keeps that list in the preference's String value as a JSON array. onSetInitialValue
 * parses the persisted or default JSON into ActionUrlFilter objects held by a FilterAdapter,
 * writes the accepted JSON back, and only then registers an observer on the adapter. onCreateView
 * wraps the stock preference row in a layout that adds an add icon and a list bound to that same
 * adapter. createFilterDialog builds the add/edit dialog, whose OK handler reports through a
 * SkinFilterCallback, and persistFilters serializes the list back under the preference key.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lanraria.android.ArrayIds;
import com.lanraria.android.DrawableIds;
import com.lanraria.android.FilterOptions;
import com.lanraria.android.LayoutIds;
import com.lanraria.android.ResourceIds;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.ViewIds;
import com.lanraria.android.browser.ActionUrlFilter;
import com.lanraria.android.browser.UrlFilter;
import com.lanraria.android.ui.LinearListView;
import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Preference for 'Skin' settings.
 * Manages a backing data url_filter_settings that is kept in a String preference as JSON.
 */
public class SkinAreaPreference extends Preference {
    /**
     * Handed to the adapter at construction; restoreFilters fills entries through the adapter
     * while toJson reads this list directly, so both rely on the adapter holding this same list
     * object.
     */
    private List<UrlFilter> filters;
    /**
     * Last JSON text accepted by restoreFilters, or "[]" after a parse failure; onSetInitialValue
     * writes it back so the stored value is one that parses.
     */
    private String filtersJson = "";
    View addButtonView;
    FilterAdapter adapter;
    /**
     * Add dialog, built in onCreateView rather than in the constructor, so it stays null until a
     * view exists; onPrepareForRemoval dismisses it.
     */
    AlertDialog filterDialog;

    public SkinAreaPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        filters = new ArrayList<UrlFilter>();
        // Built here so the adapter exists for whichever of onSetInitialValue or onCreateView runs
        // first.
        adapter = new FilterAdapter(getContext(), filters);
    }

    /**
     * Creates the dialog box that manages edition of a SkinFilter.
     */
    public static AlertDialog createFilterDialog(final Context context, final UrlFilter filter, final SkinFilterCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(LayoutIds.url_filter_edit, null);

        final EditText authorityEdt = (EditText) view.findViewById(ViewIds.url_filter_authority_edt);
        final EditText pathEdt = (EditText) view.findViewById(ViewIds.url_filter_path_edt);

        final Spinner schemeSpinner = (Spinner) view.findViewById(ViewIds.url_filter_scheme_spinner);
        final Spinner actionSpinner = (Spinner) view.findViewById(ViewIds.url_filter_action_spinner);

        // A null filter means a new entry: the text fields stay empty, no spinner selection is
        // restored and the "new" title is used.
        if (filter != null) {
            pathEdt.setText(filter.getPath());
            authorityEdt.setText(filter.getAuthority());
        }

        // Requires the application context to be a LanraRiaApplication. Skin names fill the
        // spinner, while the parallel skin values array maps a spinner position to a stored
        // action.
        FilterOptions filterOptions = ((LanraRiaApplication)context.getApplicationContext()).getFilterOptions();
        String[] actionNames = filterOptions.getSkinNames();
        ArrayAdapter<String> spinnerActionsDataAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, actionNames);
        spinnerActionsDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(spinnerActionsDataAdapter);
        if (filter != null) {
            String[] actions = filterOptions.getSkinValues();
            // Casting to ActionUrlFilter matches what restoreFilters creates. The action is looked
            // up among the skin values; for values {a, b, c} and action b the spinner is set to
            // position 1.
            int actionIndex = indexOfValue(actions, ((ActionUrlFilter)filter).getAction());
            actionSpinner.setSelection(actionIndex);
        }

        ArrayAdapter<CharSequence> spinnerSchemeDataAdapter = ArrayAdapter.createFromResource(context,
                ArrayIds.url_filter_scheme_names, android.R.layout.simple_spinner_item);
        spinnerSchemeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schemeSpinner.setAdapter(spinnerSchemeDataAdapter);
        if (filter != null) {
            // Reuses SurfAreaPreference's lookup over the scheme values resource, whose order must
            // match the scheme names array shown in this spinner.
            int schemeIdx = SurfAreaPreference.indexOfScheme(context, filter.getScheme());
            schemeSpinner.setSelection(schemeIdx);
        }

        // The values arrays go to the save listener together with the spinners, so a position
        // picked on OK maps back through the same order as the displayed names.
        String[] actionValues = filterOptions.getSkinValues();
        String[] schemeValues = context.getResources().getStringArray(ArrayIds.url_filter_scheme_values);

        if (filter == null) {
            builder.setTitle(context.getString(ResourceIds.skin_filter_new_title));
        } else {
            builder.setTitle(context.getString(ResourceIds.skin_filter_edit_title));
        }
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok,
                new SkinFilterSaveListener(schemeValues, schemeSpinner, authorityEdt, pathEdt,
                        actionValues, actionSpinner, callback));
        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener());

        return builder.create();
    }

    /**
     * Linear search by equals. It returns the first matching index, or -1 when nothing matches,
     * when values is empty, or when value is null.
     */
    private static int indexOfValue(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            String expected = values[i];
            if (expected.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // A new add dialog with no filter is built each time the view is created, with a callback
        // that is given this preference.
        filterDialog = createFilterDialog(getContext(), null, new SkinFilterCallbackImpl(this));

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(LayoutIds.url_filter_settings, null);
        // Despite its name, this is the frame inside the custom layout. The stock preference row
        // is inflated into it and added there, so the title and summary live inside the filter
        // settings layout.
        ViewGroup context = (ViewGroup) layout.findViewById(ViewIds.preference_child_frame);
        View view = super.onCreateView(context);
        context.addView(view);


        // super.onCreateView can leave widget_frame gone when no widget layout is declared, so it
        // is made visible before the add icon is put into it.
        ViewGroup widget = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        widget.setVisibility(View.VISIBLE);

        // inflate with a root attaches to that root and returns it, so addButtonView is the widget
        // frame and findViewById searches inside it.
        addButtonView = layoutInflater.inflate(LayoutIds.image_preference_widget, widget);
        ImageView add = (ImageView) addButtonView.findViewById(ViewIds.image);
        add.setImageResource(DrawableIds.config_add_ico);
        add.setOnClickListener(new AddFilterClickListener(this));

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
        // The XML default is read as raw JSON text and later parsed by restoreFilters.
        return preferenceElements.getString(preferenceIndex);
    }


    @Override
    protected void onPrepareForRemoval() {
        // The null check covers removal before onCreateView has built the dialog.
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
        // Writes the normalized JSON back, so a malformed stored value is replaced by "[]".
        if (shouldPersist()) {
            persistString(filtersJson);
        }

        // Attached after restoreFilters, so that restore's own clear and add calls happen before
        // the observer exists.
        adapter.registerDataSetObserver(new SkinFilterListObserver(this));
    }

    /**
     * Refreshes the persisted filter settings.
     */
    final void persistFilters() {
        // On JSONException it logs and returns, leaving the previously stored value unchanged.
        if (shouldPersist()) {
            String json;
            try {
                json = toJson().toString();
            } catch (JSONException e) {
                Log.e(LogTags.GENERAL, 0, e.getMessage(), e);
                return;
            }
            // Writes through saveValue under getKey() rather than through persistString.
            saveValue(json);
        }
    }

    private JSONArray toJson() throws JSONException {
        JSONArray json = new JSONArray();
        // Array order follows list order, so restoreFilters rebuilds the entries in the same
        // order.
        for (UrlFilter f : filters) {
            json.put(f.toJson());
        }
        return json;
    }

    /**
     * Constructs the SkinFilter list from a String containing
     * a JSONArray with the persisted filter properties.
     */
    private void restoreFilters(String persistedValues) {
        try {
            // All or nothing: if the second of three elements is bad, the catch clears the first
            // one already added and records "[]".
            JSONArray array = new JSONArray(persistedValues);
            adapter.clear();
            for (int i = 0; i < array.length(); i++) {
                ActionUrlFilter f;
                f = new ActionUrlFilter(getContext(), array.getJSONObject(i));
                adapter.add(f);
            }
        } catch (JSONException e) {
            Log.e(LogTags.GENERAL, 0, e.getMessage(), e);
            adapter.clear();
            filtersJson = "[]";
            return;
        }
        // Set only after every element has parsed, so filtersJson is exactly the accepted text.
        filtersJson = persistedValues;
    }

    private void saveValue(String value) {
        SharedPreferences.Editor prefEditor = getEditor();
        prefEditor.putString(getKey(), value);
        // commit writes synchronously, so the new value is on disk before this returns.
        prefEditor.commit();
    }
}
