package com.jalmelin.musicreggae;

final class Audio558712$18
implements Runnable {
    final /* synthetic */ Audio558712 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio558712$18(Audio558712 audio558712, AudioItem audioItem) {
        this.this$0 = audio558712;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This is the fallback when no track info is available. It fills the same fields as the
        // info callback with empty artist, album and year, then shows dialog 2.
        this.this$0.removeDialog(3);
        Audio558712.clearTrackInfoItem(this.this$0);
        Audio558712.clearTrackInfoTask(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio558712.buildTrackInfoMessage(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
