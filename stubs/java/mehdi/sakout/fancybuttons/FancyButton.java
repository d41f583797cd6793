/*
 * Stand-in for FancyButtons' FancyButton (not served by any registry): a plain
 * android.widget.Button, so android:text and the rest of the TextView attributes from the layout
 * apply, and setText, setTextColor, setBackgroundColor, setEnabled, setOnClickListener and
 * setVisibility behave as on any button.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
