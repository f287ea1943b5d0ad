// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (a jar Google ships outside any
// registry). There is no YouTube service here, so the fragment is the player itself: initialize() hands its listener
// a player on the main thread, and the fragment's view is a plain placeholder showing the loaded video's id (on dark
// grey while playing, on black otherwise). loadVideo tells the app's listeners the video loaded and started, play and
// pause report to them, all on the main thread as the service's events come. It has no fullscreen mode: it plays in
// its view, and answers each setFullscreen with onFullscreen(false).
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Player player = new Player();
    private TextView placeholder;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        placeholder = new TextView(inflater.getContext());
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        player.draw();
        return placeholder;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private String videoId;
        private boolean playing;
        private OnFullscreenListener fullscreenListener;
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;

        void draw() {
            if (placeholder != null) {
                placeholder.setText(videoId);
                placeholder.setBackgroundColor(playing ? Color.DKGRAY : Color.BLACK);
            }
        }

        @Override
        public void loadVideo(final String id) {
            videoId = id;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                        stateListener.onLoaded(id);
                    }
                    play();
                    if (stateListener != null) stateListener.onVideoStarted();
                }
            });
        }

        @Override
        public void play() {
            playing = videoId != null;
            draw();
            if (playing && playbackListener != null) playbackListener.onPlaying();
        }

        @Override
        public void pause() {
            playing = false;
            draw();
            if (playbackListener != null) playbackListener.onPaused();
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void release() {
            // The player still answers every call after release here, and keeps its other
            // listeners; the real player cannot be used once released.
            playing = false;
            fullscreenListener = null;
            draw();
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (fullscreenListener != null) fullscreenListener.onFullscreen(false);
                }
            });
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void addFullscreenControlFlag(int flag) {
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
