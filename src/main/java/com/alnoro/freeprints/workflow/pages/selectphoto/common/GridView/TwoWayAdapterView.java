/*
 * Holds one optional item click listener for adapter-backed views. Subclasses supply the adapter
 * and call performItemClick when a cell is tapped, which plays the click sound and forwards the
 * parent, view, position and id.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view whose children are the items of an Adapter, with an item click listener.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

    /**
     * Called when an item of the view has been clicked.
     */
    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Null until set; while it is null, performItemClick does nothing.
     */
    private OnItemClickListener mOnItemClickListener;

    public TwoWayAdapterView(Context context) {
        super(context);
    }

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    /**
     * Calls the click listener, if one is set. Returns true when one was called.
     */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener != null) {
            // The sound plays only when a listener will handle the click.
            playSoundEffect(android.view.SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, view, position, id);
            return true;
        }
        // False tells the caller that nothing handled the click.
        return false;
    }
}
