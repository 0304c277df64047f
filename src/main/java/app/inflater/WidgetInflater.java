package app.inflater;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatViewInflater;

/**
 * AppCompat's widget inflater; names it does not know are left to the LayoutInflater (null).
 */
public class WidgetInflater extends AppCompatViewInflater {

    protected View createDefaultView(Context context, String name, AttributeSet attrs) {
        return createView(context, name, attrs);
    }
}
