/*
 * Forwards broadcasts carrying the update install result action to AppUpdater.installResult and
 * ignores every other intent.
 */
package app.obsavio.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateResultReceiver
    extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (AppUpdater.INSTALL_RESULT
        .equals(intent.getAction())) {
      AppUpdater.installResult(intent);
    }
  }
}
