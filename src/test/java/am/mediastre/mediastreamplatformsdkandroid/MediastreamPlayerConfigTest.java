/*
 * Checks that getAdQueryString starts as "?mobile=true" and adds each custom attribute as
 * "&custom.name=value", in call order.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediastreamPlayerConfigTest {
    @Test
    public void adQueryStringJoinsAttributesInCallOrder() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("?mobile=true", config.getAdQueryString());
        config.addAdCustomAttribute("a", "b");
        // A repeated key is appended again, not replaced, so both values appear.
        config.addAdCustomAttribute("a", "c");
        assertEquals("?mobile=true&custom.a=b&custom.a=c", config.getAdQueryString());
    }
}
