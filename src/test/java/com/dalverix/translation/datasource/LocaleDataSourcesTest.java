package com.dalverix.translation.datasource;

import static org.junit.Assert.assertEquals;

import com.dalverix.standin.StandInHttp;
import com.dalverix.standin.StandInRule;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * J24 the locale datasources on the site of tcc/site.json: the target locales of a page
 * (dalverix/classic/datasource/locales) and all configured locales (.../locales/all).
 */
public class LocaleDataSourcesTest {

    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule("/tcc/site.json");

    private static String get(String url) throws Exception {
        StandInHttp.Response r = STAND_IN.http.get(url);
        assertEquals(r.toString(), 200, r.status);
        return r.body;
    }

    /** The page comes from the dialog's path info (editor.html/<page>.html) or from the path parameter. */
    @Test
    public void targetLocalesOfThePageByName() throws Exception {
        String siteLocales = "[{\"text\":\"French (France)\",\"value\":\"fr_fr\"},{\"text\":\"German (Germany)\",\"value\":\"de_de\"}]";
        assertEquals(siteLocales, get("/apps/tcc-ui/locales.html/content/site/en/about.html"));
        assertEquals(siteLocales, get("/apps/tcc-ui/locales.json?path=/content/site/en"));
        assertEquals("[]", get("/apps/tcc-ui/locales.json?path=/content/other"));
    }

    /** Each locale once, though two configs name de_de; two locales of one display name both stay. */
    @Test
    public void allConfiguredLocalesByNameThenCode() throws Exception {
        assertEquals("[{\"text\":\"French (France)\",\"value\":\"fr_fr\"},{\"text\":\"German (*)\",\"value\":\"de\"},"
                + "{\"text\":\"German (Germany)\",\"value\":\"de_de\"},{\"text\":\"Norwegian (Norway)\",\"value\":\"nb_no\"},"
                + "{\"text\":\"Norwegian (Norway)\",\"value\":\"no_no\"}]", get("/apps/tcc-ui/all.json"));
    }
}
