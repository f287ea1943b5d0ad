/*
 * Names six image categories, each with a fixed int code from 0 to 5 returned by getValue.
 */
package app.utils;

public enum ImageType {
    TYPE_CONTENT_IMAGE(0),
    TYPE_CHANNEL_IMAGE(1),
    TYPE_CASHOUT_IMAGE(2),
    TYPE_THEME_POSTER(3),
    TYPE_THEME_IMAGE(4),
    TYPE_DEFAULT_IMAGE(5);
    private final int value;
    ImageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
