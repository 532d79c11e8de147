/*
 * Decides which portal addresses the embedded app may open as pages or load as resources, and
 * builds the app's own addresses on the configured origin. Every public check follows one path:
 * trusted parses and gates scheme, host, port and path; rootPath limits pages to the site root;
 * parameters decodes the query into an ordered map; then a per-view rule checks it. Most rules go
 * through sectionAddress and appAddress, which allow only a listed set of keys and fix app, embed
 * and lang. The only state is the immutable origin, so instances can be reused.
 */
package com.tellera.football;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Pattern;

/**
 * One instance per origin; every method reads only the final origin and static tables, so call
 * order never matters.
 */
final class PortalPages {
    /**
     * Bottom-navigation targets; destination maps each to a start address and selectedTab maps an
     * address back to one.
     */
    enum Tab {
        SECTIONS,
        SUBSCRIPTIONS,
        SPACE,
        REGISTRATION,
        SERVICES,
        SETTINGS
    }

    /**
     * Keys are matched after percent-decoding, so an encoded letter such as %61 passes as "a" but
     * a decoded space or dot fails.
     */
    private static final Pattern QUERY_KEY = Pattern.compile("[A-Za-z0-9_]+");
    /**
     * Lowercase letter first, then up to 79 of lowercase, digit or hyphen, so 1 to 80 characters
     * in all; "9a" and "A" fail.
     */
    private static final Pattern SLUG = Pattern.compile("[a-z][a-z0-9-]{0,79}");
    /**
     * Exactly 32 lowercase hex digits; uppercase hex is rejected.
     */
    private static final Pattern CONTENT_ID = Pattern.compile("[0-9a-f]{32}");
    /**
     * Accepts 1 through 10000 with no leading zero: "1", "9999" and "10000" pass, while "0", "01"
     * and "10001" fail.
     */
    private static final Pattern PAGE_NUMBER = Pattern.compile("[1-9][0-9]{0,3}|10000");
    private static final Pattern AVATAR_VERSION = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * A positive decimal with at most ten digits and no leading zero.
     */
    private static final Pattern GUIDANCE_ID = Pattern.compile("[1-9][0-9]{0,9}");
    /**
     * Each *_KEYS list caps which query keys a view may carry: appAddress fails on any key outside
     * the list, while listed keys stay optional unless a checker requires them.
     */
    private static final List<String> CHECKOUT_KEYS =
        Arrays.asList("view", "section", "service", "renew", "cycles", "app", "embed", "lang");
    /**
     * Used only in manualCheckout, and only when renew=1 is written out explicitly.
     */
    private static final List<String> RENEWAL_CYCLES = Arrays.asList("1", "2", "3");
    private static final List<String> COMMUNITY_KEYS =
        Arrays.asList("view", "section", "tab", "profile", "page", "app", "embed", "lang");
    private static final List<String> COMMUNITY_TABS = Arrays.asList(
        "videos", "members", "personal", "guidance", "services", "about", "texts", "mine"
    );
    private static final List<String> COMMUNITY_MEDIA_KEYS =
        Arrays.asList("view", "section", "clip", "profile", "asset");
    private static final List<String> SIMPLE_KEYS = Arrays.asList("view", "app", "embed", "lang");
    private static final List<String> LEGAL_KEYS =
        Arrays.asList("view", "app", "embed", "lang", "legal");
    private static final List<String> SPACE_SECTION_KEYS =
        Arrays.asList("view", "section", "tab", "app", "embed", "lang");
    private static final List<String> SERVICES_KEYS = Arrays.asList(
        "view", "section", "app", "embed", "lang", "youth_tool",
        "market_governorate", "market_activity", "market_age"
    );
    private static final List<String> YOUTH_SERVICE_TOOLS =
        Arrays.asList("progress", "profile", "academies");
    /**
     * The leading empty string lets an absent or blank governorate filter pass in sectionServices.
     */
    private static final List<String> ACADEMY_GOVERNORATES = Arrays.asList(
        "", "damietta", "cairo", "giza", "alexandria", "aswan", "asyut", "beheira",
        "beni-suef", "dakahlia", "faiyum", "gharbia", "ismailia", "kafr-el-sheikh",
        "luxor", "matrouh", "minya", "monufia", "new-valley", "north-sinai",
        "port-said", "qalyubia", "qena", "red-sea", "sharqia", "sohag",
        "south-sinai", "suez"
    );
    /**
     * As with governorates, the empty entry makes the activity filter optional.
     */
    private static final List<String> ACADEMY_ACTIVITIES =
        Arrays.asList("", "foundation", "development", "girls", "goalkeeping");
    /**
     * Ages 3 through 100: "3", "42" and "100" pass; "2", "03" and "101" fail.
     */
    private static final Pattern ACADEMY_AGE = Pattern.compile("[3-9]|[1-9][0-9]|100");
    private static final List<String> SPACE_SECTION_TABS =
        Arrays.asList("services", "guidance");
    /**
     * Community tabs and section-setup targets that isPrivateSpace treats as the member's own
     * space.
     */
    private static final List<String> PRIVATE_TABS =
        Arrays.asList("personal", "guidance", "services", "mine");
    private static final List<String> SECTION_SETUP_KEYS =
        Arrays.asList("view", "section", "next", "edit", "app", "embed", "lang");
    private static final List<String> SECTION_SETUP_NEXT =
        Arrays.asList("section", "personal", "guidance", "services", "settings");
    private static final List<String> SUBSCRIPTION_KEYS =
        Arrays.asList("view", "tab", "app", "embed", "lang");
    private static final List<String> SUBSCRIPTION_TABS = Arrays.asList("new", "mine");
    private static final List<String> SETTINGS_TABS =
        Arrays.asList("account", "activity", "payments");
    private static final List<String> AVATAR_KEYS = Arrays.asList("view", "v");
    private static final List<String> PAYMENT_STORE_LINKS = Arrays.asList(
        "https://apps.apple.com/eg/app/ana-vodafone/id437564823",
        "https://apps.apple.com/eg/app/instapay-egypt/id1592108795",
        "https://play.google.com/store/apps/details?id=com.emeint.android.myservices",
        "https://play.google.com/store/apps/details?id=com.egyptianbanks.instapay"
    );
    static final String SUPPORT_EMAIL = "mailto:info@portal.example";

    /**
     * Supplies the host and port that trusted compares against, and its string form prefixes every
     * built address.
     */
    private final URI origin;

    /**
     * URI.create throws IllegalArgumentException on a malformed origin, so a bad configured value
     * fails here.
     */
    PortalPages(final String configuredOrigin) {
        origin = URI.create(configuredOrigin);
    }

    /**
     * Any language other than "ar", including null, falls back to "en"; the query is appended
     * straight after the origin string, so "fr" gives origin + "?app=1&embed=1&lang=en".
     */
    String home(final String language) {
        return origin.toString() + "?app=1&embed=1&lang=" + ("ar".equals(language) ? "ar" : "en");
    }

    /**
     * SECTIONS adds a fragment instead of a view, so its address is the home query followed by
     * "#catalog".
     */
    String destination(final Tab tab, final String language, final boolean isSubscribed) {
        final String base = home(language);
        switch (tab) {
            case SECTIONS:
                return base + "#catalog";
            case SPACE:
                return base + "&view=space";
            case SUBSCRIPTIONS:
                // Subscribed users open their own list, others the offer list.
                return base + "&view=subscriptions&tab=" + (isSubscribed ? "mine" : "new");
            case REGISTRATION:
                return base + "&view=section&section=registration";
            case SERVICES:
                return base + "&view=section-services";
            case SETTINGS:
                return base + "&view=settings";
            default:
                return base;
        }
    }

    String account(final String language) {
        return home(language) + "&view=account";
    }

    String notifications(final String language) {
        return home(language) + "&view=notifications";
    }

    /**
     * Returns false for anything trusted rejects, any non-root path, a query parameters refuses,
     * or any preview key; a missing view counts as "home".
     */
    boolean allowsPage(final String address) {
        final URI target = trusted(address);
        if (target == null || !rootPath(target)) return false;
        final Map<String, String> values = parameters(target);
        if (values == null || values.containsKey("preview")) return false;
        switch (values.getOrDefault("view", "home")) {
            // These views are accepted with no limit on their other keys.
            case "support":
            case "fees":
            case "home":
            case "about":
            case "track":
            case "section":
                return true;
            // An explicit tab must be one of SPACE_SECTION_TABS; absent, it counts as "services".
            case "space-section":
                return sectionAddress(values, SPACE_SECTION_KEYS)
                    && SPACE_SECTION_TABS.contains(values.getOrDefault("tab", "services"));
            case "community":
                return community(values);
            case "account":
                switch (values.getOrDefault("mode", "")) {
                    case "":
                    case "forgot-password":
                    case "reset-password":
                    case "verify":
                    case "verify-email":
                    case "register":
                    case "profile":
                        return true;
                    default:
                        return false;
                }
            case "privacy":
            case "terms":
                // legal may be omitted, but if present it must be "1".
                return appAddress(values, LEGAL_KEYS) && "1".equals(values.getOrDefault("legal", "1"));
            case "space":
            case "section-videos":
            case "notifications":
                return appAddress(values, SIMPLE_KEYS);
            case "section-services":
                // With a section key the stricter sectionServices rules apply; without one only
                // the simple keys are allowed.
                if (values.containsKey("section")) return sectionServices(target, values);
                return appAddress(values, SIMPLE_KEYS);
            case "settings":
                return appAddress(values, SUBSCRIPTION_KEYS)
                    && SETTINGS_TABS.contains(values.getOrDefault("tab", "account"));
            case "checkout":
                return manualCheckout(target, values);
            case "section-setup":
                return sectionSetup(values);
            case "subscriptions":
                return appAddress(values, SUBSCRIPTION_KEYS)
                    && SUBSCRIPTION_TABS.contains(values.getOrDefault("tab", "new"));
            case "delete-account":
                switch (values.getOrDefault("mode", "")) {
                    case "":
                    case "verify":
                    case "confirm":
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Applies the manualCheckout rules only when view is "checkout" itself, unlike allowsPage
     * where a missing view means home.
     */
    boolean isManualCheckout(final String address) {
        final URI target = trusted(address);
        final Map<String, String> values = target == null || !rootPath(target) ? null : parameters(target);
        return values != null
            && "checkout".equals(values.get("view"))
            && manualCheckout(target, values);
    }

    /**
     * The link must equal one of the fixed store addresses exactly, character for character, and
     * the page showing it must itself be a manual checkout.
     */
    boolean allowsPaymentStoreLink(final String linkAddress, final String checkoutAddress) {
        return PAYMENT_STORE_LINKS.contains(linkAddress) && isManualCheckout(checkoutAddress);
    }

    boolean isCommunity(final String address) {
        final URI target = trusted(address);
        final Map<String, String> values = target == null || !rootPath(target) ? null : parameters(target);
        return values != null
            && "community".equals(values.get("view"))
            && community(values);
    }

    /**
     * A community page counts only with an explicit private tab: tab is read with get, so the
     * default "videos" tab is never private; section-setup likewise needs next written out.
     */
    boolean isPrivateSpace(final String address) {
        final URI target = trusted(address);
        final Map<String, String> values = target == null || !rootPath(target) ? null : parameters(target);
        if (values == null) return false;
        final String view = values.get("view");
        final String tab = values.get("tab");
        return ("space-section".equals(view) && sectionAddress(values, SPACE_SECTION_KEYS))
            || ("community".equals(view) && community(values) && PRIVATE_TABS.contains(tab))
            || ("section-setup".equals(view)
                && sectionSetup(values)
                && PRIVATE_TABS.contains(values.get("next")));
    }

    /**
     * next defaults to "section"; edit, if present, must be "1", and next=settings additionally
     * needs edit=1 spelled out, so "next=settings" alone fails while "next=settings&edit=1"
     * passes.
     */
    private static boolean sectionSetup(final Map<String, String> values) {
        final String next = values.getOrDefault("next", "section");
        return sectionAddress(values, SECTION_SETUP_KEYS)
            && SECTION_SETUP_NEXT.contains(next)
            && (!"settings".equals(next) || "1".equals(values.get("edit")))
            && "1".equals(values.getOrDefault("edit", "1"));
    }

    /**
     * Market filters are only allowed with the academies tool; any other tool, or no tool, fails
     * as soon as a market key is present.
     */
    private static boolean sectionServices(final URI target, final Map<String, String> values) {
        if (!sectionAddress(values, SERVICES_KEYS)) return false;
        final boolean marketPresent = values.containsKey("market_governorate")
            || values.containsKey("market_activity")
            || values.containsKey("market_age");
        final String tool = values.get("youth_tool");
        if (tool == null) return !marketPresent;
        // A tool needs section=youth, a listed tool name, and either no fragment or exactly
        // "member-youth-" plus the tool, for example "#member-youth-academies".
        if (!"youth".equals(values.get("section"))
            || !YOUTH_SERVICE_TOOLS.contains(tool)
            || (target.getFragment() != null
            && !target.getFragment().equals("member-youth-" + tool))) {
            return false;
        }
        if (!"academies".equals(tool)) return !marketPresent;
        // Absent filters read as empty, which the lists and the age check accept;
        // "section=youth&youth_tool=academies&market_age=12&market_governorate=" passes.
        final String age = values.getOrDefault("market_age", "");
        final String governorate = values.getOrDefault("market_governorate", "");
        final String activity = values.getOrDefault("market_activity", "");
        return ACADEMY_GOVERNORATES.contains(governorate)
            && ACADEMY_ACTIVITIES.contains(activity)
            && (age.isEmpty() || ACADEMY_AGE.matcher(age).matches());
    }

    boolean isSettingsAccount(final String address) {
        final URI target = trusted(address);
        final Map<String, String> values = target == null || !rootPath(target) ? null : parameters(target);
        return values != null
            && "settings".equals(values.get("view"))
            && appAddress(values, SUBSCRIPTION_KEYS)
            && "account".equals(values.getOrDefault("tab", "account"));
    }

    /**
     * Relative addresses are resolved against origin first, and the resolved absolute string is
     * returned on success so the caller loads a full address.
     */
    String avatarAddress(final String address) {
        try {
            final String resolved = origin.resolve(address).toString();
            final URI target = trusted(resolved);
            final Map<String, String> values = target == null || !rootPath(target) ? null : parameters(target);
            return values != null
                && "account-avatar".equals(values.get("view"))
                && profileAvatar(target, values)
                ? resolved : null;
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Needs no fragment, a slug section and a slug service; service defaults to empty, so it is
     * effectively required.
     */
    private static boolean manualCheckout(final URI target, final Map<String, String> values) {
        final String cycles = values.get("cycles");
        // cycles is accepted only next to an explicit renew=1: "renew=1&cycles=2" passes,
        // "cycles=2" alone fails, and "renew=0" fails outright.
        return target.getRawFragment() == null
            && sectionAddress(values, CHECKOUT_KEYS)
            && SLUG.matcher(values.getOrDefault("service", "")).matches()
            && "1".equals(values.getOrDefault("renew", "1"))
            && (cycles == null
            || ("1".equals(values.get("renew")) && RENEWAL_CYCLES.contains(cycles)));
    }

    /**
     * tab defaults to "videos" and page to "1"; profile, when given, must be a 32-hex content id.
     */
    private static boolean community(final Map<String, String> values) {
        return sectionAddress(values, COMMUNITY_KEYS)
            && COMMUNITY_TABS.contains(values.getOrDefault("tab", "videos"))
            && (!values.containsKey("profile") || CONTENT_ID.matcher(values.get("profile")).matches())
            && PAGE_NUMBER.matcher(values.getOrDefault("page", "1")).matches();
    }

    /**
     * section is required, since its default empty string does not match SLUG.
     */
    private static boolean sectionAddress(
        final Map<String, String> values,
        final List<String> allowedKeys
    ) {
        return SLUG.matcher(values.getOrDefault("section", "")).matches()
            && appAddress(values, allowedKeys);
    }

    /**
     * lang defaults to "ar"; app and embed may be omitted but must be "1" if present, so
     * "view=space&lang=fr" or "view=space&embed=0" fails.
     */
    private static boolean appAddress(final Map<String, String> values, final List<String> allowedKeys) {
        final String language = values.getOrDefault("lang", "ar");
        return allowedKeys.containsAll(values.keySet())
            && "1".equals(values.getOrDefault("app", "1"))
            && "1".equals(values.getOrDefault("embed", "1"))
            && ("ar".equals(language) || "en".equals(language));
    }

    /**
     * Only the view and the absence of preview are checked; other keys are not limited.
     */
    boolean isSupport(final String address) {
        final URI target = trusted(address);
        final Map<String, String> values = target == null || !rootPath(target) ? null : parameters(target);
        return values != null
            && !values.containsKey("preview")
            && "support".equals(values.get("view"));
    }

    /**
     * Resources off the root path bypass query checks entirely and are matched by path alone.
     */
    boolean allowsResource(final String address) {
        final URI target = trusted(address);
        if (target == null) return false;
        if (!rootPath(target)) {
            final String path = target.getPath();
            return path.startsWith("/assets/")
                || "/sw.js".equals(path)
                || "/manifest.webmanifest".equals(path)
                || "/manifest-en.webmanifest".equals(path);
        }
        final Map<String, String> values = parameters(target);
        if (values == null || values.containsKey("preview")) return false;
        switch (values.getOrDefault("view", "home")) {
            case "media":
            case "catalogue":
            case "native-session":
            case "training-media":
                return true;
            case "community-media":
                return communityMedia(target, values);
            case "account-avatar":
                return profileAvatar(target, values);
            case "guidance-media":
                // size 2 with view already "guidance-media" means the only other key is id, as in
                // "view=guidance-media&id=42".
                return target.getRawFragment() == null
                    && values.size() == 2
                    && GUIDANCE_ID.matcher(values.getOrDefault("id", "")).matches();
            default:
                // Falls back to the page rules, which parse the address a second time.
                return allowsPage(address);
        }
    }

    /**
     * An avatar needs a profile id and no clip; otherwise, with asset absent, "cover" or "image",
     * a clip id is needed and profile is forbidden.
     */
    private static boolean communityMedia(final URI target, final Map<String, String> values) {
        if (target.getRawFragment() != null
            || !COMMUNITY_MEDIA_KEYS.containsAll(values.keySet())
            || !SLUG.matcher(values.getOrDefault("section", "")).matches()) {
            return false;
        }
        final String asset = values.get("asset");
        if ("avatar".equals(asset)) {
            return !values.containsKey("clip")
                && CONTENT_ID.matcher(values.getOrDefault("profile", "")).matches();
        }
        return (asset == null || "cover".equals(asset) || "image".equals(asset))
            && !values.containsKey("profile")
            && CONTENT_ID.matcher(values.getOrDefault("clip", "")).matches();
    }

    /**
     * Only view and v are allowed; v, when present, is 1 to 128 characters of letters, digits,
     * underscore or hyphen.
     */
    private static boolean profileAvatar(final URI target, final Map<String, String> values) {
        return target.getRawFragment() == null
            && AVATAR_KEYS.containsAll(values.keySet())
            && (!values.containsKey("v") || AVATAR_VERSION.matcher(values.get("v")).matches());
    }

    /**
     * Addresses that allowsPage rejects are replaced by home, so parameters cannot return null
     * below and URI.create cannot fail on a string that trusted already parsed.
     */
    String nativeAddress(final String address, final String language) {
        if (!allowsPage(address)) return home(language);
        final URI target = URI.create(address);
        final Map<String, String> values = parameters(target);
        // Overwriting an existing key keeps its original position in the LinkedHashMap, while
        // added keys go to the end, so the rebuilt query keeps the page's own order.
        values.put("app", "1");
        values.put("embed", "1");
        values.put("lang", "ar".equals(language) ? "ar" : "en");
        // Values are re-encoded with URLEncoder, so a space decoded from %20 comes back as "+";
        // the raw fragment is carried over unchanged.
        final StringJoiner query = new StringJoiner("&");
        for (final Map.Entry<String, String> value : values.entrySet()) {
            query.add(encode(value.getKey()) + "=" + encode(value.getValue()));
        }
        return origin.toString()
            + "?"
            + query
            + (target.getRawFragment() == null ? "" : "#" + target.getRawFragment());
    }

    /**
     * Unlike the checks above, this skips rootPath, so any path on the origin with a parseable
     * query still maps to a tab; unusable addresses give SECTIONS.
     */
    Tab selectedTab(final String address) {
        final URI target = trusted(address);
        final Map<String, String> values = target == null ? null : parameters(target);
        if (values == null) return Tab.SECTIONS;
        switch (values.getOrDefault("view", "home")) {
            case "space-section":
            case "community":
            case "space":
            case "section-videos":
                return Tab.SPACE;
            case "section-services":
                return Tab.SERVICES;
            case "section-setup":
                // next defaults to "section", which is not private, so without next=personal,
                // guidance or mine the tab falls through to SECTIONS.
                switch (values.getOrDefault("next", "section")) {
                    case "services":
                        return Tab.SERVICES;
                    case "settings":
                        return Tab.SETTINGS;
                    default:
                        return isPrivateSpace(address) ? Tab.SPACE : Tab.SECTIONS;
                }
            case "subscriptions":
            case "fees":
            case "checkout":
                return Tab.SUBSCRIPTIONS;
            case "section":
                return "registration".equals(values.get("section"))
                    ? Tab.REGISTRATION : Tab.SECTIONS;
            case "account":
            case "settings":
            case "track":
            case "delete-account":
                return Tab.SETTINGS;
            case "home":
            default:
                return Tab.SECTIONS;
        }
    }

    /**
     * Returns the lang parameter only when it is exactly "ar" or "en"; otherwise null, letting the
     * caller keep its current language.
     */
    String requestedLanguage(final String address) {
        final URI target = trusted(address);
        final Map<String, String> values = target == null ? null : parameters(target);
        final String language = values == null ? null : values.get("lang");
        return "ar".equals(language) || "en".equals(language) ? language : null;
    }

    /**
     * Fragments are ignored, so "/?view=space#a" and "/?view=space#b" count as the same document;
     * host and port already match through trusted.
     */
    boolean sameDocument(final String first, final String second) {
        final URI firstUri = trusted(first);
        final URI secondUri = trusted(second);
        return firstUri != null
            && secondUri != null
            && firstUri.getPath().equals(secondUri.getPath())
            && Objects.equals(firstUri.getRawQuery(), secondUri.getRawQuery());
    }

    // Accepts only https addresses on the configured host and port, without user info or path tricks.
    private URI trusted(final String address) {
        // Null or over 8192 characters is rejected before parsing.
        if (address == null || address.length() > 8192) {
            return null;
        }
        try {
            final URI target = new URI(address);
            final String path = target.getPath();
            // Requiring the decoded path to equal the raw path rejects any percent-encoded path,
            // and comparing with normalize rejects "." and ".." segments.
            return "https".equalsIgnoreCase(target.getScheme())
                && origin.getHost().equalsIgnoreCase(target.getHost())
                && target.getRawUserInfo() == null
                && port(target) == port(origin)
                && path != null
                && path.equals(target.getRawPath())
                && target.normalize().getPath().equals(path)
                ? target : null;
        } catch (final URISyntaxException ignored) {
            return null;
        }
    }

    private static int port(final URI target) {
        return target.getPort() < 0 ? 443 : target.getPort();
    }

    private static boolean rootPath(final URI target) {
        return "/".equals(target.getPath()) || target.getPath().isEmpty();
    }

    // Returns null for malformed keys, duplicate keys or ';' separators.
    private static Map<String, String> parameters(final URI target) {
        final Map<String, String> values = new LinkedHashMap<>();
        // A missing or empty query gives an empty map rather than null, so callers read every
        // key's default.
        if (target.getRawQuery() == null || target.getRawQuery().isEmpty()) {
            return values;
        }
        if (target.getRawQuery().contains(";")) return null;
        // The -1 limit keeps trailing empty pairs, so "view=home&" yields an empty key, fails
        // QUERY_KEY and makes the whole query null.
        for (final String pair : target.getRawQuery().split("&", -1)) {
            final int separator = pair.indexOf('=');
            // A pair with no '=' is stored with an empty value; keys are checked after decoding,
            // so "+" in a key decodes to a space and fails.
            final String key = decode(separator < 0 ? pair : pair.substring(0, separator));
            final String value = separator < 0 ? "" : decode(pair.substring(separator + 1));
            if (!QUERY_KEY.matcher(key).matches() || values.put(key, value) != null) {
                return null;
            }
        }
        return values;
    }

    /**
     * URLDecoder also turns "+" into a space and throws IllegalArgumentException on malformed
     * escapes such as "%zz"; the checked exception cannot occur for UTF-8.
     */
    private static String decode(final String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (final UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Used only by nativeAddress to rebuild queries; UTF-8 is always supported, so the wrapped
     * exception does not occur.
     */
    private static String encode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
