// Stands in for BaseRecyclerViewAdapterHelper 2.x's SectionMultiEntity (served on JitPack only): a section row that also has an item type.
package com.chad.library.adapter.base.entity;

public abstract class SectionMultiEntity<T> extends SectionEntity<T> implements MultiItemEntity {

    public SectionMultiEntity(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SectionMultiEntity(T t) {
        super(t);
    }
}
