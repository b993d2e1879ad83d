package com.jalmelin.musicreggae;

import android.widget.Toast;

final class Audio558712$19
implements Runnable {
    final /* synthetic */ Audio558712 this$0;

    Audio558712$19(Audio558712 audio558712) {
        this.this$0 = audio558712;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast; a duration of 1 shows it long.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
