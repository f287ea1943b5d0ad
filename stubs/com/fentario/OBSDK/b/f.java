// Stand-in for the Outbrain SDK's RecommendationsListener under its obfuscated name b.f (bundled as
// com.fentario.OBSDK; no registry serves it): a(response) on success, a(error) on failure.
package com.fentario.OBSDK.b;

import com.fentario.OBSDK.a.h;

public interface f {
    void a(h response);

    void a(Exception error);
}
