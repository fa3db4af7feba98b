/*
 * Removes the owner's dialog 3, then shows a long toast with the unable_to_get_track_info message,
 * using the owner as the toast's context.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast11630ErrorRunnable implements Runnable {
   final Podcast11630 owner;

   Podcast11630ErrorRunnable(Podcast11630 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
