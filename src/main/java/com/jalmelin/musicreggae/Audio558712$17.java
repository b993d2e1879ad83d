package com.jalmelin.musicreggae;

final class Audio558712$17
implements TrackInfoCallback {
    final /* synthetic */ Audio558712 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio558712$17(Audio558712 audio558712, AudioItem audioItem) {
        this.this$0 = audio558712;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio558712.clearTrackInfoItem(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // When no track info arrives, artist, album and year are blanked rather than left from an
        // earlier track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio558712.buildTrackInfoMessage(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio558712.clearTrackInfoTask(this.this$0);
        this.this$0.showDialog(2);
    }
}
