package cn.m15.demo.wpalbum.utils;

public class ImageUrlUtil {

    /**
     * The URL of the image's smallest fixed thumbnail that covers the width: 480, 720 or 1080, e.g.
     * 600 gives "_720x.webp" and 1440 gives "_1080x.webp".
     */
    public static String getThumb(String url, int width) {
        // Appends to whatever URL is given. A width of 0 or less gets the 480 size.
        if (width <= 480) {
            url += "_480x.webp";
        } else if (width <= 720) {
            url += "_720x.webp";
        } else {
            url += "_1080x.webp";
        }
        return url;
    }
}
