/*
 * Edit screen for a Locale-style plugin action. Tapping one of four buttons stores the matching
 * TaskerAction command and finishes the activity, and getResultBundle and getResultBlurb then
 * report that choice. setComponentEnabled lets other code switch the activity on or off in the
 * package manager.
 */
package biz.calnenex.team.touchprotector.features.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.R;

import com.twofortyfouram.locale.sdk.client.ui.activity.AbstractPluginActivity;

import tasker.TaskerAction;

public class TaskerEditActivity extends AbstractPluginActivity {

  private View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // A tap on an id outside these four cases leaves task as it was but still finishes.
      switch(v.getId())
      {
        case R.id.lock_lock:
          task = new TaskerAction("lock.lock");
          break;

        case R.id.lock_unlock:
          task = new TaskerAction("lock.unlock");
          break;

        case R.id.lock_toggle:
          task = new TaskerAction("lock.toggle");
          break;

        case R.id.app_quit:
          task = new TaskerAction("app.quit");
          break;

      }

      finish();
    }
  };

  /**
   * Stays null until a button is tapped, for example when the screen is left with Back; the result
   * getters then give an empty blurb and a null bundle.
   */
  private TaskerAction task = null;


  @Override
  public String getResultBlurb(Bundle input)
  {
    return task == null ? "" : task.getBlurb();
  }


  @Override
  public Bundle getResultBundle()
  {
    return task == null ? null : task.getResultBundle();
  }


  @Override
  public boolean isBundleValid(Bundle bundle)
  {
    // No earlier bundle is ever reported as valid, so a previous choice is not restored, and
    // onPostCreateWithPreviousResult below is empty as well.
    return false;
  }


  @Override
  public void onPostCreateWithPreviousResult(Bundle bundle, String blurb)
  {
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
     setContentView(R.layout.features_tasker_edit_activity);

    findViewById(R.id.lock_lock).setOnClickListener(clickListener);
    findViewById(R.id.lock_unlock).setOnClickListener(clickListener);
    findViewById(R.id.lock_toggle).setOnClickListener(clickListener);
    findViewById(R.id.app_quit).setOnClickListener(clickListener);
  }


  public static void setComponentEnabled(boolean enable)
  {
    Context context = AppContext.getInstance();
    ComponentName c = new ComponentName(context, TaskerEditActivity.class);
    PackageManager pm = context.getPackageManager();
    int flag = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    // DONT_KILL_APP applies the new state without stopping the app's running process.
    pm.setComponentEnabledSetting(c, flag, PackageManager.DONT_KILL_APP);
  }
}
