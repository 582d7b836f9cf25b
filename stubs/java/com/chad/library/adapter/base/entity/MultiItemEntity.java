// Stands in for BaseRecyclerViewAdapterHelper 2.x's MultiItemEntity (served on JitPack only).
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
