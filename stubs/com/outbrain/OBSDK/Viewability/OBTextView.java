// Stand-in for the Outbrain SDK's OBTextView, the widget title view it tracks for viewability (bundled as
// com.outbrain.OBSDK; no registry serves it): a plain TextView here.
package com.outbrain.OBSDK.Viewability;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class OBTextView extends TextView {
    public OBTextView(Context context) {
        super(context);
    }

    public OBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
