package com.briretec.cloud.sdk.model;

import com.briretec.cloud.sdk.model.item.Item;

/**
 * Indexed access. Valid getItem indices run from 0 to getCount() - 1.
 */
public interface ItemList<T extends Item> {

    /**
     * @return Size of the item list.
     */
    public int getCount();

    /**
     * @param at Index of item to retrieve.
     * @return Item retrieved from list.
     */
    public T getItem(int at);

}
