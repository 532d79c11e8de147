/*
 * The launcher activity: shows the portal in a WebView between a top bar and a dock of six tabs,
 * and does the native parts around it. PortalPages decides every address; this class only joins
 * its rules to Android's views, clients and intents. Views are built in code, since R has no
 * layouts or ids.
 */
package com.tellera.football;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// Public, unlike the other classes: Android instantiates it by name from the manifest.
public final class MainActivity extends Activity {
    /** The name the portal page calls to report the member's state. */
    static final String MEMBER_INTERFACE = "TelleraApp";
    /**
     * Request code for the image picker; onActivityResult ignores results carrying any other code.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Labels of the dock tabs, indexed by PortalPages.Tab ordinal, so their order must follow the
     * enum's constant order; dock() and highlight() index these arrays that way.
     */
    private static final int[] TAB_LABELS = {
        R.string.nav_sections, R.string.nav_subscriptions, R.string.nav_space,
        R.string.nav_registration, R.string.nav_section_services, R.string.nav_settings
    };
    /**
     * Icons for the same tabs, in the same ordinal order and of the same length as TAB_LABELS.
     */
    private static final int[] TAB_ICONS = {
        R.drawable.nav_sections, R.drawable.nav_prices, R.drawable.nav_space,
        R.drawable.nav_registration, R.drawable.nav_activity, R.drawable.nav_settings
    };

    /**
     * Every address loaded and every link, resource and upload check goes through this one
     * instance, built on the build's web origin.
     */
    private final PortalPages pages = new PortalPages(BuildConfig.WEB_ORIGIN);
    /**
     * Filled by dock() in ordinal order; highlight() reads every slot, so dock() must have run
     * before it.
     */
    private final TextView[] tabs = new TextView[TAB_LABELS.length];
    /**
     * Always "ar" or "en": taken from the device locale at start, flipped by the language button,
     * and replaced by any language a followed link asks for.
     */
    private String language;
    /** The address the web view shows or was last asked to load. */
    private String current;
    /**
     * Set by onReceivedError and reloaded by the retry button; it is null until a load fails.
     */
    private String failed;
    /**
     * Last subscription flag reported by the page through MemberState, passed to PortalPages when
     * a tab's destination is chosen; false until the page reports.
     */
    private boolean subscribed;
    /**
     * Pending file-chooser callback, set only once the picker has started and cleared after its
     * result, so each callback is answered once.
     */
    private ValueCallback<Uri[]> upload;
    private WebView webView;
    private TextView loadingView;
    private LinearLayout errorView;
    private ImageButton notificationsButton;
    private ImageButton accountButton;
    private ImageButton supportButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any device language other than Arabic falls back to English; for example, a French
        // locale gives "en".
        language = "ar".equals(getResources().getConfiguration().getLocales().get(0).getLanguage())
            ? "ar" : "en";
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bars get fixed dp heights while the content gets zero height and weight 1, so it
        // fills whatever height is left between them.
        root.addView(topBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        root.addView(content(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(dock(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        setContentView(root);
        // content() has run by now; load() needs both loadingView and webView.
        load(pages.home(language));
    }

    private View topBar() {
        final LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), 0, dp(4), 0);
        bar.setBackgroundColor(getColor(R.color.awadly_white));
        final ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand_mark_orange);
        bar.addView(brand, new LinearLayout.LayoutParams(dp(32), dp(32)));
        // An empty spacer of weight 1 pushes the language and icon buttons to the far end of the
        // bar.
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        final Button languageButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        languageButton.setText(R.string.change_language);
        languageButton.setTextColor(getColor(R.color.awadly_orange_dark));
        // Flips between the two languages and reloads the current address in the new one, so the
        // user stays on the same page.
        languageButton.setOnClickListener(view -> {
            language = "ar".equals(language) ? "en" : "ar";
            load(pages.nativeAddress(current, language));
        });
        bar.addView(languageButton);
        notificationsButton = barButton(bar, R.drawable.nav_notifications, R.string.notifications);
        notificationsButton.setOnClickListener(view -> load(pages.notifications(language)));
        accountButton = barButton(bar, R.drawable.nav_account, R.string.nav_sign_in);
        accountButton.setOnClickListener(view -> load(pages.account(language)));
        supportButton = barButton(bar, R.drawable.action_support, R.string.support);
        supportButton.setOnClickListener(view -> mail());
        return bar;
    }

    /**
     * Adds a 44dp icon button; its label becomes the content description, which is also how the
     * tests find it.
     */
    private ImageButton barButton(final LinearLayout bar, final int icon, final int label) {
        final ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setContentDescription(getString(label));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(getColor(R.color.awadly_white));
        bar.addView(button, new LinearLayout.LayoutParams(dp(44), dp(44)));
        return button;
    }

    private View content() {
        final FrameLayout frame = new FrameLayout(this);
        webView = new WebView(this);
        // The portal page relies on scripts, among them the call into MemberState.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PortalClient());
        webView.setWebChromeClient(new UploadClient());
        webView.addJavascriptInterface(new MemberState(), MEMBER_INTERFACE);
        frame.addView(webView);
        loadingView = new TextView(this);
        loadingView.setText(R.string.loading);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setTextColor(getColor(R.color.awadly_muted));
        loadingView.setBackgroundColor(getColor(R.color.awadly_canvas));
        // Later children of the FrameLayout sit on top, so the loading text covers the web view
        // until onPageFinished hides it.
        frame.addView(loadingView);
        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(getColor(R.color.awadly_warm));
        final TextView title = new TextView(this);
        title.setText(R.string.error_title);
        title.setTextColor(getColor(R.color.awadly_ink));
        errorView.addView(title);
        final TextView body = new TextView(this);
        body.setText(R.string.error_body);
        body.setTextColor(getColor(R.color.awadly_muted));
        errorView.addView(body);
        final Button retry = new Button(this);
        retry.setText(R.string.retry);
        // Restores the web view that onReceivedError hid, then reloads the failed address; load()
        // shows the loading cover again.
        retry.setOnClickListener(view -> {
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            load(failed);
        });
        errorView.addView(retry);
        errorView.setVisibility(View.GONE);
        // Added last, so when shown the error panel covers both the web view and the loading text.
        frame.addView(errorView);
        return frame;
    }

    private View dock() {
        final LinearLayout dock = new LinearLayout(this);
        dock.setBackgroundColor(getColor(R.color.awadly_white));
        for (final PortalPages.Tab tab : PortalPages.Tab.values()) {
            final TextView item = new TextView(this);
            item.setText(TAB_LABELS[tab.ordinal()]);
            item.setCompoundDrawablesWithIntrinsicBounds(0, TAB_ICONS[tab.ordinal()], 0, 0);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(11);
            // The destination is computed at click time, so it uses the language and subscription
            // state current at that moment.
            item.setOnClickListener(view -> load(pages.destination(tab, language, subscribed)));
            dock.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tabs[tab.ordinal()] = item;
        }
        // The first tab starts selected before any page finishes; onPageFinished then highlights
        // the tab the finished address belongs to.
        highlight(PortalPages.Tab.SECTIONS);
        return dock;
    }

    /**
     * Exactly the selected tab gets the selected colour on both its text and its icon tint; every
     * other tab gets the muted colour.
     */
    private void highlight(final PortalPages.Tab selected) {
        for (final PortalPages.Tab tab : PortalPages.Tab.values()) {
            final int color = getColor(tab == selected ? R.color.awadly_dock_selected : R.color.awadly_muted);
            tabs[tab.ordinal()].setSelected(tab == selected);
            tabs[tab.ordinal()].setTextColor(color);
            tabs[tab.ordinal()].setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }
    }

    private void load(final String address) {
        // Recorded before loading, so link checks and the language button see the page being
        // loaded even before it finishes.
        current = address;
        loadingView.setVisibility(View.VISIBLE);
        webView.loadUrl(address);
    }

    private void mail() {
        // SUPPORT_EMAIL itself becomes the intent's data, as the tests check through
        // getDataString.
        open(new Intent(Intent.ACTION_SENDTO, Uri.parse(PortalPages.SUPPORT_EMAIL)), R.string.email_app_unavailable);
    }

    /** Starts another app, or says with a toast that no installed app can take the intent. */
    private void open(final Intent intent, final int unavailable) {
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException exception) {
            toast(unavailable);
        }
    }

    private void toast(final int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to pixels with rounding; for example, 56dp at density 2.0 gives 112 pixels.
     */
    private int dp(final int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Ignores unrelated results and any result that arrives when no chooser is waiting.
        if (requestCode != PICK_IMAGE || upload == null) return;
        // A cancelled pick or an empty result hands the page null, so no file is chosen.
        final Uri image = resultCode == RESULT_OK && data != null ? data.getData() : null;
        upload.onReceiveValue(image == null ? null : new Uri[] {image});
        // Cleared so that a later result cannot answer the same callback twice.
        upload = null;
    }

    /**
     * The String forms of the callbacks are overridden on purpose: WebViewClient's request forms
     * hand on to them, so the host reaches these whichever form it calls (onReceivedError only
     * for the main frame).
     */
    private final class PortalClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String link) {
            // Returning false leaves a move within the same document, such as a jump to a
            // fragment, to the WebView without a reload.
            if (pages.sameDocument(current, link)) return false;
            // The checks run in order: portal pages load in the app, then the support address
            // opens mail, then a payment-store link may open outside, but only when the current
            // page allows it; anything else is refused with a toast.
            if (pages.allowsPage(link)) {
                final String requested = pages.requestedLanguage(link);
                // A link that names its own language overrides the app's before nativeAddress adds
                // the app parameters.
                if (requested != null) language = requested;
                load(pages.nativeAddress(link, language));
            } else if (PortalPages.SUPPORT_EMAIL.equals(link)) {
                mail();
            } else if (pages.allowsPaymentStoreLink(link, current)) {
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), R.string.link_unavailable);
            } else {
                toast(R.string.link_unavailable);
            }
            // Every branch returns true, so the WebView never loads a checked link by itself.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String address) {
            // Returning null lets the WebView fetch the resource normally; a refused one gets an
            // empty text body and no network request is made.
            if (pages.allowsResource(address)) return null;
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public void onPageFinished(final WebView view, final String address) {
            // The address that actually finished replaces the one requested.
            current = address;
            loadingView.setVisibility(View.GONE);
            highlight(pages.selectedTab(address));
            // The support button is hidden on the support page itself and shown everywhere else.
            supportButton.setVisibility(pages.isSupport(address) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onReceivedError(
            final WebView view,
            final int errorCode,
            final String description,
            final String failingUrl
        ) {
            // Saved so the retry button can load it again; only main-frame failures arrive here.
            failed = failingUrl;
            loadingView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private final class UploadClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(
            final WebView view,
            final ValueCallback<Uri[]> callback,
            final FileChooserParams params
        ) {
            // The picker is offered only on community and account-settings pages; any other page
            // gets null and a toast.
            if (pages.isCommunity(current) || pages.isSettingsAccount(current)) {
                final Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(getString(R.string.upload_image_file_type));
                try {
                    // upload is set only after startActivityForResult returns, so a thrown
                    // exception leaves no pending callback.
                    startActivityForResult(pick, PICK_IMAGE);
                    upload = callback;
                    return true;
                } catch (final ActivityNotFoundException exception) {
                    // Falls through: the page gets none, as on a page that takes no upload.
                }
            }
            // Returning true after answering null tells the WebView the request has been handled.
            callback.onReceiveValue(null);
            toast(R.string.upload_picker_unavailable);
            return true;
        }
    }

    /** The portal page reports the member's state here; the web view calls it off the UI thread. */
    private final class MemberState {
        @JavascriptInterface
        public void update(final boolean isSubscribed, final int unreadCount, final String avatar) {
            // The fields and views touched here are used only on the UI thread.
            runOnUiThread(() -> {
                subscribed = isSubscribed;
                // With a positive count the number is formatted into the label; for example, 3
                // gives "Notifications, 3 unread" in English.
                notificationsButton.setContentDescription(unreadCount > 0
                    ? getString(R.string.notifications_with_unread, unreadCount)
                    : getString(R.string.notifications));
                // avatarAddress returning null means nothing is fetched and the icon stays as it
                // is.
                final String accepted = avatar == null ? null : pages.avatarAddress(avatar);
                // The network read runs on its own thread and never on the UI thread.
                if (accepted != null) new Thread(() -> fetchAvatar(accepted)).start();
            });
        }
    }

    /** Runs off the UI thread; an avatar that cannot be fetched or decoded leaves the icon as it is. */
    private void fetchAvatar(final String address) {
        try (InputStream in = new URL(address).openStream()) {
            final Bitmap avatar = BitmapFactory.decodeStream(in);
            // The decoded bitmap is set back on the UI thread; a null decode leaves the icon
            // unchanged.
            if (avatar != null) runOnUiThread(() -> accountButton.setImageBitmap(avatar));
        } catch (final IOException ignored) {
            // The icon stays.
        }
    }
}
