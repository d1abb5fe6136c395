// Stand-in for material-dialogs' MaterialDialog (com.afollestad:material-dialogs), built on
// android.app.AlertDialog: only the members that the sources call.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;

/**
 * Builds a plain Android AlertDialog rather than the library's own dialog class. The constructor
 * reads the Builder and stacks any progress bar, input field, list and custom view in a padded
 * vertical layout, which becomes the dialog's view. The three buttons are wired through click,
 * which on positive runs the single-choice and input callbacks before the button's own callback.
 */
public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private View customView;
    private ListView list;
    private ProgressBar progressBar;
    private TextView minMax;
    private EditText input;
    private ColorStateList inputColors;

    protected MaterialDialog(final Builder b) {
        super(b.context);
        builder = b;
        final Context ctx = b.context;
        final int pad = (int) (20 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad / 2, pad, 0);
        if (b.title != null) setTitle(b.title);
        if (b.content != null) setMessage(b.content);
        setCancelable(b.cancelable);
        if (b.progressMax >= 0) { // progress(indeterminate, max[, showMinMax])
            // This is always a horizontal bar, even when indeterminate, whereas the library draws
            // a circular bar for indeterminate progress unless the horizontal style is asked for.
            progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(b.indeterminate);
            progressBar.setMax(b.progressMax);
            body.addView(progressBar);
            if (b.showMinMax) {
                minMax = new TextView(ctx);
                body.addView(minMax);
                showProgress();
            }
        }
        if (b.inputCallback != null) {
            input = new EditText(ctx);
            if (b.inputType != -1) input.setInputType(b.inputType);
            input.setHint(b.inputHint);
            input.setText(b.inputPrefill);
            inputColors = input.getTextColors();
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
                public void onTextChanged(CharSequence s, int st, int bf, int c) { }
                public void afterTextChanged(Editable s) { checkInput(); }
            });
            body.addView(input);
            if (b.positiveText == null) b.positiveText = ctx.getText(android.R.string.ok);
        }
        if (b.items != null || b.adapter != null) {
            list = new ListView(ctx);
            if (b.adapter != null) {
                list.setAdapter(b.adapter);
            } else {
                list.setAdapter(new ArrayAdapter<CharSequence>(ctx,
                        android.R.layout.simple_list_item_single_choice, b.items));
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (b.selectedIndex >= 0) list.setItemChecked(b.selectedIndex, true);
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (builder.adapterListener != null) {
                        builder.adapterListener.onClick(MaterialDialog.this, position);
                    } else if (builder.adapter != null) {
                        builder.adapter.select(MaterialDialog.this, position);
                    } else if (builder.positiveText == null && builder.singleChoice != null) {
                        builder.singleChoice.onSelection(MaterialDialog.this, view, position, builder.items[position]);
                        dismiss();
                    }
                }
            });
            body.addView(list);
        }
        if (b.customViewRes != 0) {
            customView = LayoutInflater.from(ctx).inflate(b.customViewRes, body, false);
            if (b.wrapInScrollView) {
                ScrollView scroll = new ScrollView(ctx);
                scroll.addView(customView);
                body.addView(scroll);
            } else {
                body.addView(customView);
            }
        }
        if (body.getChildCount() > 0) setView(body);
        if (b.positiveText != null) setButton(BUTTON_POSITIVE, b.positiveText, click(DialogAction.POSITIVE));
        if (b.negativeText != null) setButton(BUTTON_NEGATIVE, b.negativeText, click(DialogAction.NEGATIVE));
        if (b.neutralText != null) setButton(BUTTON_NEUTRAL, b.neutralText, click(DialogAction.NEUTRAL));
    }

    private DialogInterface.OnClickListener click(final DialogAction action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action == DialogAction.POSITIVE) {
                    if (builder.singleChoice != null && builder.items != null) {
                        // getChildAt counts only visible rows, so the first visible position is
                        // subtracted. With nothing checked, the callback gets index -1 and a null
                        // view and text.
                        int index = list.getCheckedItemPosition();
                        builder.singleChoice.onSelection(MaterialDialog.this,
                                index < 0 ? null : list.getChildAt(index - list.getFirstVisiblePosition()),
                                index, index < 0 ? null : builder.items[index]);
                    }
                    if (builder.inputCallback != null) builder.inputCallback.onInput(MaterialDialog.this, input.getText());
                }
                SingleButtonCallback callback = action == DialogAction.POSITIVE ? builder.onPositive
                        : action == DialogAction.NEGATIVE ? builder.onNegative : builder.onNeutral;
                if (callback != null) callback.onClick(MaterialDialog.this, action);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // AlertDialog's buttons exist only once the dialog is created, so the first check runs
        // here. Before that getButton gives null, and checkInput only recolors the text.
        if (input != null) checkInput();
    }

    /** inputRange: the positive button works only while the input length is within the range. */
    private void checkInput() {
        int len = input.getText().length();
        // An inputMax of 0 or less turns the range off. With min 2 and max 10, a one-character
        // input disables the positive button, and when an error color is set the text turns that
        // color.
        boolean ok = builder.inputMax <= 0 || (len >= builder.inputMin && len <= builder.inputMax);
        Button positive = getButton(BUTTON_POSITIVE);
        if (positive != null) positive.setEnabled(ok);
        if (builder.inputErrorColorRes != 0) {
            input.setTextColor(ok ? inputColors
                    : ColorStateList.valueOf(getContext().getColor(builder.inputErrorColorRes)));
        }
    }

    private void showProgress() {
        if (minMax != null) minMax.setText(progressBar.getProgress() + "/" + progressBar.getMax());
    }

    public final void incrementProgress(int by) {
        progressBar.incrementProgressBy(by);
        showProgress();
    }

    public final View getCustomView() {
        return customView;
    }

    public static class Builder {
        protected final Context context;
        CharSequence title, content, positiveText, negativeText, neutralText;
        boolean cancelable = true, indeterminate, showMinMax, wrapInScrollView;
        int progressMax = -1, customViewRes, selectedIndex = -1;
        CharSequence[] items;
        MaterialSimpleListAdapter adapter;
        DialogInterface.OnClickListener adapterListener;
        ListCallbackSingleChoice singleChoice;
        SingleButtonCallback onPositive, onNegative, onNeutral;
        InputCallback inputCallback;
        CharSequence inputHint, inputPrefill;
        int inputType = -1, inputMin, inputMax, inputErrorColorRes;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) { title = context.getText(titleRes); return this; }

        public Builder title(CharSequence text) { title = text; return this; }

        public Builder content(int contentRes) { content = context.getText(contentRes); return this; }

        public Builder cancelable(boolean cancel) { cancelable = cancel; return this; }

        public Builder progress(boolean indeterminate, int max) { return progress(indeterminate, max, false); }

        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            this.indeterminate = indeterminate;
            progressMax = max;
            this.showMinMax = showMinMax;
            return this;
        }

        public Builder items(CharSequence[] list) { items = list; return this; }

        public Builder itemsCallbackSingleChoice(int selected, ListCallbackSingleChoice callback) {
            selectedIndex = selected;
            singleChoice = callback;
            return this;
        }

        /** With a null listener a click goes to the adapter's own callback. */
        public Builder adapter(MaterialSimpleListAdapter listAdapter, DialogInterface.OnClickListener listener) {
            adapter = listAdapter;
            adapterListener = listener;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrap) {
            customViewRes = layoutRes;
            wrapInScrollView = wrap;
            return this;
        }

        public Builder positiveText(int res) { positiveText = context.getText(res); return this; }

        public Builder neutralText(int res) { neutralText = context.getText(res); return this; }

        public Builder negativeText(int res) { negativeText = context.getText(res); return this; }

        public Builder onPositive(SingleButtonCallback callback) { onPositive = callback; return this; }

        public Builder onNegative(SingleButtonCallback callback) { onNegative = callback; return this; }

        public Builder onNeutral(SingleButtonCallback callback) { onNeutral = callback; return this; }

        public Builder inputRangeRes(int min, int max, int errorColorRes) {
            inputMin = min;
            inputMax = max;
            inputErrorColorRes = errorColorRes;
            return this;
        }

        /** InputType flags */
        public Builder inputType(int type) { inputType = type; return this; }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            inputHint = hint;
            inputPrefill = prefill;
            inputCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
