// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (a jar Google ships outside any registry).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult { SUCCESS, SERVICE_MISSING }
