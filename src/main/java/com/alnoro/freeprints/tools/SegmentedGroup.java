/*
 * Styles the radio buttons of a RadioGroup as one segmented control, choosing shapes by
 * orientation. The first and last children get end shapes, middle children a middle shape, and a
 * lone child a default shape. Each background is a state list: the checked shape is filled with
 * the tint color and the unchecked shape is outlined in it. Text is gray when pressed,
 * tint-colored when unchecked and white when checked. Styling runs after inflation and on each
 * tint change, so children added later look unstyled until updateBackground is called again.
 */
package com.alnoro.freeprints.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.planetart.fpes.R;

@SuppressLint("NewApi")
public class SegmentedGroup extends RadioGroup {

    /**
     * Starts as the primary_color resource until setTintColor replaces it.
     */
    private int tintColor;
    private int checkedTextColor = Color.WHITE;
    /**
     * One dp converted to pixels, used both as the border width and as the negative overlap
     * margin.
     */
    private int strokeWidth;
    private Resources resources;

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
        tintColor = resources.getColor(R.color.primary_color);
        // Example: on a screen with density 3 this gives 3px.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation has finished, so styling cannot run in the
        // constructor.
        updateBackground();
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        updateBackground();
    }

    public void updateBackground() {
        int count = super.getChildCount();

        // With two or more children the group gets the segmented look; with none it is left
        // untouched.
        if (count > 1) {
            // Change margins in Left view and Right and middle view
            View container = getChildAt(0);
            // Every child except the last gets a negative trailing margin of strokeWidth. Its
            // border then overlaps the next one, so adjacent borders show as a single line.
            LayoutParams params = (LayoutParams) container
                    .getLayoutParams();
            // Overlap the border of the next button by the stroke width
            params = new LayoutParams(params.width,
                    params.height, params.weight);
            // The fresh params copy width, height and weight but drop any margins or gravity set
            // in XML.
            if (getOrientation() == HORIZONTAL) {
                params.setMargins(0, 0, -strokeWidth, 0);
            } else {
                params.setMargins(0, 0, 0, -strokeWidth);
            }
            container.setLayoutParams(params);

            // Change styles in Left, Middle and Right View
            if (getOrientation() == HORIZONTAL) {
                applyButtonStyle(getChildAt(0), R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);
            } else {
                applyButtonStyle(getChildAt(0), R.drawable.radio_checked_top, R.drawable.radio_unchecked_top);
            }

            // These are the children between the first and the last, so with exactly two children
            // there are none. The vertical variant uses a different unchecked shape but the same
            // checked one.
            for (int i = 1; i < count - 1; i++) {
                if (getOrientation() == HORIZONTAL) {
                    applyButtonStyle(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle);
                } else {
                    applyButtonStyle(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle_vertical);
                }

                container = getChildAt(i);

                params = (LayoutParams) container.getLayoutParams();
                // Overlap the border of the next button by the stroke width
                params = new LayoutParams(params.width,
                        params.height, params.weight);
                if (getOrientation() == HORIZONTAL) {
                    params.setMargins(0, 0, -strokeWidth, 0);
                } else {
                    params.setMargins(0, 0, 0, -strokeWidth);
                }
                container.setLayoutParams(params);
            }
            if (getOrientation() == HORIZONTAL) {
                applyButtonStyle(getChildAt(count - 1), R.drawable.radio_checked_right, R.drawable.radio_unchecked_right);
            } else {
                applyButtonStyle(getChildAt(count - 1), R.drawable.radio_checked_bottom, R.drawable.radio_unchecked_bottom);
            }
        } else if (count == 1) {
            // A single child gets the default shape and keeps its own margins.
            applyButtonStyle(getChildAt(0), R.drawable.radio_checked_default, R.drawable.radio_unchecked_default);
        }

    }

    /**
     * Each child must be a Button and both resources must be GradientDrawables, or the casts below
     * throw ClassCastException.
     */
    private void applyButtonStyle(View view, int checkedResource, int uncheckedResource) {

        // A state list matches its first fitting entry, so pressed wins over checked: a pressed,
        // checked button shows gray text.
        ColorStateList stateListCheckedTextColor = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed}, // pressed
                        new int[]{-android.R.attr.state_pressed, -android.R.attr.state_checked}, // unchecked (default)
                        new int[]{-android.R.attr.state_pressed, android.R.attr.state_checked} // checked
                },
                new int[]{
                        Color.GRAY,// pressed
                        tintColor, // unchecked (default)
                        checkedTextColor, // checked
                }
        );

        Button button = (Button) view;
        button.setTextColor(stateListCheckedTextColor);

        // mutate gives each button its own drawable state, so recoloring here leaves other users
        // of the same resource unchanged.
        Drawable checkedDrawable = resources.getDrawable(checkedResource).mutate();
        Drawable uncheckedDrawable = resources.getDrawable(uncheckedResource).mutate();

        // Set checked  background colored
        ((GradientDrawable) checkedDrawable).setColor(tintColor);

        // Set unchecked  background colored
        ((GradientDrawable) uncheckedDrawable).setStroke(strokeWidth, tintColor);

        // These two entries exclude each other, so every state matches exactly one of them.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, uncheckedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);

        // setBackground exists from API 16; older releases need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view.setBackground(stateListDrawable);
        } else {
            //noinspection deprecation
            view.setBackgroundDrawable(stateListDrawable);
        }
    }
}
