/*
 * A broadcast receiver whose onReceive ignores every intent it is given; it holds no state.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
  }
}
