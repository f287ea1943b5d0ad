// Stand-in for a Chartboost SDK internal under its obfuscated name f (no registry serves it), as the bundled
// d/w.java (animation manager) calls it: d(impression) tells the impression's view controller that it is shown.
package com.chartboost.sdk;

import com.chartboost.sdk.b.d;

public interface f {
    void d(d impression);
}
