/*
 * Tests PortalPages against one fixed origin, covering its address checks, its address builders
 * and its page classifiers. Most cases go through check, which turns each relative address into an
 * absolute one under the origin and asserts that allowsPage or allowsResource gives the expected
 * answer. The other tests call the builders (avatarAddress, nativeAddress, destination) and the
 * classifiers (selectedTab, requestedLanguage, sameDocument, the is* checks) directly. JUnit 4
 * builds a new test instance for each test method, so every test gets its own pages object.
 */
package com.tellera.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;
import org.junit.Test;

public class PortalPagesTest {
    /**
     * The trailing slash matters because relative cases are joined to it by plain concatenation,
     * so "?view=about" queries the root and "" is the origin itself.
     */
    private static final String ORIGIN = "https://www.portal.example/";
    /**
     * Thirty-two lower-case hex characters, used as a clip or profile identifier; the upper-cased
     * copy is refused.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.egyptianbanks.instapay";
    /**
     * Used as the current page when testing payment store links; a store link from any other view,
     * such as fees, is refused.
     */
    private static final String CHECKOUT = ORIGIN + "?view=checkout&section=youth&service=camp";
    private final PortalPages pages = new PortalPages(ORIGIN);

    /** Each address is relative to the origin unless it names its own scheme. */
    private static void check(final Predicate<String> rule, final boolean expected, final String... addresses) {
        for (final String address : addresses) {
            // The address is the assertion message, so a failure names the case. Any address
            // starting with "http" (https too) is used unchanged.
            assertEquals(address, expected, rule.test(address.startsWith("http") ? address : ORIGIN + address));
        }
    }

    @Test
    public void trustedGatesSchemeHostPortUserInfoPathAndLength() {
        // The host is matched without regard to case, and an explicit default port 443 counts as
        // no port.
        check(pages::allowsPage, true, "?view=about", "https://WWW.portal.example:443/?view=about", "");
        // Refused in turn for plain http, a bare host, a non-default port, user info and a path
        // off the root ("about?view=about" becomes /about).
        check(pages::allowsPage, false,
            "http://www.portal.example/?view=about",
            "https://portal.example/?view=about",
            "https://www.portal.example:8443/?view=about",
            "https://user@www.portal.example/?view=about",
            "about?view=about");
        // Off the root, resources are matched by path alone, so only trusted's path checks refuse.
        check(pages::allowsResource, true, "assets/app.js");
        // Percent escapes and dot segments in a path are refused rather than normalised.
        check(pages::allowsResource, false, "assets/%61pp.js", "assets/../sw.js", "assets/./app.js");
        // Length limit worked through: ORIGIN is 27 characters and padding is 14, so 8192 - 27 -
        // 14 = 8151 letters make an address of exactly 8192 characters, which passes, and one more
        // letter fails.
        final String padding = "?view=about&x=";
        check(pages::allowsPage, true, padding + "a".repeat(8192 - ORIGIN.length() - padding.length()));
        check(pages::allowsPage, false, padding + "a".repeat(8193 - ORIGIN.length() - padding.length()));
        // A null address is refused rather than throwing.
        assertFalse(pages.allowsPage(null));
    }

    @Test
    public void parametersRefuseMalformedQueries() {
        // Parameter names are percent-decoded before matching, and a parameter with no "=" is
        // allowed.
        check(pages::allowsPage, true, "?%76iew=about", "?view=about&flag");
        // Refused in turn: a repeated name, a semicolon separator, a plus inside a name, a bad
        // escape, a trailing "&" and an unknown parameter on about.
        check(pages::allowsPage, false,
            "?view=about&view=about", "?view=about;x=1", "?vi+ew=about",
            "?view=about&x=%zz", "?view=about&", "?view=about&preview=1");
    }

    @Test
    public void allowsPageAppliesEachViewsRule() {
        // Each view has its own rule. Track takes any extra parameter, community allows page
        // 10000, and the youth academies tool allows an empty governorate and its own fragment.
        check(pages::allowsPage, true,
            "?view=track&anything=1",
            "?view=space-section&section=youth&tab=guidance",
            "?view=community&section=youth&tab=members&profile=" + ID + "&page=10000",
            "?view=account&mode=verify-email",
            "?view=terms&legal=1",
            "?view=space&app=1&embed=1&lang=en",
            "?view=section-services",
            "?view=section-services&section=youth&youth_tool=academies&market_age=12&market_governorate=",
            "?view=section-services&section=youth&youth_tool=academies#member-youth-academies",
            "?view=section-services&section=youth&youth_tool=profile",
            "?view=settings&tab=payments",
            "?view=checkout&section=youth&service=camp&renew=1&cycles=2",
            "?view=section-setup&section=youth&next=settings&edit=1",
            "?view=subscriptions&tab=mine",
            "?view=delete-account&mode=confirm");
        // Boundary failures: page 10001, an upper-case profile, legal=0, lang=fr, embed=0,
        // market_age=101, a fragment naming another tool and section adults. Checkout accepts
        // cycles only with renew=1 and up to 2, needs a service and takes no fragment.
        // Section-setup with next needs edit=1. Unknown views are refused.
        check(pages::allowsPage, false,
            "?view=space-section&section=youth&tab=videos",
            "?view=space-section&tab=services",
            "?view=community&section=youth&page=10001",
            "?view=community&section=youth&profile=" + ID.toUpperCase(),
            "?view=account&mode=admin",
            "?view=privacy&legal=0",
            "?view=space&lang=fr",
            "?view=space&embed=0",
            "?view=section-services&youth_tool=academies",
            "?view=section-services&section=youth&youth_tool=progress&market_age=12",
            "?view=section-services&section=youth&market_activity=girls",
            "?view=section-services&section=youth&youth_tool=academies&market_age=101",
            "?view=section-services&section=youth&youth_tool=academies&market_governorate=paris",
            "?view=section-services&section=youth&youth_tool=academies#member-youth-progress",
            "?view=section-services&section=adults&youth_tool=academies",
            "?view=settings&tab=videos",
            "?view=checkout&section=youth&service=camp&cycles=2",
            "?view=checkout&section=youth&service=camp&renew=0",
            "?view=checkout&section=youth&service=camp&renew=1&cycles=4",
            "?view=checkout&section=youth",
            "?view=checkout&section=youth&service=camp#pay",
            "?view=section-setup&section=youth&next=settings",
            "?view=section-setup&section=youth&edit=0",
            "?view=subscriptions&tab=old",
            "?view=delete-account&mode=now",
            "?view=unknown");
    }

    @Test
    public void allowsResourceMatchesPathsAndMediaViews() {
        // Resources include the service worker and manifest paths at the root, any training-media
        // query, community-media with either a clip or a profile plus an asset, avatar versions
        // made of letters, digits, "_" and "-", a numeric guidance id, and ordinary pages such as
        // about.
        check(pages::allowsResource, true,
            "sw.js", "manifest-en.webmanifest", "?view=training-media&any=1",
            "?view=community-media&section=youth&clip=" + ID + "&asset=cover",
            "?view=community-media&section=youth&profile=" + ID + "&asset=avatar",
            "?view=account-avatar&v=abc_-1",
            "?view=guidance-media&id=42",
            "?view=about");
        // Refused: paths outside assets, clip and profile together, a fragment, a 129-character
        // version, unknown or extra parameters, and guidance id 0.
        check(pages::allowsResource, false,
            "scripts/app.js",
            "?view=media&preview=1",
            "?view=community-media&section=youth&clip=" + ID + "&profile=" + ID,
            "?view=community-media&section=youth&clip=" + ID + "&profile=" + ID + "&asset=avatar",
            "?view=community-media&section=youth&clip=" + ID + "#top",
            "?view=account-avatar&v=" + "a".repeat(129),
            "?view=account-avatar&size=2",
            "?view=guidance-media&id=42&x=1",
            "?view=guidance-media&id=0",
            "?view=unknown");
    }

    @Test
    public void avatarAddressResolvesRelativeAddressesOrRefuses() {
        // A root-relative address is resolved against the origin, and an absolute same-origin one
        // is returned as given. Another view, another host or a bad escape gives null.
        assertEquals(ORIGIN + "?view=account-avatar&v=2", pages.avatarAddress("/?view=account-avatar&v=2"));
        assertEquals(ORIGIN + "?view=account-avatar", pages.avatarAddress(ORIGIN + "?view=account-avatar"));
        assertNull(pages.avatarAddress("?view=account"));
        assertNull(pages.avatarAddress("https://cdn.example/?view=account-avatar"));
        assertNull(pages.avatarAddress("/?view=account-avatar&v=%zz"));
    }

    @Test
    public void nativeAddressKeepsOrderReencodesAndFallsBackToHome() {
        // An existing lang keeps its position with the new value, and app and embed are appended
        // after it.
        assertEquals(ORIGIN + "?view=space&lang=en&app=1&embed=1",
            pages.nativeAddress(ORIGIN + "?view=space&lang=ar", "en"));
        // With no lang, it is appended after app and embed. The section value is decoded and
        // re-encoded as form data (space to "+", "/" to "%2F"), and the fragment is kept.
        assertEquals(ORIGIN + "?view=section&section=a+b%2Fc&app=1&embed=1&lang=ar#catalog",
            pages.nativeAddress(ORIGIN + "?view=section&section=a%20b/c#catalog", "ar"));
        // An unknown view falls back to the home page, and the unsupported "fr" becomes "en".
        assertEquals(pages.home("en"), pages.nativeAddress(ORIGIN + "?view=unknown", "fr"));
    }

    @Test
    public void destinationAndSelectedTabAgree() {
        // Round trip for every tab: the built destination must pass allowsPage and map back to the
        // same tab.
        for (final PortalPages.Tab tab : PortalPages.Tab.values()) {
            final String address = pages.destination(tab, "ar", false);
            assertTrue(address, pages.allowsPage(address));
            assertEquals(tab, pages.selectedTab(address));
        }
        // With the flag set, app, embed and lang come before the view parameters, and "fr" is
        // replaced by "en".
        assertEquals(ORIGIN + "?app=1&embed=1&lang=en&view=subscriptions&tab=mine",
            pages.destination(PortalPages.Tab.SUBSCRIPTIONS, "fr", true));
    }

    @Test
    public void selectedTabBranches() {
        // A path off the root gives SPACE whatever the view.
        assertEquals(PortalPages.Tab.SPACE, pages.selectedTab(ORIGIN + "other?view=community"));
        // For section-setup the next parameter picks the tab. Without next it is SECTIONS, and
        // next=personal gives SPACE.
        assertEquals(PortalPages.Tab.SERVICES, pages.selectedTab(ORIGIN + "?view=section-setup&next=services"));
        assertEquals(PortalPages.Tab.SETTINGS, pages.selectedTab(ORIGIN + "?view=section-setup&next=settings"));
        assertEquals(PortalPages.Tab.SPACE, pages.selectedTab(ORIGIN + "?view=section-setup&section=youth&next=personal"));
        assertEquals(PortalPages.Tab.SECTIONS, pages.selectedTab(ORIGIN + "?view=section-setup&section=youth"));
        assertEquals(PortalPages.Tab.SUBSCRIPTIONS, pages.selectedTab(ORIGIN + "?view=checkout"));
        assertEquals(PortalPages.Tab.SECTIONS, pages.selectedTab(ORIGIN + "?view=section&section=youth"));
        assertEquals(PortalPages.Tab.SETTINGS, pages.selectedTab(ORIGIN + "?view=delete-account"));
        // An http address is not on the origin and gets SECTIONS, not the SETTINGS its view would
        // give.
        assertEquals(PortalPages.Tab.SECTIONS, pages.selectedTab("http://www.portal.example/?view=settings"));
    }

    @Test
    public void languageDocumentAndPageKindChecks() {
        // A language is reported only for an origin address that also has a view.
        assertEquals("ar", pages.requestedLanguage(ORIGIN + "?view=about&lang=ar"));
        assertNull(pages.requestedLanguage(ORIGIN + "?lang=fr"));
        assertNull(pages.requestedLanguage("https://cdn.example/?lang=ar"));
        // Addresses that differ only in their fragment are the same document. Another view or
        // another host is not.
        assertTrue(pages.sameDocument(ORIGIN + "?view=space#a", ORIGIN + "?view=space#b"));
        assertFalse(pages.sameDocument(ORIGIN + "?view=space", ORIGIN + "?view=about"));
        assertFalse(pages.sameDocument(ORIGIN + "?view=space", "https://cdn.example/?view=space"));
        // The store link must match exactly, with no extra parameter, and must be opened from the
        // checkout page.
        assertTrue(pages.allowsPaymentStoreLink(STORE, CHECKOUT));
        assertFalse(pages.allowsPaymentStoreLink(STORE + "&x=1", CHECKOUT));
        assertFalse(pages.allowsPaymentStoreLink(STORE, ORIGIN + "?view=fees"));
        // Support accepts arbitrary extras except preview.
        assertTrue(pages.isSupport(ORIGIN + "?view=support&any=1"));
        assertFalse(pages.isSupport(ORIGIN + "?view=support&preview=1"));
        assertTrue(pages.isCommunity(ORIGIN + "?view=community&section=youth"));
        assertFalse(pages.isCommunity(ORIGIN + "?section=youth&tab=videos"));
        // Settings counts as the account page only without a tab.
        assertTrue(pages.isSettingsAccount(ORIGIN + "?view=settings"));
        assertFalse(pages.isSettingsAccount(ORIGIN + "?view=settings&tab=payments"));
    }
}
