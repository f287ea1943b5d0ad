/*
 * Holds the watch-URL prefix to which a bare YouTube video ID is appended.
 */
package app.seltera.outbrain;

public class YouTubeLinks {

    public static String watchUrlPrefix = "https://www.youtube.com/watch?v=";

}
