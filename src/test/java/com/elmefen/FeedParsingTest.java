/*
 * Feeds XML strings through CommonXMLHandler.updateByInputStream and checks the AdRoot it builds:
 * banner fields, tracker URLs, expanded content, and the banner-type mapping. The shared parse
 * helper hands the string straight to the handler and casts its result to AdRoot. The macro test
 * instead uses a single handler for the replacement, the parse and getADID, so the expected id and
 * the filled-in id come from the same handler.
 */
package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.CommonXMLHandler.AdRoot.Banner.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad feed as the SDK parses it (SimpleBasedHandler's non-strict read with its macros). */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AdRoot parse(String xml) throws Exception {
        return (AdRoot) new CommonXMLHandler().updateByInputStream(AdRoot.class, context, xml).getAdrootValue();
    }

    @Test
    public void aFullFeedParsesAndUnknownElementsAreSkipped() throws Exception {
        // The extra element has no matching field, so the feed checks that unknown tags are
        // skipped; the CDATA section must come out as plain text.
        AdRoot ad = parse("<adroot><banner><bannerid>42</bannerid><banner_type>crazyad</banner_type>"
                + "<banner_width>320</banner_width><banner_height>480</banner_height>"
                + "<banner_content_type>html</banner_content_type><banner_content_url><![CDATA[<p>hi</p>]]></banner_content_url>"
                + "<banner_content_zip>a.zip</banner_content_zip><isCached>true</isCached><user_interaction>YES</user_interaction>"
                + "<close_button>NO</close_button><adalignment>topleft,10</adalignment><mraid>1</mraid>"
                + "<autodismiss>5</autodismiss><fc_dura>60</fc_dura><extra>x</extra></banner>"
                + "<tracker><view_tracker_url>v</view_tracker_url><click_tracker_url>c</click_tracker_url>"
                + "<viewability_tracker_url>va</viewability_tracker_url><activity_tracker_url>a</activity_tracker_url>"
                + "<comscore_url>cs</comscore_url><thirdparty_view_tracker><thirdparty_view_tracker_url>t</thirdparty_view_tracker_url>"
                + "</thirdparty_view_tracker></tracker>"
                + "<expended_content><expended_content_type>inapp</expended_content_type>"
                + "<expended_content_url>http://x/landing</expended_content_url></expended_content></adroot>");

        assertEquals(42, ad.banner.bannerid);
        assertEquals(ContentType.crazyad, ad.banner.getBannerType());
        assertEquals(320, ad.banner.banner_width);
        assertEquals(480, ad.banner.banner_height);
        assertEquals("html", ad.banner.banner_content_type);
        assertEquals("<p>hi</p>", ad.banner.banner_content_url);
        assertEquals("a.zip", ad.banner.banner_content_zip);
        // The isCached text becomes a boolean, while the YES and NO flags stay as raw strings.
        assertEquals(true, ad.banner.isCached);
        assertEquals("YES", ad.banner.user_interaction);
        assertEquals("NO", ad.banner.close_button);
        assertEquals("topleft,10", ad.banner.adalignment);
        assertEquals(1, ad.banner.mraid);
        assertEquals(5, ad.banner.autodismiss);
        assertEquals(60, ad.banner.fc_dura);
        // The five tracker URLs are joined into one string so a single assertion covers them all.
        assertEquals("v c va a cs", ad.tracker.view_tracker_url + " " + ad.tracker.click_tracker_url + " "
                + ad.tracker.viewability_tracker_url + " " + ad.tracker.activity_tracker_url + " " + ad.tracker.comscore_url);
        assertEquals("inapp", ad.expended_content.expended_content_type);
        assertEquals("http://x/landing", ad.expended_content.expended_content_url);
    }

    @Test
    public void theAdIdMacroIsFilledBeforeParsing() throws Exception {
        CommonXMLHandler handler = new CommonXMLHandler();
        // The placeholder in the query is replaced with the ad id before the XML is parsed, so the
        // parser never sees the macro.
        String xml = handler.adIDReplacementMacro(context,
                "<adroot><tracker><view_tracker_url>http://x/v?aid=%25AID%25</view_tracker_url></tracker></adroot>");
        AdRoot ad = (AdRoot) handler.updateByInputStream(AdRoot.class, context, xml).getAdrootValue();

        // No advertising-id service under Robolectric: the id made once and kept is used.
        assertEquals("http://x/v?aid=" + handler.getADID(context), ad.tracker.view_tracker_url);
    }

    @Test
    public void aFeedWithoutBannerHasNoBannerAndUnknownTypesMapToUnknown() throws Exception {
        // An adroot without a banner element leaves banner null, not an empty banner.
        assertNull(parse("<adroot></adroot>").banner);
        // An unrecognised type name and a missing banner_type both map to ContentType.unknown
        // rather than failing.
        assertEquals(ContentType.unknown, parse("<adroot><banner><banner_type>popunder</banner_type></banner></adroot>")
                .banner.getBannerType());
        assertEquals(ContentType.unknown, parse("<adroot><banner></banner></adroot>").banner.getBannerType());
    }
}
