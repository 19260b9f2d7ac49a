/*
 * A plain view whose constructors all install the same striped background drawable from
 * BackgroundHack, so it looks the same whether inflated from XML or created in code.
 */
package de.tum.mw.fsmb.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that draws the striped background.
 */
@SuppressWarnings("unused")
public class ListSeparator extends View {
    public ListSeparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackground();
    }

    public ListSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground();
    }

    public ListSeparator(Context context) {
        super(context);
        setBackground();
    }

    @SuppressWarnings("deprecation")
    private void setBackground() {
        // setBackgroundDrawable is deprecated, which is why this method suppresses the warning.
        setBackgroundDrawable(BackgroundHack.getStripedBackground(getResources(), true));
    }
}
