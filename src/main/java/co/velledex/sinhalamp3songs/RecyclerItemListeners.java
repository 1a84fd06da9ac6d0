/*
 * Only a holder for two callback interfaces; the private constructor stops the holder itself from
 * being created.
 */
package co.velledex.sinhalamp3songs;

import android.view.ContextMenu;

/**
 * What a list screen is told of its rows: a tap on a row and a row's context menu.
 */
public final class RecyclerItemListeners {

    private RecyclerItemListeners() {
    }

    public interface EpisodeClickListener {
        void onItemClick(int position);
    }

    public interface EpisodeContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }
}
