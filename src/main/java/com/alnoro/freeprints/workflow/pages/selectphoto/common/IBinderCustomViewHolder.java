/*
 * Holders receive their grid item untyped, as a plain Object.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

/**
 * A view holder that binds itself to one item of the picker grid.
 */
public interface IBinderCustomViewHolder {
    void BinderCustomViewHolder(Object item);
}
