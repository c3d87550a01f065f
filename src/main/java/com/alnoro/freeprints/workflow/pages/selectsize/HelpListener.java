/*
 * One callback through which a quantity picker hands a chosen quantity back.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

/**
 * Receives the quantity picked for one size of one photo.
 */
public interface HelpListener {
    void setItemQuantity(String sizeType, int quantity, String finish, int index, int useQuantityRecord);
}
