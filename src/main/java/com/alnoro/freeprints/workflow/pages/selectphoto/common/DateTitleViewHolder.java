/*
 * Binds a date header row in the photo picker. It shows the item's text and, in multi-select mode,
 * a checkbox icon showing whether every photo with that date title is selected. It asks the
 * hosting SelectPhotoActivity for both the mode and the selection state. Any exception during
 * binding is reported instead of being thrown.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.planetart.fpes.R;

public class DateTitleViewHolder  extends RecyclerView.ViewHolder implements IBinderCustomViewHolder {
	
	private static final String TAG = DateTitleViewHolder.class.getSimpleName();
	SelectPhotoActivity parentActivity = null;

	int width;
	int height;
	
	public DateTitleViewHolder(View itemView,boolean selectPhoto,SelectPhotoActivity activity) {
		super(itemView);
		this.parentActivity=activity;
	}
	
	/**
	 * Wraps the drawable with DrawableCompat so a tint list can be applied across platform
	 * versions. Callers must use the returned wrapper, not the original drawable.
	 */
	public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
	    final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
	    DrawableCompat.setTintList(wrappedDrawable, colors);
	    return wrappedDrawable;
	}
	
	@Override
	public void BinderCustomViewHolder(Object object) {
		try {
			 Photo photo=(Photo)object;
			TextView dateTitle=(TextView)itemView.findViewById(R.id.date_title);
			// The header text comes from the item's id field and is left unchanged when that field
			// is empty.
			if(photo!=null && !TextUtils.isEmpty(photo.id))
				dateTitle.setText(photo.id);
			ImageView imgStatus = (ImageView) itemView.findViewById(R.id.date_select_status);
			// In single-select mode the icon is hidden and binding stops here.
			if (parentActivity.isSingleSelectMode()) {
				// if it is single select mode, then we will hide the status icon
				imgStatus.setVisibility(View.GONE);
				return;
			}
			// multi select mode: show whether all photos of this date are selected
			if(!TextUtils.isEmpty(photo.dateTitle)) {
				if(!parentActivity.isAllSameDateTileSelected(photo.dateTitle)) {
					imgStatus.setBackgroundResource(0);
					imgStatus.setImageResource(R.drawable.ic_checkbox_circle_white);
					imgStatus.setImageDrawable(tintDrawable(imgStatus.getDrawable(), PurpleRainApp.getLastInstance().getResources().getColorStateList(R.color.clrGray)));
				} else
					imgStatus.setImageResource(R.drawable.ic_checkbox_marked_blue);
			}
			
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}
		
	}
	
	public void setupImageSize(int w, int h) {
		width = w;
		height = h;
	}
}
