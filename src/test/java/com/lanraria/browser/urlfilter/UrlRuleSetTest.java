package com.lanraria.browser.urlfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlRuleSetTest {

    private static UrlRule rule(String json) throws Exception {
        return new UrlRule(new JSONObject(json));
    }

    @Test
    public void firstMatchingRuleDecidesElseTheDefault() throws Exception {
        List<UrlRule> rules = new ArrayList<>();
        rules.add(rule("{\"scheme\": \"https\", \"authority\": \"intranet.example\", \"path\": \"/admin*\", \"allowed\": false}"));
        rules.add(rule("{\"scheme\": \"http*\", \"authority\": \"*.example\"}"));
        UrlRuleSet surfArea = new UrlRuleSet(rules, false);

        assertFalse(surfArea.getRule("https://intranet.example/admin/users").isAllowed());
        assertTrue(surfArea.getRule("https://INTRANET.example/news?id=1").isAllowed());
        assertTrue(surfArea.getRule("http://shop.example").isAllowed());
        assertFalse(surfArea.getRule("ftp://shop.example/").isAllowed());
        assertFalse(surfArea.getRule("https://other.test/").isAllowed());

        // The JSON given back is the rule as it was set.
        assertEquals("/admin*", rules.get(0).toJson().getString("path"));
        assertFalse(new UrlRule(rules.get(0).toJson()).isAllowed());
    }
}
