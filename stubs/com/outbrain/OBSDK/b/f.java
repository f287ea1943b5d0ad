// Stand-in for the Outbrain SDK's RecommendationsListener under its obfuscated name b.f (bundled as
// com.outbrain.OBSDK; no registry serves it): a(response) on success, a(error) on failure.
package com.outbrain.OBSDK.b;

import com.outbrain.OBSDK.a.h;

public interface f {
    void a(h response);

    void a(Exception error);
}
