/*
 * Lists the four screens a picker tab can be showing.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

/**
 * What a picker tab shows. Saved states hold the ordinal, so the order stays fixed.
 */
public enum ViewState {
    Unknown,
    Login,
    AlbumList,
    PhotoList
}
