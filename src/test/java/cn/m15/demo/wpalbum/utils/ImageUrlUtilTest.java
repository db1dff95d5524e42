/*
 * Checks ImageUrlUtil.getThumb at the width boundaries: 480 gives the 480 variant, 481 to 720 give
 * the 720 one, 721 gives 1080, and 1440, wider than all of them, still gets 1080.
 */
package cn.m15.demo.wpalbum.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageUrlUtilTest {

    @Test
    public void thumbIsTheSmallestVariantCoveringTheWidth() {
        assertEquals("a_480x.webp", ImageUrlUtil.getThumb("a", 480));
        assertEquals("a_720x.webp", ImageUrlUtil.getThumb("a", 481));
        assertEquals("a_720x.webp", ImageUrlUtil.getThumb("a", 720));
        assertEquals("a_1080x.webp", ImageUrlUtil.getThumb("a", 721));
        assertEquals("a_1080x.webp", ImageUrlUtil.getThumb("a", 1440));
    }
}
