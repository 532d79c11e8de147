/*
 * Robolectric tests that start MainActivity and drive it the way a user and the WebView would.
 * They click views found by their label, call the installed WebViewClient, chrome client and
 * JavaScript interface directly, then check the address last loaded, any started intents and the
 * latest toast. Each test gets a fresh activity from start(). The expected addresses fix both the
 * portal origin and PortalPages's rules, such as the app and embed flags it appends after a link's
 * own query. The avatar fetch is answered by an in-memory https handler.
 */
package com.tellera.football;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayDeque;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The English home address; the app and embed flags come before the language.
     */
    private static final String HOME = "https://www.portal.example/?app=1&embed=1&lang=en";
    /**
     * A checkout page, the current page from which the store link is expected to open outside.
     */
    private static final String CHECKOUT = "https://www.portal.example/?view=checkout&section=youth&service=camp";
    /**
     * An external store link, refused from ordinary pages.
     */
    private static final String STORE = "https://apps.apple.com/eg/app/instapay-egypt/id1592108795";
    /** What the https handler below serves, read by the avatar fetch. */
    private static byte[] served;

    private Activity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void start() {
        // setup() carries the activity through create, start and resume, so its views exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) find(activity, view -> view instanceof WebView);
        // The client the activity installed; tests call its callbacks directly in place of real
        // page loads.
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Breadth-first walk from the decor view that returns the first match in that order and fails
     * the test when nothing matches.
     */
    static View find(final Activity activity, final Predicate<View> wanted) {
        final ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            final View view = views.pop();
            if (wanted.test(view)) return view;
            for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
                views.add(((ViewGroup) view).getChildAt(index));
            }
        }
        throw new AssertionError("no such view");
    }

    /** The view a user finds by its text or its label. */
    private View view(final int label) {
        final String text = activity.getString(label);
        // Matches either a content description (icon buttons) or visible text (tabs, buttons);
        // String.valueOf turns a missing description into "null", which no label equals.
        return find(activity, view -> text.equals(String.valueOf(view.getContentDescription()))
            || view instanceof TextView && text.equals(((TextView) view).getText().toString()));
    }

    private String loaded() {
        // The last address given to loadUrl, which need not be a page that finished.
        return shadowOf(web).getLastLoadedUrl();
    }

    private void noApps() {
        // Makes Robolectric throw ActivityNotFoundException for intents no registered activity
        // resolves, as on a device lacking a suitable app.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @Test
    public void startLoadsHomeBehindLoadingView() {
        assertEquals(HOME, loaded());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // isShown needs the view and every one of its ancestors to be visible.
        assertTrue(view(R.string.loading).isShown());
        client.onPageFinished(web, HOME);
        assertFalse(view(R.string.loading).isShown());
    }

    @Test
    @Config(qualifiers = "ar")
    public void startInArabicLoadsArabicHome() {
        assertEquals("https://www.portal.example/?app=1&embed=1&lang=ar", loaded());
    }

    @Test
    public void everyFieldOfRNamesItsPackagedResource() {
        // Each R constant must name its packaged resource: the nested class name must be the type,
        // and the field name the entry, with underscores standing for dots in style names. An id
        // that points at another type or entry fails here.
        for (final Class<?> type : R.class.getDeclaredClasses()) {
            for (final Field field : type.getDeclaredFields()) {
                final int id = (int) getStatic(field);
                assertEquals(field.getName(), type.getSimpleName(), activity.getResources().getResourceTypeName(id));
                assertEquals(field.getName().replace('_', type == R.style.class ? '.' : '_'),
                    activity.getResources().getResourceEntryName(id));
            }
        }
        assertEquals("Tellera Football", activity.getString(R.string.app_name));
    }

    private static Object getStatic(final Field field) {
        try {
            return field.get(null);
        } catch (final IllegalAccessException exception) {
            throw new AssertionError(exception);
        }
    }

    @Test
    public void dockTabLoadsItsDestinationAndFinishedPageHighlightsItsTab() {
        view(R.string.nav_registration).performClick();
        // Clicking a tab loads its destination but does not move the highlight; only the finished
        // page does, here a subscriptions page.
        assertEquals(HOME + "&view=section&section=registration", loaded());
        client.onPageFinished(web, HOME + "&view=subscriptions");
        final int selected = activity.getColor(R.color.awadly_dock_selected);
        assertEquals(selected, ((TextView) view(R.string.nav_subscriptions)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.awadly_muted), ((TextView) view(R.string.nav_registration)).getCurrentTextColor());
    }

    @Test
    public void topBarOpensAccountAndNotifications() {
        view(R.string.nav_sign_in).performClick();
        assertEquals(HOME + "&view=account", loaded());
        view(R.string.notifications).performClick();
        assertEquals(HOME + "&view=notifications", loaded());
    }

    @Test
    public void languageFlipsAndFollowsLinks() {
        client.onPageFinished(web, HOME + "&view=space");
        view(R.string.change_language).performClick();
        // The flip keeps the current view and swaps only the language.
        assertEquals("https://www.portal.example/?app=1&embed=1&lang=ar&view=space", loaded());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.portal.example/?view=about&lang=en"));
        // A followed link keeps its own query and language, with the app flags appended after
        // them.
        assertEquals("https://www.portal.example/?view=about&lang=en&app=1&embed=1", loaded());
        view(R.string.nav_sign_in).performClick();
        // After the link with lang=en, the app's language is English again.
        assertEquals(HOME + "&view=account", loaded());
    }

    @Test
    public void linksStayOpenInAppOrGoOut() {
        // A fragment change in the same document is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, HOME + "#top"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.portal.example/?view=fees"));
        assertEquals("https://www.portal.example/?view=fees&app=1&embed=1&lang=en", loaded());
        assertTrue(client.shouldOverrideUrlLoading(web, PortalPages.SUPPORT_EMAIL));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // From the fees page the store link is refused: a toast appears, nothing starts and the
        // loaded address stays.
        assertTrue(client.shouldOverrideUrlLoading(web, STORE));
        assertEquals(activity.getString(R.string.link_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://www.portal.example/?view=fees&app=1&embed=1&lang=en", loaded());
        // Once a checkout page has finished, the same store link starts a view intent.
        client.onPageFinished(web, CHECKOUT);
        client.shouldOverrideUrlLoading(web, STORE);
        final Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        // Reset so the next assertion can only pass on a fresh toast.
        ShadowToast.reset();
        noApps();
        client.shouldOverrideUrlLoading(web, STORE);
        assertEquals(activity.getString(R.string.link_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedResourcesGetAnEmptyResponse() throws IOException {
        assertNull(client.shouldInterceptRequest(web, "https://www.portal.example/assets/app.js"));
        // An outside host's script gets an empty body, so the first read returns -1.
        try (InputStream body = client.shouldInterceptRequest(web, "https://tracker.example/pixel.js").getData()) {
            assertEquals(-1, body.read());
        }
    }

    @Test
    public void supportOpensMailAndHidesOnSupportPage() {
        view(R.string.support).performClick();
        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(PortalPages.SUPPORT_EMAIL, mail.getDataString());
        noApps();
        view(R.string.support).performClick();
        assertEquals(activity.getString(R.string.email_app_unavailable), ShadowToast.getTextOfLatestToast());
        // Finishing the support page hides the top-bar support button.
        client.onPageFinished(web, HOME + "&view=support");
        assertFalse(view(R.string.support).isShown());
    }

    @Test
    public void failedPageShowsErrorAndRetryLoadsItAgain() {
        final String failed = HOME + "&view=space";
        // The activity ignores the error code and description; only the failing address matters.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", failed);
        assertTrue(view(R.string.error_title).isShown());
        assertFalse(web.isShown());
        view(R.string.retry).performClick();
        assertFalse(view(R.string.error_title).isShown());
        assertTrue(web.isShown());
        assertEquals(failed, loaded());
    }

    @Test
    public void uploadPickerOnlyOnUploadPages() {
        // Starts with a non-null sentinel, so assertNull proves the callback was handed null.
        final Uri[][] given = {{Uri.EMPTY}};
        // params is null because UploadClient never reads it.
        final Runnable chooseFile = () -> shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> given[0] = value, null);
        chooseFile.run();
        assertNull(given[0]);
        assertEquals(activity.getString(R.string.upload_picker_unavailable), ShadowToast.getTextOfLatestToast());
        // Account settings counts as an upload page, so the picker now starts.
        client.onPageFinished(web, "https://www.portal.example/?view=settings&tab=account");
        chooseFile.run();
        final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        final Uri image = Uri.parse("content://media/image/7");
        // Delivers the picked image through onActivityResult to the pending callback.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, given[0]);
        // With no picker app, even an upload page answers null and shows a toast.
        noApps();
        ShadowToast.reset();
        chooseFile.run();
        assertNull(given[0]);
        assertEquals(activity.getString(R.string.upload_picker_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberStateFromPageDrivesTabsLabelAndAvatar() throws Exception {
        // Reflection is needed because MemberState is a private class registered under the
        // interface name.
        final Object member = shadowOf(web).getJavascriptInterface(MainActivity.MEMBER_INTERFACE);
        final Method update = member.getClass().getMethod("update", boolean.class, int.class, String.class);
        update.setAccessible(true);
        final ImageButton account = (ImageButton) view(R.string.nav_sign_in);
        final Object placeholder = account.getDrawable();
        final View notifications = view(R.string.notifications);
        // A zero unread count keeps the plain notifications label.
        update.invoke(member, true, 0, "");
        assertEquals(activity.getString(R.string.notifications), notifications.getContentDescription());
        view(R.string.nav_subscriptions).performClick();
        // Being subscribed sends the subscriptions tab to the member's own tab.
        assertEquals(HOME + "&view=subscriptions&tab=mine", loaded());
        served = png(5);
        // Routes every https URL opened in this JVM to Portal; other protocols keep their default
        // handlers because the factory returns null for them.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Portal() : null);
        // The relative avatar path is expected to become the one address Portal serves.
        update.invoke(member, false, 3, "/?view=account-avatar&v=2");
        assertEquals("Notifications, 3 unread", notifications.getContentDescription());
        // Polls for up to about five seconds, running queued main-looper tasks, because the fetch
        // runs on its own thread and posts the bitmap back.
        for (int wait = 0; wait < 500 && account.getDrawable() == placeholder; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A width of 5 shows the served image has replaced the placeholder.
        assertEquals(5, ((BitmapDrawable) account.getDrawable()).getBitmap().getWidth());
    }

    private static byte[] png(final int size) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB square encoded as PNG, enough for BitmapFactory to decode its size.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** Serves the portal's avatar address from memory, as no network is reached in tests. */
    private static final class Portal extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(final URL address) throws IOException {
            // Any other address fails the way an unreachable host would, which leaves the avatar
            // unchanged.
            if (!"https://www.portal.example/?view=account-avatar&v=2".equals(address.toString())) {
                throw new IOException("not served: " + address);
            }
            return new URLConnection(address) {
                @Override
                public void connect() {
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(served);
                }
            };
        }
    }
}
