package com.lanraria.browser.sitecoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SiteCoachFilterTest {

    private SiteCoachFilter filter(boolean domains, boolean keywords, String... categories) throws Exception {
        return new SiteCoachFilter(RuntimeEnvironment.getApplication(), domains, keywords, new HashSet<>(Set.of(categories)));
    }

    @Test
    public void domainsOfConfiguredCategoriesAreBlocked() throws Exception {
        SiteCoachFilter filter = filter(true, false, "2");
        Classification casino = filter.classify("https://www.casino.example/tables");
        assertFalse(casino.isAccessAllowed());
        assertEquals("casino.example", casino.getMatch().getKeyword());
        assertEquals("Gambling", casino.getMatch().getContent());
        // A port in the address does not get past the domain list.
        assertFalse(filter.classify("https://casino.example:8443/tables").isAccessAllowed());
        assertTrue(filter.classify("https://games.example/").isAccessAllowed());
        assertTrue(filter.classify("https://unknown.example/").isAccessAllowed());
        assertEquals(Set.of("2"), filter.getAllowedCategories());

        // Changing the categories takes effect at once, cached answers included.
        filter.setCategories(new HashSet<>(Set.of("7")));
        assertTrue(filter.classify("https://www.casino.example/tables").isAccessAllowed());
        assertFalse(filter.classify("https://games.example/").isAccessAllowed());
        filter.close();
    }

    @Test
    public void pageKeywordsBlockTheUrlOnceReported() throws Exception {
        SiteCoachFilter filter = filter(false, true, "2");
        String url = "https://blog.example/post";
        // Keyword filtering alone knows nothing before the page reports its text.
        assertNull(filter.classify(url));
        Classification page = filter.updateSite(new PageInfo(url, url, "Weekend", "travel", "We played poker all night."));
        assertFalse(page.isAccessAllowed());
        assertEquals("body", page.getMatch().getSource());
        assertFalse(filter.classify(url).isAccessAllowed());

        String other = "https://blog.example/recipes";
        assertTrue(filter.updateSite(new PageInfo(other, other, "Soup", "cooking", "Onions and carrots.")).isAccessAllowed());
        filter.clearCache();
        assertNull(filter.classify(url));
        filter.close();
    }
}
