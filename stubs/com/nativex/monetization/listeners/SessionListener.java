// Stand-in for the NativeX SDK's SessionListener (no registry serves it).
package com.nativex.monetization.listeners;

public interface SessionListener {
    void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId);
}
