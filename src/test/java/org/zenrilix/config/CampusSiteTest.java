/*
 * Exercises CampusSite's address rules and SchoolDirectory parsing. One test checks which site
 * definitions create refuses and how it normalises the accepted ones. Another checks that the
 * portal and login URL checks reflect whichever site was last installed. A third checks that one
 * bad school makes the whole directory fail to parse. CampusSite keeps the installed site in
 * static state, so every test clears it afterwards.
 */
package org.zenrilix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class CampusSiteTest {
    private static final String VPN = "https://vpn.campus.example.edu";
    private static final String LIST = "https://portal.campus.example.edu/notices";

    /**
     * Runs after each test so a site installed by one test never affects the "nothing installed"
     * check in another.
     */
    @After
    public void clearSite() {
        CampusSite.clear();
    }

    @Test
    public void createHoldsAddressesToTheRulesTheScreenStates() {
        // Each refused call breaks one rule. Here the domain is given with a scheme, and on the
        // next line the VPN is plain http.
        refused("https://campus.example.edu", VPN, LIST, "");
        refused("campus.example.edu", "http://vpn.campus.example.edu", LIST, "");
        // "evilcampus.example.edu" ends with the domain's text but is not a subdomain of it, so a
        // plain suffix match would accept it wrongly.
        refused("campus.example.edu", VPN, "https://evilcampus.example.edu/notices", "");
        // A port other than the scheme's default, user info, and a query string are each refused
        // on an otherwise valid portal list URL.
        refused("campus.example.edu", VPN, "https://portal.campus.example.edu:8443/notices", "");
        refused("campus.example.edu", VPN, "https://user@portal.campus.example.edu/notices", "");
        refused("campus.example.edu", VPN, LIST + "?ticket=ST-1", "");
        // An http login URL is refused, and all-empty input is refused rather than producing an
        // empty site.
        refused("campus.example.edu", VPN, LIST, "http://sso.campus.example.edu/login");
        refused("", "", "", "");

        CampusSite.Profile site = CampusSite.create(" Campus.Example.EDU ", VPN,
                "HTTP://Portal.Campus.Example.edu:80/notices", "http://portal.campus.example.edu/login");
        assertEquals("campus.example.edu", site.domain);
        assertEquals("http://portal.campus.example.edu/notices", site.portalListUrl);
        // scopeId depends on the VPN address: adding "/portal" to it gives a different scope,
        // while the same four inputs give the same scope again.
        assertNotEquals(site.scopeId, CampusSite.create("campus.example.edu", VPN + "/portal",
                site.portalListUrl, site.loginUrl).scopeId);
        assertEquals(site.scopeId, CampusSite.create("campus.example.edu", VPN, site.portalListUrl,
                site.loginUrl).scopeId);
    }

    @Test
    public void portalAndLoginChecksFollowTheInstalledSite() {
        // With no site installed, even the list URL itself is refused.
        assertFalse(CampusSite.allowsPortalUrl(LIST));
        CampusSite.install(CampusSite.create("campus.example.edu", VPN, LIST, "https://sso.campus.example.edu/login"));

        // Host matching ignores case, and other paths and queries on the portal host pass. The sso
        // host and port 8080 do not count as the portal.
        assertTrue(CampusSite.allowsPortalUrl("http://PORTAL.campus.example.edu/detail?id=1"));
        assertFalse(CampusSite.allowsPortalUrl("https://sso.campus.example.edu/login"));
        assertFalse(CampusSite.allowsPortalUrl("https://portal.campus.example.edu:8080/"));
        // The https sso login URL passes even with a query string. An http login URL passes on the
        // portal host but not on the sso host.
        assertTrue(CampusSite.allowsLoginUrl("https://sso.campus.example.edu/login?service=x"));
        assertTrue(CampusSite.allowsLoginUrl("http://portal.campus.example.edu/login"));
        assertFalse(CampusSite.allowsLoginUrl("http://sso.campus.example.edu/login"));
    }

    @Test
    public void oneInvalidSchoolRejectsTheWholeDirectoryAndSearchMatchesNameOrDomain() {
        String school = "{\"name\":\"示例大学\",\"domain\":\"campus.example.edu\",\"vpn_url\":\"" + VPN
                + "\",\"portal_list_url\":\"" + LIST + "\"}";
        String directory = "{\"format\":\"campus-reader-directory\",\"version\":1,\"schools\":[" + school;
        try {
            // The second copy of the school switches its VPN to http. The whole parse fails, and
            // the message starts with that school's name followed by a full-width colon.
            SchoolDirectory.parse(directory + "," + school.replace("https://vpn", "http://vpn") + "]}");
            fail("a school with an http VPN was accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("示例大学："));
        }
        SchoolDirectory parsed = SchoolDirectory.parse(directory + "]}");
        // Search matches the domain regardless of case and the name by substring, and a word found
        // in neither returns nothing.
        assertEquals(1, parsed.search("EXAMPLE.edu").size());
        assertEquals(1, parsed.search("示例").size());
        assertEquals(0, parsed.search("其他").size());
    }

    private static void refused(String domain, String vpn, String list, String login) {
        try {
            CampusSite.create(domain, vpn, list, login);
            fail("accepted " + domain + " " + vpn + " " + list + " " + login);
        } catch (IllegalArgumentException expected) {
            // refused as it should be
        }
    }
}
