/*
 * Binds a folder entry in an album grid. It hides the loading spinner and the item count, and
 * shows only the last path segment of the album name as the title. The cover is set to a fixed
 * folder icon, sized by the width and height fields inherited from AlbumViewHolder.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.planetart.fpes.R;

public class DriveAlbumViewHolder extends AlbumViewHolder {

	public DriveAlbumViewHolder(View view, boolean homeFeed) {
		super(view, homeFeed);
	}

	@Override
	public void BinderCustomViewHolder(Object object) {
		 final Album album=(Album)object;
		 final ProgressBar loading=(ProgressBar)itemView.findViewById(R.id.loading);
		 if(loading!=null)
			 loading.setVisibility(View.INVISIBLE);
		 final View textLayout = itemView.findViewById(R.id.text_layout);
		 if(textLayout!=null) {
			 final TextView albumTitle=(TextView) textLayout.findViewById(R.id.albumTitle);
			 final TextView albumCount=(TextView) textLayout.findViewById(R.id.albumCount);
			 albumCount.setVisibility(View.GONE);
			 if(albumCount!=null)
				 albumCount.setVisibility(View.GONE);
			 if(albumTitle!=null) {
				 // Keeps everything after the last slash, so "Pictures/Holiday/Beach" shows as
				 // "Beach". A name without a slash is shown whole, and a null name gives null
				 // text.
				 String albumText = album.name != null ? (album.name.lastIndexOf("/")!=-1 ? album.name.substring(album.name.lastIndexOf("/")+1, album.name.length()) : album.name) : null;
				 albumTitle.setText(albumText);
				 albumTitle.setVisibility(View.VISIBLE);
			 }
		 }
		 ImageView photo = (ImageView)itemView.findViewById(R.id.albumCover);
		 if(photo!=null) {
			// Stores the album as the cover view's tag.
			photo.setTag(album);
			RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(width, height);
			photo.setLayoutParams(params);
			photo.setImageResource(R.drawable.folder);
			photo.setVisibility(View.VISIBLE);
		 }
	}

}
