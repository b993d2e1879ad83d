package com.jalmelin.musicreggae;

final class Audio558712$16
implements MetadataFetcher.Listener {
    final /* synthetic */ Audio558712 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio558712$16(Audio558712 audio558712, AudioItem audioItem) {
        this.this$0 = audio558712;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        Audio558712.showShoutcastInfo(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only statuses -1 and -3 record the url as the last one checked. Every other status is
        // ignored.
        switch (status) {
            case -1:
            case -3: {
                this.this$0.lastCheckedUrl = url;
            }
        }
    }
}
