/*
 * Builds a new CardView for a holiday card template on each request, through one lazily created
 * shared factory, and initializes it with the caller's context, template, size limits, flags and
 * image-load listener before returning it.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.cardview;

import android.content.Context;

import com.alnoro.freeprints.workflow.pages.holidaycard.template.CardTemplate;

public class CardViewFactory {

	private static CardViewFactory instance;
	
	private CardViewFactory(){
		
	}
	
	public static CardViewFactory getInstance(){
		if (instance == null){
			instance = new CardViewFactory();
		}
		return instance;
	}
	
	public CardView getView(Context context, CardTemplate template, int maxWidth, int maxHeigth, CardView.ImageLoadListener loadListener){
		// Shorthand overload that turns off photo clicking and the text border, then delegates.
		return getView(context, template, maxWidth, maxHeigth, false, false, loadListener);
	}
	
	public CardView getView(Context context, CardTemplate template, int maxWidth, int maxHeigth,
			boolean clickPhotoEnabled, boolean showTextBorder, CardView.ImageLoadListener loadListener) {
		CardView retView = new CardView(context);
		retView.init(context, template, maxWidth, maxHeigth, clickPhotoEnabled, showTextBorder, loadListener);
		return retView;
	}
	
}
