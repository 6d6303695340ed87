// Stand-in for Meta Audience Network's AdIconView, not the real library: a plain view where the
// ad's icon goes.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdIconView extends View {
    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
