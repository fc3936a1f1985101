/*
 * Fallback run when no track info is available: it closes dialog 3 and the refresh progress, fills
 * the owner's info fields from the item alone, then opens dialog 2. It leaves trackInfoTask and
 * trackInfoItem as they are.
 */
package com.mivorio.dev676590.app682354;

final class Audio283912NoTrackInfoRunnable implements Runnable {
    final Audio283912 owner;
    final AudioItem item;

    Audio283912NoTrackInfoRunnable(Audio283912 audio283912, AudioItem audioitem) {
        this.owner = audio283912;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshProgress();
        // Shows the item's own title and description with empty artist, album, genre and notes.
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoNotes = "";
        this.owner.infoDescription = this.item.description;
        // Both are set before showDialog(2), so the dialog opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
