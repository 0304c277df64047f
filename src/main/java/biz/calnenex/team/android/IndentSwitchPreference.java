/*
 * A SwitchPreferenceCompat whose constructors pass straight to the superclass and whose binding
 * indents the title and summary by 32 dp from the start edge.
 */
package biz.calnenex.team.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import app.bridge.AndroidUtils;

@SuppressWarnings("unused")
public class IndentSwitchPreference extends SwitchPreferenceCompat
{
  public IndentSwitchPreference(Context context)
  {
    super(context);
  }

  public IndentSwitchPreference(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public IndentSwitchPreference(Context context, AttributeSet attributeSet, int i)
  {
    super(context, attributeSet, i);
  }

  public IndentSwitchPreference(Context context, AttributeSet attributeSet, int i, int i2)
  {
    super(context, attributeSet, i, i2);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder)
  {
    // The base binding runs first, so the title and summary views are in place before their
    // padding is changed.
    super.onBindViewHolder(holder);

    TextView title   = (TextView) holder.findViewById(android.R.id.title);
    TextView summary = (TextView) holder.findViewById(android.R.id.summary);

    int pixels = (int) AndroidUtils.dpToPx(32);

    // setPaddingRelative sets the start side, which is the right side in right-to-left layouts,
    // and it also sets top, end and bottom padding to 0.
    title.setPaddingRelative(pixels, 0, 0, 0);
    summary.setPaddingRelative(pixels, 0, 0, 0);
  }
}
