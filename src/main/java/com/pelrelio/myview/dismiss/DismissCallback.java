package com.pelrelio.myview.dismiss;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

/**
 * Called once per batch, after all animations end, with items in ascending position order.
 */
public interface DismissCallback<ItemType> {

    /**
     * Called once the give set of items were dismissed.
     *
     * @param listView  The originating {@link ListView}.
     * @param dismissedItems An array of dismissedItems dismissed items
     */

    void onDismiss(@NonNull ViewGroup listView,
                   @NonNull ListDismissCollapser.PendingItem<ItemType>[] dismissedItems);
}
