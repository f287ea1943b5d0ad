// Stand-in for a Chartboost SDK internal under its obfuscated name b.b_2 (no registry serves it), as the bundled
// d/w.java (animation manager) reads it: b = the transition direction.
package com.chartboost.sdk.b;

public class b_2 {
    public int b;
}
