package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast14199ErrorRunnable implements Runnable {
    final Podcast14199 this$0;

    Podcast14199ErrorRunnable(Podcast14199 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
