/*
 * Edits the caption of one holiday-card template, renders it into a preview, and saves it to the
 * shared cart. setTemplateId drives the flow: it waits for layout to build the card preview, loads
 * the cart item's text, font size and color into the controls, and then attaches input filtering.
 * Each control change calls saveCaption, which needs a network connection. It reuses a cached
 * caption image or requests a new one, and then updates the cart and the preview. A network
 * observer, registered in onResume and removed in onPause, turns the controls off while the
 * connection is down. The shouldFinish flag defers closing the activity until a save has finished.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.NetConnectionChangedReceiver;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.holidaycard.CardEditFragment;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardView;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardViewFactory;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart.CardItem;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.CardTemplate;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.view.CircleButton;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TextEditActivityFragment extends CardEditFragment implements Observer {
    /**
     * Template caption colors that loadCaption maps onto the first color button when the caption
     * slot defines no fp_colors option.
     */
    public static final int[] CARD_TEXT_COLORS = new int[]{AndroidUtils.colorWithHexString("#BC9C42"), AndroidUtils.colorWithHexString("#7B4E39"), AndroidUtils.colorWithHexString("#FEFEFE"), AndroidUtils.colorWithHexString("#FCFAF6")};
    /**
     * Template caption colors that loadCaption maps onto the second color button, checked only
     * when no CARD_TEXT_COLORS entry matched.
     */
    public static final int[] BORDER_COLORS = new int[]{AndroidUtils.colorWithHexString("#E2E2E2"), AndroidUtils.colorWithHexString("#EBD5A3"), AndroidUtils.colorWithHexString("#4E4F51")};
    /**
     * Unsaved-changes dialog, built on the first back press that needs it and reused after that.
     */
    private AlertDialog mDialog;
    /**
     * Text of the field once loadCaption has finished, including any multiline padding;
     * onBackPressed compares against it to decide whether to prompt.
     */
    private String mInitialText;
    /**
     * Copied from the template's caption slot; it selects the padding branch in the text watcher.
     */
    private boolean mMultiLine = false;
    private NetConnectionChangedReceiver mNetworkReceiver = new NetConnectionChangedReceiver();
    protected FrameLayout mContainerLayout;
    private CardView previewView;
    private EditText textEdit;
    /**
     * Color sent with each save; always either whiteColor or blackColor, chosen by the two circle
     * buttons.
     */
    private int selectedColor;
    private String templateId;
    /**
     * Parsed from the same string array that backs the spinner, so a spinner position is also an
     * index into this array.
     */
    private int[] fontSizes;
    /**
     * Size sent with each save; it stays 0 until loadCaption or the spinner finds a value in
     * fontSizes.
     */
    private int fontSize;
    private Button doneButton;
    private ProgressBar loading;
    private Spinner spinnerFonts;
    /**
     * Set by Done, by the dialog's buttons and by a back press without edits. finishIfNeeded
     * closes the activity only while it is true, and onResume clears it.
     */
    private boolean shouldFinish = false;
    private CircleButton whiteButton;
    private CircleButton blackButton;
    private ScrollView scrollView;
    /**
     * Cart text as it was on loading; saveCaption compares the filtered caption against its
     * filtered form.
     */
    private String originText;
    /**
     * loadCaption may overwrite both with template colors.
     */
    private int whiteColor = Color.WHITE;
    private int blackColor = Color.BLACK;
    private View layoutOptions;

    /**
     * Rejects a whole inserted chunk if sanitizing would change it, rather than dropping only the
     * bad characters. For example, pasting two letters together with an emoji inserts nothing.
     */
    private class CaptionInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {
            // Only the inserted range is checked; text already in the field is not passed to the
            // filter.
            String input = source.subSequence(start, end).toString();
            String sanitized = TextEditActivityFragment.this.sanitizeText(input);
            if (!input.equals(sanitized)) {
                return "";
            }
            String output = TextEditActivityFragment.this.stripBidiControls(sanitized);
            // A non-null return replaces the inserted text, so any characters stripBidiControls
            // drops are removed before insertion. If every character is dropped, the result is ""
            // and nothing is inserted.
            if (!sanitized.equals(output)) {
                return output;
            }
            // Null tells the framework to accept the source text unchanged.
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_text_edit, container, false);
        this.layoutOptions = this.rootView.findViewById(R.id.layout_text_options);
        this.mContainerLayout = (FrameLayout) this.rootView.findViewById(R.id.layout_container);
        this.spinnerFonts = (Spinner) this.rootView.findViewById(R.id.spinner_font_size);
        this.textEdit = (EditText) this.rootView.findViewById(R.id.text_caption);
        this.doneButton = (Button) this.rootView.findViewById(R.id.button_done);
        this.loading = (ProgressBar) this.rootView.findViewById(R.id.loading);
        this.whiteButton = (CircleButton) this.rootView.findViewById(R.id.image_color_white);
        this.blackButton = (CircleButton) this.rootView.findViewById(R.id.image_color_black);
        this.scrollView = (ScrollView) this.rootView.findViewById(R.id.scroll_card);
        // Integer.parseInt throws if any entry is not a plain integer, which would fail view
        // creation.
        String[] soandsos = getResources().getStringArray(R.array.TXT_AVAILABEL_SIZE);
        this.fontSizes = new int[soandsos.length];
        for (int i = 0; i < this.fontSizes.length; i++) {
            this.fontSizes[i] = Integer.parseInt(soandsos[i]);
        }
        this.spinnerFonts.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item_size, soandsos));
        // Any touch on the background hides the keyboard and saves. Each touch event reaches this
        // listener, so a single gesture can trigger several saves. Returning true consumes the
        // event.
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) PurpleRainApp.getLastInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromInputMethod(TextEditActivityFragment.this.textEdit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(TextEditActivityFragment.this.textEdit.getWindowToken(), 0);
                TextEditActivityFragment.this.saveCaption();
                return true;
            }
        });
        this.spinnerFonts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // The equality check skips a save when the spinner reports a position whose size
                // is already current. This covers the position that loadCaption selects, because
                // loadCaption also sets fontSize.
                if (TextEditActivityFragment.this.fontSizes[pos] != TextEditActivityFragment.this.fontSize) {
                    TextEditActivityFragment.this.fontSize = TextEditActivityFragment.this.fontSizes[pos];
                    TextEditActivityFragment.this.saveCaption();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before saving so that whichever path ends the save,
                // synchronously or in the request callback, closes the activity. If there is no
                // network, the flag stays set and a later successful save closes it.
                TextEditActivityFragment.this.shouldFinish = true;
                TextEditActivityFragment.this.saveCaption();
            }
        });
        this.whiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's color value can be replaced by loadCaption, so the selected color
                // comes from the field rather than from a constant.
                TextEditActivityFragment.this.selectedColor = TextEditActivityFragment.this.whiteColor;
                TextEditActivityFragment.this.whiteButton.setSelected(true);
                TextEditActivityFragment.this.blackButton.setSelected(false);
                TextEditActivityFragment.this.saveCaption();
            }
        });
        this.blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextEditActivityFragment.this.selectedColor = TextEditActivityFragment.this.blackColor;
                TextEditActivityFragment.this.whiteButton.setSelected(false);
                TextEditActivityFragment.this.blackButton.setSelected(true);
                TextEditActivityFragment.this.saveCaption();
            }
        });
        setupKeyboardListener();
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Preview drawables are released here only when PurpleRainApp.isResumed is true.
        if (PurpleRainApp.isResumed) {
            clearMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal here mirrors the add in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two lifecycle methods must stay
        // paired.
        if (mNetworkReceiver != null) {
            mNetworkReceiver.getObservable().deleteObserver(this);
            if (getActivity() != null) {
                getActivity().unregisterReceiver(mNetworkReceiver);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag stops a finish request left over from before the pause from closing
        // the activity on the next save.
        this.shouldFinish = false;
        if (mNetworkReceiver != null) {
            mNetworkReceiver.getObservable().addObserver(this);
            if (getActivity() != null) {
                getActivity().registerReceiver(mNetworkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        }
        CardTemplate t = HolidayCardTemplateManager.getInstance().getHolidayCardTemplate(this.templateId);
        CardItem ci = HolidayCardCart.getInstance().getItemByTemplateID(this.templateId);
        // Short-circuit evaluation means the template is looked up only when a cart item exists.
        // In that case the item is marked as changed whenever the caption slot does not require
        // editing.
        if (ci != null && !t.getHolidayCardTemplateCaptionSlot().mustEdit) {
            ci.setIsTextChanged(true);
        }
    }

    /**
     * Unbinds the preview's drawables and drops the reference; later calls do nothing once
     * previewView is null.
     */
    public void clearMemory() {
        if (this.previewView != null) {
            unbindDrawables(this.previewView);
            this.previewView = null;
            return;
        }
    }

    public void onBackPressed() {
        // Only the text is compared, so changing just the font size or color never brings up the
        // prompt. An empty initial text also skips the prompt.
        if (TextUtils.isEmpty(this.mInitialText) || this.mInitialText.equals(this.textEdit.getText().toString())) {
            this.shouldFinish = true;
            finishIfNeeded();
            return;
        }
        if (this.mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The negative button discards the edits and closes. The positive button saves and
            // then closes once the save has finished, because shouldFinish is set first.
            builder.setMessage(R.string.DLG_TXT_HC_NOT_SAVE).setTitle(R.string.DLG_TITLE_UNSAVED_CHANGES).setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TextEditActivityFragment.this.mDialog.dismiss();
                    TextEditActivityFragment.this.shouldFinish = true;
                    TextEditActivityFragment.this.finishIfNeeded();
                }
            }).setPositiveButton(R.string.TXT_SAVE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TextEditActivityFragment.this.shouldFinish = true;
                    TextEditActivityFragment.this.saveCaption();
                }
            });
            this.mDialog = builder.create();
        }
        // The check stops a second show while the dialog is already visible after repeated back
        // presses.
        if (!this.mDialog.isShowing()) {
            this.mDialog.show();
        }
    }

    /**
     * The preview needs the container's measured size, so it is built on the first global layout
     * rather than at once.
     */
    private void setupCardView() {
        final ViewGroup container = (ViewGroup) this.mContainerLayout.findViewById(R.id.container_cardview);
        this.mContainerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint({"NewApi"})
            public void onGlobalLayout() {
                // Removing the listener on its first call makes the preview build only once. The
                // older removal method is used below API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    TextEditActivityFragment.this.mContainerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    TextEditActivityFragment.this.mContainerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                if (TextEditActivityFragment.this.templateId != null && TextEditActivityFragment.this.templateId.length() > 0) {
                    CardTemplate t = HolidayCardTemplateManager.getInstance().getHolidayCardTemplate(TextEditActivityFragment.this.templateId);
                    // The ImageLoadListener hides the card container and shows the shared loading
                    // bar while images load, then reverses that on either completion or failure.
                    TextEditActivityFragment.this.previewView = CardViewFactory.getInstance().getView(TextEditActivityFragment.this.getActivity(), t, TextEditActivityFragment.this.mContainerLayout.getMeasuredWidth(), TextEditActivityFragment.this.mContainerLayout.getMeasuredHeight(), true, false, new CardView.ImageLoadListener() {
                        @Override
                        public void onImageLoadingStarted(CardView cardView) {
                            TextEditActivityFragment.this.loading.setVisibility(View.VISIBLE);
                            container.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onImageLoadingFailed(CardView cardView) {
                            TextEditActivityFragment.this.loading.setVisibility(View.GONE);
                            container.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onImageLoadingComplete(CardView cardView) {
                            TextEditActivityFragment.this.loading.setVisibility(View.GONE);
                            container.setVisibility(View.VISIBLE);
                        }
                    });
                    // Index 0 puts the preview below any other children of the container.
                    container.addView(TextEditActivityFragment.this.previewView, 0);
                }
            }
        });
    }

    /**
     * Infers whether the soft keyboard is showing from how much of the root view lies outside the
     * visible display frame. This listener is never removed, so it runs on every layout pass.
     */
    private void setupKeyboardListener() {
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                TextEditActivityFragment.this.rootView.getWindowVisibleDisplayFrame(r);
                // For example, a root 1920 px tall with a visible frame from 0 to 1100 gives 820
                // px hidden. That exceeds the 100 dp threshold, so the keyboard counts as open.
                int i = TextEditActivityFragment.this.rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (i > AndroidUtils.dipToPixels(100)) {
                    // The scroll is posted so that it runs after the current layout pass has
                    // finished.
                    TextEditActivityFragment.this.scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            TextEditActivityFragment.this.scrollView.fullScroll(130);
                        }
                    });
                    // The options panel is hidden while the keyboard is open and shown again once
                    // the hidden height drops back under the threshold.
                    TextEditActivityFragment.this.layoutOptions.setVisibility(View.GONE);
                    return;
                }
                TextEditActivityFragment.this.layoutOptions.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Counts the newline characters and appends newlines until there are at least five. For
     * example, "a\nb" has one, so four are added. Text that already has five or more newlines is
     * returned unchanged.
     */
    private String padToFiveLines(String t) {
        int lines = 0;
        int i = -1;
        while (true) {
            // Incrementing first makes each search start just after the previous match; starting
            // at -1 makes the first search begin at index 0.
            i++;
            i = t.indexOf("\n", i);
            if (i == -1) {
                break;
            }
            lines++;
        }
        int needMore = 5 - lines;
        while (true) {
            // The post-decrement loop appends one newline for each positive value of needMore, and
            // none when it starts at 0 or below.
            int remaining = needMore;
            needMore = remaining - 1;
            if (remaining <= 0) {
                return t;
            }
            t = t + "\n";
        }
    }

    /**
     * Must run after onCreateView, because it uses the views and fontSizes. If no cart item
     * exists, it only records the initial text and attaches the filter and listeners.
     */
    private void loadCaption() {
        int i;
        CardItem item = HolidayCardCart.getInstance().getItemByTemplateID(this.templateId);
        if (item != null) {
            this.originText = item.getText();
            if (item.getText() != null) {
                this.textEdit.setText(item.getText());
                // The cursor reset is posted so that it runs after the framework has applied the
                // new text.
                this.textEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        TextEditActivityFragment.this.textEdit.setSelection(0);
                    }
                });
            }
            CardTemplate t = HolidayCardTemplateManager.getInstance().getHolidayCardTemplate(this.templateId);
            this.mMultiLine = t.getHolidayCardTemplateCaptionSlot().multiline;
            if (this.mMultiLine) {
                // Multiline captions are padded at once, so the field holds the same padded form
                // that the text watcher keeps.
                this.textEdit.setText(padToFiveLines(this.textEdit.getText().toString()));
                this.textEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        TextEditActivityFragment.this.textEdit.setSelection(0);
                    }
                });
            } else {
                this.textEdit.setSingleLine();
            }
            // If the item's size is not in fontSizes, the spinner keeps its position and fontSize
            // keeps its previous value.
            for (i = 0; i < this.fontSizes.length; i++) {
                if (item.getFontSize() == this.fontSizes[i]) {
                    this.spinnerFonts.setSelection(i);
                    this.fontSize = this.fontSizes[i];
                    break;
                }
            }
            boolean isFpColor = false;
            // fp_colors holds comma-separated hex colors without a leading '#'; only the first
            // entry is used. For "123456,abcdef", the second button gets #123456 and the first
            // button gets the slot's own caption color.
            if (t.getHolidayCardTemplateCaptionSlot().options != null && t.getHolidayCardTemplateCaptionSlot().options.has("fp_colors")) {
                String cs = t.getHolidayCardTemplateCaptionSlot().options.optString("fp_colors");
                if (!TextUtils.isEmpty(cs)) {
                    String[] css = cs.split(",");
                    if (css.length > 0) {
                        try {
                            // Parsing happens before any field is assigned. A malformed entry
                            // throws, the exception is swallowed, and both colors stay unchanged,
                            // so the table lookups below run instead.
                            int colorBLK = Color.parseColor("#" + css[0]);
                            this.whiteColor = t.getHolidayCardTemplateCaptionSlot().color;
                            this.whiteButton.setColor(this.whiteColor);
                            this.blackColor = colorBLK;
                            this.blackButton.setColor(this.blackColor);
                            isFpColor = true;
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // The two tables are fallbacks. A caption color found in CARD_TEXT_COLORS replaces the
            // first button's color, and one found only in BORDER_COLORS replaces the second. If
            // neither matches, the defaults stay.
            if (!isFpColor) {
                i = 0;
                while (i < CARD_TEXT_COLORS.length) {
                    if (t.getHolidayCardTemplateCaptionSlot().color == CARD_TEXT_COLORS[i]) {
                        this.whiteButton.setColor(CARD_TEXT_COLORS[i]);
                        this.whiteColor = CARD_TEXT_COLORS[i];
                        isFpColor = true;
                        break;
                    } else {
                        i++;
                    }
                }
            }
            if (!isFpColor) {
                for (i = 0; i < BORDER_COLORS.length; i++) {
                    if (t.getHolidayCardTemplateCaptionSlot().color == BORDER_COLORS[i]) {
                        this.blackButton.setColor(BORDER_COLORS[i]);
                        this.blackColor = BORDER_COLORS[i];
                        break;
                    }
                }
            }
            // Any item color other than whiteColor selects the second button, so selectedColor
            // becomes blackColor even if the stored color matches neither button.
            if (item.getFontColor() == this.whiteColor) {
                this.selectedColor = this.whiteColor;
                this.whiteButton.setSelected(true);
                this.blackButton.setSelected(false);
            } else {
                this.selectedColor = this.blackColor;
                this.whiteButton.setSelected(false);
                this.blackButton.setSelected(true);
            }
        }
        // An item without a rendered text image is saved at once so that a caption image gets
        // produced. This runs before the filter and watcher are attached.
        if (item != null && item.getTextImage() == null) {
            saveCaption();
        }
        this.mInitialText = this.textEdit.getText().toString() + "";
        // setFilters replaces the whole filter array, so CaptionInputFilter is the field's only
        // filter from here on.
        this.textEdit.setFilters(new InputFilter[]{new CaptionInputFilter()});
        this.textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the default editor action run too.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    TextEditActivityFragment.this.saveCaption();
                }
                return false;
            }
        });
        // Removes emoji after each change and, for multiline captions, restores the five-newline
        // padding.
        this.textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String curStr;
                String caption;
                int filter_length;
                if (TextEditActivityFragment.this.mMultiLine) {
                    // The watcher detaches itself before setText so that its own edit does not
                    // call it again. It is re-attached at the end of the method.
                    TextEditActivityFragment.this.textEdit.removeTextChangedListener(this);
                    curStr = TextEditActivityFragment.this.textEdit.getText().toString();
                    caption = AndroidUtils.removeEmoji(curStr);
                    filter_length = curStr.length() - caption.length();
                    caption = TextEditActivityFragment.this.padToFiveLines(caption);
                    // Text is replaced only when removal or padding changed it, so ordinary typing
                    // keeps its cursor.
                    if (!caption.equals(curStr)) {
                        TextEditActivityFragment.this.textEdit.setText(caption);
                        EditText editText = TextEditActivityFragment.this.textEdit;
                        // start + count is the end of the inserted text, and removed characters
                        // shift it back. For example, typing a two-char emoji after "hi" gives 2 +
                        // 2 - 2 = 2, so the cursor stays after "hi". The value is capped at the
                        // new length.
                        int i = start + count - filter_length;
                        if (i >= caption.length()) {
                            i = caption.length();
                        }
                        editText.setSelection(i);
                    }
                } else {
                    TextEditActivityFragment.this.textEdit.removeTextChangedListener(this);
                    curStr = TextEditActivityFragment.this.textEdit.getText().toString();
                    caption = AndroidUtils.removeEmoji(curStr);
                    filter_length = curStr.length() - caption.length();
                    if (!caption.equals(curStr)) {
                        TextEditActivityFragment.this.textEdit.setText(caption);
                        EditText editText = TextEditActivityFragment.this.textEdit;
                        int i = start + count - filter_length;
                        if (i >= caption.length()) {
                            i = caption.length();
                        }
                        editText.setSelection(i);
                    }
                }
                // Re-attached on both branches, even when the text was left alone.
                TextEditActivityFragment.this.textEdit.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Public entry point, valid only after onCreateView. Each call registers another one-shot
     * layout listener and reloads the caption.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        setupCardView();
        loadCaption();
    }

    /**
     * Saves the current text, size and color to the cart and refreshes the preview, rendering a
     * caption image if needed. Without network, it only shows a toast. Without a cart item, it
     * returns silently.
     */
    private void saveCaption() {
        if (AndroidUtils.isNetworkAvailable(getActivity())) {
            String caption = this.textEdit.getText().toString();
            int fontSize = this.fontSize;
            int fontColor = this.selectedColor;
            final CardItem item = HolidayCardCart.getInstance().getItemByTemplateID(this.templateId);
            if (item != null) {
                // The old text image is cleared before anything else, so an item stays without an
                // image until a new one is stored.
                HolidayCardCart.getInstance().clearTextImage(this.templateId);
                String filteredCaption = HolidayCardCart.filterText(caption);
                final String filteredText = HolidayCardCart.filterText(this.originText);
                // textChanged holds true when the filtered caption equals the filtered original
                // text. setDefaultTextForServer below is called only when they differ, and then
                // always with false.
                boolean textChanged = filteredCaption != null && filteredCaption.equals(filteredText);
                // An empty caption needs no image: the cart text is updated directly and the
                // preview refreshed without a request.
                if (TextUtils.isEmpty(filteredCaption)) {
                    if (!(this.previewView == null || this.previewView.getCaptionView() == null)) {
                        this.previewView.refreshCaption();
                        getActivity().setResult(2);
                    }
                    HolidayCardCart.getInstance().updateText(this.templateId, caption, fontSize, fontColor);
                    if (!textChanged) {
                        item.setDefaultTextForServer(textChanged);
                    }
                } else {
                    // Fallback render bounds, used when there is no preview caption view to
                    // measure.
                    int maxWidth = AndroidUtils.dipToPixels(337);
                    int maxHeight = AndroidUtils.dipToPixels(50);
                    if (!(this.previewView == null || this.previewView.getCaptionView() == null)) {
                        maxWidth = this.previewView.getCaptionView().getWidth();
                        maxHeight = this.previewView.getCaptionView().getHeight();
                    }
                    final CardTemplate t = HolidayCardTemplateManager.getInstance().getHolidayCardTemplate(this.templateId);
                    // The cache key is caption, font name, size, color, alignment, leading and
                    // kerning. A change to any of them forces a new render.
                    final String cachedUrl = CardCacheManager.getCachedTextImage(caption, t.getHolidayCardTemplateCaptionSlot().font, fontSize, fontColor, t.getHolidayCardTemplateCaptionSlot().align, t.getHolidayCardTemplateCaptionSlot().leading, t.getHolidayCardTemplateCaptionSlot().kerning);
                    if (TextUtils.isEmpty(cachedUrl)) {
                        // Values are copied into finals so the callback stores exactly what was
                        // requested, even if the fields change while the request is in flight.
                        final boolean dochange = textChanged;
                        final String str = caption;
                        final int size = fontSize;
                        final int color = fontColor;
                        FreePrintsAPI.APICallBack callBack = new FreePrintsAPI.APICallBack() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                try {
                                    // getString throws JSONException when "png" is missing; that
                                    // path still hides the loading bar, re-enables Done and
                                    // finishes if requested.
                                    String filePath = data.getString("png");
                                    if (!TextUtils.isEmpty(filePath)) {
                                        // The cart and preview are updated only while a preview
                                        // caption view exists. The rendered image is cached
                                        // regardless, so a later save with the same inputs skips
                                        // the request.
                                        if (!(TextEditActivityFragment.this.previewView == null || TextEditActivityFragment.this.previewView.getCaptionView() == null)) {
                                            HolidayCardCart.getInstance().updateTextImage(TextEditActivityFragment.this.templateId, filePath);
                                            TextEditActivityFragment.this.previewView.refreshCaption();
                                            HolidayCardCart.getInstance().updateText(TextEditActivityFragment.this.templateId, str, size, color);
                                            if (!dochange) {
                                                item.setDefaultTextForServer(dochange);
                                            }
                                            TextEditActivityFragment.this.getActivity().setResult(2);
                                        }
                                        CardCacheManager.addCachedTextImage(str, t.getHolidayCardTemplateCaptionSlot().font, size, color, t.getHolidayCardTemplateCaptionSlot().align, t.getHolidayCardTemplateCaptionSlot().leading, t.getHolidayCardTemplateCaptionSlot().kerning, filePath);
                                    }
                                    try {
                                        TextEditActivityFragment.this.hideLoading();
                                        TextEditActivityFragment.this.setDoneEnabled(true);
                                        TextEditActivityFragment.this.finishIfNeeded();
                                    } catch (Throwable th) {
                                    }
                                } catch (JSONException e) {
                                    ThrowableExtension.printStackTrace(e);
                                    try {
                                        TextEditActivityFragment.this.hideLoading();
                                        TextEditActivityFragment.this.setDoneEnabled(true);
                                        TextEditActivityFragment.this.finishIfNeeded();
                                    } catch (Throwable th2) {
                                    }
                                } catch (Throwable th3) {
                                    try {
                                        TextEditActivityFragment.this.hideLoading();
                                        TextEditActivityFragment.this.setDoneEnabled(true);
                                        TextEditActivityFragment.this.finishIfNeeded();
                                    } catch (Throwable th4) {
                                    }
                                }
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                try {
                                    CustomToast toast;
                                    if (result != null) {
                                        String message = result.optString("message");
                                        if (!TextUtils.isEmpty(message)) {
                                            toast = CustomToast.makeText(TextEditActivityFragment.this.getActivity(), message, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } else {
                                        toast = CustomToast.makeText(TextEditActivityFragment.this.getActivity(), R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                    TextEditActivityFragment.this.hideLoading();
                                    TextEditActivityFragment.this.setDoneEnabled(true);
                                } catch (Throwable th) {
                                }
                            }
                        };
                        // Done is disabled during the request, so it cannot be tapped again until
                        // a callback re-enables it.
                        showProgressDialog();
                        setDoneEnabled(false);
                        getTextImage(caption, fontSize, fontColor, maxWidth, maxHeight, t, callBack);
                        // The early return leaves finishing to the callback, after the image has
                        // arrived.
                        return;
                    } else if (!(this.previewView == null || this.previewView.getCaptionView() == null)) {
                        HolidayCardCart.getInstance().updateTextImage(this.templateId, cachedUrl);
                        this.previewView.refreshCaption();
                        HolidayCardCart.getInstance().updateText(this.templateId, caption, fontSize, fontColor);
                        if (!textChanged) {
                            item.setDefaultTextForServer(textChanged);
                        }
                        getActivity().setResult(2);
                    }
                }
                // Reached after the empty-caption and cache-hit paths, which complete without
                // waiting.
                finishIfNeeded();
                return;
            }
            return;
        }
        CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
    }

    /**
     * Closes the activity only if shouldFinish is set. Any throwable is swallowed, including one
     * caused by getActivity() returning null after the fragment has detached.
     */
    private void finishIfNeeded() {
        if (this.shouldFinish) {
            try {
                getActivity().finish();
            } catch (Throwable th) {
            }
        }
    }

    private void setDoneEnabled(boolean enabled) {
        this.doneButton.setEnabled(enabled);
    }

    /**
     * Uses the same progress bar that the preview toggles while loading images, so either one can
     * hide it.
     */
    public void showProgressDialog() {
        this.loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        this.loading.setVisibility(View.GONE);
    }

    /**
     * Drops every character whose Character.getDirectionality result is one of the four listed
     * values and keeps the rest in order. Empty input, or input where every character is dropped,
     * returns "".
     */
    private String stripBidiControls(String in) {
        if (TextUtils.isEmpty(in)) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < in.length(); i++) {
            char charactor = in.charAt(i);
            int direction = Character.getDirectionality(charactor);
            if (!(direction == 1 || direction == 2 || direction == 16 || direction == 17)) {
                buffer.append(charactor);
            }
        }
        if (buffer.length() <= 0) {
            return "";
        }
        return buffer.toString();
    }

    /**
     * Removes emoji first, then passes non-empty results through removeIllegalCharactor; an empty
     * result is returned as it is.
     */
    private String sanitizeText(String text) {
        String text2 = AndroidUtils.removeEmoji(text);
        if (!TextUtils.isEmpty(text2)) {
            return AndroidUtils.removeIllegalCharactor(text2);
        }
        return text2;
    }

    /**
     * Called by the network receiver's observable on connectivity broadcasts. When the network is
     * gone, it turns the editing controls off and shows a toast; otherwise it turns them back on.
     * Exceptions are passed to ErrorReporter rather than thrown.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            if (!AndroidUtils.isNetworkAvailable(getActivity())) {
                setControlsEnabled(false);
                CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                return;
            }
            setControlsEnabled(true);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Covers the spinner, the text field and both color buttons; the Done button keeps its own
     * state.
     */
    private void setControlsEnabled(boolean enabled) {
        this.spinnerFonts.setEnabled(enabled);
        this.textEdit.setEnabled(enabled);
        this.whiteButton.setEnabled(enabled);
        this.blackButton.setEnabled(enabled);
    }
}
