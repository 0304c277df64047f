/*
 * Carries out a Locale-style plugin action on the protection service. onFire reads the command
 * from the bundle and the service state from RamPrefs. When the service is stopped, the three lock
 * commands start it and quit is ignored. Otherwise each command becomes a Lock, Unlock or Stop
 * request, with toggle choosing by the current state.
 */
package biz.calnenex.team.touchprotector.features.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import app.locale.receiver.PluginFireReceiver;

import app.settings2.RamPrefs;

import tasker.TaskerAction;

public class TaskerFireReceiver extends PluginFireReceiver {

  public static void setComponentEnabled(boolean enable)
  {
    Context context = AppContext.getInstance();
    ComponentName c = new ComponentName(context, TaskerFireReceiver.class);
    PackageManager pm = context.getPackageManager();
    int flag = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    pm.setComponentEnabledSetting(c, flag, PackageManager.DONT_KILL_APP);
  }


  @Override
  public boolean isAsync()
  {
    return false;
  }


  @Override
  public boolean isValid(Bundle bundle)
  {
    // Whether a bundle is valid is left wholly to TaskerAction's own check.
    return new TaskerAction(bundle).isValid();
  }


  @Override
  public void onFire(Context context, Bundle bundle)
  {
    boolean stopped = "Stopped".equals(RamPrefs.getString("TPService.State"));

    String command = new TaskerAction(bundle).getCommand();

    if(stopped)
    {
      // -1 marks an unknown command, which matches no case below and so does nothing.
      int commandCode = -1;
      switch(command)
      {
        case "lock.lock":
          commandCode = 0;
          break;

        case "lock.unlock":
          commandCode = 1;
          break;

        case "lock.toggle":
          commandCode = 2;
          break;

        case "app.quit":
          commandCode = 3;
          break;
      }

      // lock commands start the service, quit does nothing
      switch(commandCode)
      {
        case 0:
        case 1:
        case 2:
          // Every lock command, toggle included, only starts the service with Tasker as the
          // source; no Lock or Unlock request follows in this call.
          TPService.start("Tasker");
          break;
      }

      return;
    }


    // These codes are separate from those in the stopped branch: here toggle is 1 and unlock is 2.
    int commandCode = -1;
    switch(command)
    {
      case "lock.lock":
        commandCode = 0;
        break;

      case "lock.unlock":
        commandCode = 2;
        break;

      case "lock.toggle":
        commandCode = 1;
        break;

      case "app.quit":
        commandCode = 3;
        break;
    }

    String action = "Stop";

    switch(commandCode)
    {
      case 0:
        action = "Lock";
        break;

      case 2:
        action = "Unlock";
        break;

      case 1:
        // The state is read again, so a Stopped value seen at this point still maps to Lock;
        // Locked becomes Unlock, Unlocked becomes Lock, and any other state sends nothing.
        String tpserviceState = RamPrefs.getString("TPService.State");
        switch(tpserviceState)
        {
          case "Stopped":
              action = "Lock";
              break;

          case "Locked":
              action = "Unlock";
              break;

          case "Unlocked":
              action = "Lock";
              break;

          default:
            return;
        }
        break;

      case 3:
        action = "Stop";
        break;

      default:
        // An unknown command, code -1, returns without sending a request.
        return;
    }

    TPService.requestNormal(action, "Tasker");
  }
}
