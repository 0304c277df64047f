/*
 * Builds a LayoutInflater whose Factory2 creates views by tag name. The recognized framework
 * widget names go to the matching create methods inherited from WidgetInflater, and every other
 * name goes to createDefaultView. The factory's constructor is private, so instances come from
 * createInflater.
 */
package app.lock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import app.inflater.WidgetInflater;

public class InflaterFactories {
    public static LayoutInflater createInflater(Context ctx) {
        // Every tag inflated through the returned inflater is first offered to
        // ThemedViewFactory.onCreateView.
        LayoutInflater inflater = LayoutInflater.from(ctx);
        inflater.setFactory2(new ThemedViewFactory());
        return inflater;
    }

    /**
     * Creates the known widgets through the inherited create methods;
     * any other name goes to createDefaultView.
     */
    public static class ThemedViewFactory extends WidgetInflater implements LayoutInflater.Factory2 {

        private ThemedViewFactory() {}

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // The parent view is ignored, so both overloads create the same view for a given name,
            // context and attributes.
            return onCreateView(name, context, attrs);
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            View view;
            // Names match exactly, so only the short tag forms hit a case; a fully qualified tag
            // such as a support or custom class name falls to the default branch.
            switch (name) {
                case "ImageView":
                    view = createImageView(context, attrs);
                    break;

                case "ImageButton":
                    view = createImageButton(context, attrs);
                    break;

                case "TextView":
                    view = createTextView(context, attrs);
                    break;

                case "Button":
                    view = createButton(context, attrs);
                    break;

                case "EditText":
                    view = createEditText(context, attrs);
                    break;

                case "Spinner":
                    view = createSpinner(context, attrs);
                    break;

                case "MultiAutoCompleteTextView":
                    view = createMultiAutoCompleteTextView(context, attrs);
                    break;

                case "CheckBox":
                    view = createCheckBox(context, attrs);
                    break;

                case "RadioButton":
                    view = createRadioButton(context, attrs);
                    break;

                case "CheckedTextView":
                    view = createCheckedTextView(context, attrs);
                    break;

                case "AutoCompleteTextView":
                    view = createAutoCompleteTextView(context, attrs);
                    break;

                case "RatingBar":
                    view = createRatingBar(context, attrs);
                    break;

                case "SeekBar":
                    view = createSeekBar(context, attrs);
                    break;

                default:
                    // Note that the argument order here differs from the create methods above: the
                    // name comes second.
                    view = createDefaultView(context, name, attrs);
            }
            return view;
        }
    }
}
