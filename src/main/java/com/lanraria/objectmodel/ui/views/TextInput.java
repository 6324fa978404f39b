/*
 * Creates and controls Android EditText widgets for an object model reached over RPC, addressing
 * each widget by the integer view id that create returns. create inflates the widget through the
 * inner view factory, records the id in the object model's views and attaches text, focus and
 * editor-action handlers. Those handlers forward events to the callbacks held in four listener
 * lists, keeping only entries whose context id equals the widget's view id. The remaining RPC
 * methods look up the widget by id and read or change its colour, size, focus, selection, hint,
 * text or input type.
 */
package com.lanraria.objectmodel.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.inject.Inject;
import com.lanraria.android.full.R;
import com.lanraria.apps.AppInstance;
import com.lanraria.core.ContextHolder;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.ObjectModelListener;

import java.util.ArrayList;
import java.util.List;

@RPCInterface("ui.views.textInput")
public class TextInput {

    ViewManager viewManager;
    TextInputViewFactory textInputViewFactory;
    ObjectModel creatorObjectModel;
    ObjectModelViews views;
    AppInstance app;
    Context context;
    UIThread uiThread;
    ContextHolder contextProvider;
    InputMethodManager inputMethodManager;

    /**
     * Builds its own view factory from the injected view manager and context holder, takes the
     * view list from the object model's getViews rather than from the views parameter, and fetches
     * the input method manager once for keyboard control in every widget.
     */
    @Inject
    public TextInput(ContextHolder contextProvider, AppInstance app, ObjectModelViews views,
                     ViewManager viewManager, ObjectModel objectModel, UIThread uiThread) {
        this.viewManager = viewManager;
        this.textInputViewFactory = new TextInputViewFactory(viewManager, contextProvider);
        this.creatorObjectModel = objectModel;
        this.views = objectModel.getViews();
        this.app = app;
        this.context = contextProvider.getContext();
        this.uiThread = uiThread;
        this.contextProvider = contextProvider;
        inputMethodManager = (InputMethodManager) contextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    /**
     * Each list holds (callback handle, context id) pairs; the register methods append without
     * checking, so the same pair can be stored twice and then fires twice per event.
     */
    List<ObjectModelListener> submitListeners = new ArrayList<ObjectModelListener>();
    List<ObjectModelListener> blurListeners = new ArrayList<ObjectModelListener>();
    List<ObjectModelListener> focusListeners = new ArrayList<ObjectModelListener>();
    List<ObjectModelListener> textChangedListeners = new ArrayList<ObjectModelListener>();

    /**
     * Returns the first entry matching both values; when none matches it throws
     * IllegalArgumentException, so each unregister method also throws for a pair never registered
     * or already removed.
     */
    private ObjectModelListener findObjectModelListener(List<ObjectModelListener> listeners,
                                                        int callbackHandle, int contextId) {
        for(ObjectModelListener listener : listeners) {
            if(listener.getCallbackHandle() == callbackHandle && listener.getContextID() == contextId)
                return listener;
        }
        throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
    }

    /**
     * The contextId passed here is the view id captured in create, so a listener fires only for
     * the widget whose id was registered as its context id; each match gets one sendCallback
     * carrying the given params.
     */
    private void invokeObjectModelListeners(List<ObjectModelListener> listeners, int contextId, Object... params) {
        for(ObjectModelListener l : listeners) {
            if(l.getContextID() == contextId)
                creatorObjectModel.sendCallback(l.getCallbackHandle(), null, params);
        }
    }

    public void registerSubmitListener(int callbackHandle, int contextID) {
        this.submitListeners.add(new ObjectModelListener(callbackHandle, contextID));
    }

    public void registerBlurListener(int callbackHandle, int contextID) {
        this.blurListeners.add(new ObjectModelListener(callbackHandle, contextID));
    }

    public void registerFocusListener(int callbackHandle, int contextID) {
        this.focusListeners.add(new ObjectModelListener(callbackHandle, contextID));
    }
    public void registerTextChangedListener(int callbackHandle, int contextID) {
        this.textChangedListeners.add(new ObjectModelListener(callbackHandle, contextID));
    }

    /**
     * Removes one matching entry per call, so a pair registered twice needs two unregister calls.
     */
    public void unregisterFocusListener(int callbackHandle, int contextID) {
        ObjectModelListener toRemove = findObjectModelListener(focusListeners, callbackHandle, contextID);
        focusListeners.remove(toRemove);
    }

    public void unregisterSubmitListener(int callbackHandle, int contextID) {
        ObjectModelListener toRemove = findObjectModelListener(submitListeners, callbackHandle, contextID);
        submitListeners.remove(toRemove);
    }

    public void unregisterTextChangedListener(int callbackHandle, int contextID) {
        ObjectModelListener toRemove = findObjectModelListener(textChangedListeners, callbackHandle, contextID);
        textChangedListeners.remove(toRemove);
    }

    public void unregisterBlurListener(int callbackHandle, int contextID) {
        ObjectModelListener toRemove = findObjectModelListener(blurListeners, callbackHandle, contextID);
        blurListeners.remove(toRemove);
    }

    @MethodRunOnUIThread
    @RPCMethod("backgroundColor")
    public void setBackgroundColor(int textInputViewId, String color) {
        // An id that finds no view makes this and most setters below do nothing; Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse, such as a malformed hex
        // value.
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            edittext.setBackgroundColor(Color.parseColor(color));
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("highlightColor")
    public void setHighlightColor(int textInputViewId, String color) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            edittext.setHighlightColor(Color.parseColor(color));
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("textColor")
    public void setTextColor(int textInputViewId, String color) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            edittext.setTextColor(Color.parseColor(color));
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("textSize")
    public float getTextSize(int textInputViewId) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            // Turns the pixel size back into dip units by dividing by densityDpi / 160; for
            // example a size of 16 set through setTextSize on a 320 dpi screen is 32 px, and 32 /
            // (320 / 160) returns 16; a missing view yields 0.
            float scaledDensity = context.getResources().getDisplayMetrics().densityDpi / 160f;
            float textSize = edittext.getTextSize() / scaledDensity;
            return textSize;
        }
       return 0;
    }

    @MethodRunOnUIThread
    @RPCMethod("type")
    public String getType(int textInputViewId) {
        // Unlike the getters above, this does not check for a missing view before reading its
        // input type.
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        // Reverses setType: the URI variation gives "url", and the input type value setType writes
        // for both search and text gives "search" only when the IME options equal
        // IME_ACTION_SEARCH exactly, otherwise "text".
        switch(edittext.getInputType()) {
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI:
                return "url";
            case InputType.TYPE_CLASS_TEXT | 160: {
                if(edittext.getImeOptions() == EditorInfo.IME_ACTION_SEARCH)
                    return "search";
                else
                    return "text";
            }
            default:
                return "text";
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("type")
    public void setType(int textInputViewId, String type) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        // Matching ignores case, and any string other than "url" or "search" falls to the text
        // branch, so "Search" selects search mode and "email" gives plain text with a Next action.
        if(type.equalsIgnoreCase("url")) {
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            edittext.setImeOptions(EditorInfo.IME_ACTION_GO);
        }
        else if(type.equalsIgnoreCase("search")) {
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | 160);
            edittext.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        else{
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | 160);
            edittext.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

    }


    @MethodRunOnUIThread
    @RPCMethod("textSize")
    public void setTextSize(int textInputViewId, float sizeSp) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            // Interprets sizeSp in dip units, which is the unit getTextSize divides back out.
            edittext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSp);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("hasFocus")
    public boolean hasFocus(int textInputViewId) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            return edittext.hasFocus();
        }
        return false;

    }
    @MethodRunOnUIThread
    @RPCMethod("requestFocus")
    public boolean requestFocus(int textInputViewId) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            // Returns whether the widget actually took focus; gaining it runs the focus handler
            // from create, showing the keyboard and notifying focus listeners.
            return edittext.requestFocus();
        }
        return false;
    }
    @MethodRunOnUIThread
    @RPCMethod("clearFocus")
    public void clearFocus(int textInputViewId) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            edittext.clearFocus();
        }

    }
    @MethodRunOnUIThread
    @RPCMethod("selectAll")
    public void selectAll(int textInputViewId) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            edittext.selectAll();
        }
    }
    @MethodRunOnUIThread
    @RPCMethod("setSelection")
    public void setSelection(int textInputViewId, int start, int stop) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            // EditText.setSelection throws IndexOutOfBoundsException when start or stop lies
            // outside the current text length.
            edittext.setSelection(start, stop);
        }
    }
    @MethodRunOnUIThread
    @RPCMethod("hint")
    public String getHint(int textInputViewId) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            return edittext.getHint().toString();
        }
        return "";
    }

    @MethodRunOnUIThread
    @RPCMethod("hint")
    public void setHint(int textInputViewId, String text) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            edittext.setHint(text);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("text")
    public String getText(int textInputViewId) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            return edittext.getText().toString();
        }
        return "";
    }

    @MethodRunOnUIThread
    @RPCMethod("text")
    public void setText(int textInputViewId, String text) {
        EditText edittext = (EditText) viewManager.findView(textInputViewId);
        if (edittext != null) {
            // Replacing the text fires the TextWatcher from create, so text-changed listeners also
            // receive text set through RPC; restartInput then makes the active keyboard pick up
            // the new content.
            edittext.setText(text);
            inputMethodManager.restartInput(edittext);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create() {
        // The factory supplies the id; adding it to the object model's views comes before any
        // handler is attached, and the id is what all other RPC methods in this class take.
        final int id = textInputViewFactory.create();
        views.add(id);

        final EditText editText = (EditText) viewManager.findView(id);
        // With this set, each time the field gains focus its whole text is selected, so typing
        // replaces it.
        editText.setSelectAllOnFocus(true);

        editText.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the widget's full current text rather than the changed range described by
                // the callback arguments.
                String text = editText.getText().toString();
                invokeObjectModelListeners(textChangedListeners, id, text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                // Keyboard visibility follows focus: gaining focus shows the soft keyboard before
                // focus listeners run, and losing it hides the keyboard before blur listeners run.
                if(gainFocus) {
                    inputMethodManager.showSoftInput(view, 0);
                    invokeObjectModelListeners(focusListeners, id);
                }
                else {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    invokeObjectModelListeners(blurListeners, id);
                }
            }
        });

        editText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for every editor action id, whether Go, Search or Next, sending the current
                // text to submit listeners before clearing focus; clearing focus then goes through
                // the focus handler, which hides the keyboard and notifies blur listeners.
                invokeObjectModelListeners(submitListeners, id, editText.getText().toString());
                editText.clearFocus();
                // Returning true marks the action as handled, so the default editor action is not
                // also performed.
                return true;
            }
        });

        return id;
    }

    /**
     * Supplies the concrete view for each text input; the surrounding view creation and id
     * handling come from ViewFactory.
     */
    class TextInputViewFactory extends ViewFactory {
        private final ContextHolder contextProvider;

        public TextInputViewFactory(ViewManager viewManager, ContextHolder contextProvider) {
            super(viewManager);
            this.contextProvider = contextProvider;
        }

        @Override
        protected View createView(int id, ViewParent parent) {
            LayoutInflater inflater = (LayoutInflater) contextProvider.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates the edit_text layout with no root, so the view comes back unattached and
            // ViewFactory decides where it is placed.
            View result = inflater.inflate(R.layout.edit_text, null);
            return result;
        }
    }


}
