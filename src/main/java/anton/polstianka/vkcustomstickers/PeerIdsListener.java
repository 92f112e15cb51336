/*
 * Receives the peer ids chosen in a SendDialog and starts CrazyTypingService with them. The
 * comment callback does nothing.
 */
package anton.polstianka.vkcustomstickers;

import android.content.Intent;

import anton.polstianka.vkcustomstickers.views.SendDialog;

import java.util.ArrayList;

class PeerIdsListener implements SendDialog.OnPeerIds {
    final StartActivity activity;

    PeerIdsListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPeerIds(ArrayList<Integer> ids) {
        Intent intent = new Intent(activity, CrazyTypingService.class);
        // The list travels as an Integer array under the extra key "ids". An empty list gives an
        // empty array.
        intent.putExtra("ids", ids.toArray(new Integer[ids.size()]));
        activity.startService(intent);
    }

    @Override
    public void onComment() {

    }
}
