// Stand-in for Meta Audience Network's MediaView, not the real library: a plain view where the
// ad's image or video goes.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaView extends View {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
