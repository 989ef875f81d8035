/*
 * Drives the launcher activity under Robolectric and checks how it handles the web page it shows:
 * the first-launch cache clear keyed on a stored version code, the no-cache reload, link and
 * page-permission handling, the file chooser sheet with its gallery and camera paths, back
 * navigation and lifecycle forwarding. Each test starts from a freshly set-up activity built in
 * launch(), reaches the WebView's clients through its shadow and calls their callbacks directly.
 * The helpers at the end fake the WebView's request objects and read or tap the latest dialog's
 * text views, and every chooser answer lands in the answers list.
 */
package com.pelsania.notebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity is expected to load on launch; because it already carries a query, the
     * reload test expects the extra parameter to follow an & rather than a ?.
     */
    private static final String PAGE = "https://notes.example/app/index.html?app_v=1";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Found under the base overlay id, not inside the activity's own layout, which sits in the
     * hidden container.
     */
    private WebView web;
    /**
     * Every value handed to a file chooser callback, in delivery order; a null entry means the
     * chooser was answered with no file.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void launch() {
        // setup() runs create, start and resume, so when a test starts the page has been requested
        // and the WebView resumed, which lifecycleReachesTheWebView relies on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.base_overlay_webview);
    }

    @Test
    public void launchShowsThePageOverTheHiddenContainer() {
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        ViewGroup container = activity.findViewById(R.id.base_content_container);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        // The first launch clears the WebView cache and stores version code 1 under this key; the
        // default of -1 makes a missing entry fail the check.
        assertEquals(1, activity.getSharedPreferences("webview_cache_prefs", Context.MODE_PRIVATE)
                .getInt("last_loaded_version_code", -1));

        View progress = activity.findViewById(R.id.base_web_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A progress report of only 10 already hides the bar, so the test need not drive it to
        // 100.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
        assertEquals(View.GONE, progress.getVisibility());

        // Preferences persist within the test, so a second activity finds the stored version
        // already at 1 and leaves the cache alone.
        WebView again = Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.base_overlay_webview);
        assertFalse(shadowOf(again).wasClearCacheCalled());
    }

    @Test
    public void clearCacheReloadsWithoutCacheUntilThePageFinishes() {
        activity.clearWebViewPageCacheAndReload();
        String url = shadowOf(web).getLastLoadedUrl();
        // Pattern.quote keeps the ? and dots in PAGE literal; the reload must append &_t= and one
        // or more digits, so …?app_v=1&_t=42 matches.
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(PAGE) + "&_t=\\d+"));
        // No-cache mode holds only until onPageFinished, checked next, restores the default;
        // without that step later loads would keep bypassing the cache.
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertEquals("Cache cleared!", ShadowToast.getTextOfLatestToast());

        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
    }

    @Test
    public void webLinksStayAndOtherSchemesGoToTheSystem() {
        ShadowActivity shadow = shadowOf(activity);
        // false leaves an https link to the WebView itself, and no activity is started for it.
        assertFalse(openLink("https://notes.example/app/other.html"));
        assertNull(shadow.getNextStartedActivity());

        // Any other scheme returns true and goes out as an ACTION_VIEW intent carrying the same
        // URI.
        assertTrue(openLink("tel:123"));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:123"), started.getData());

        // checkActivities(true) makes starting an activity that nothing resolves throw; mailto
        // still returns true, so not finding an app does not escape the link callback.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(openLink("mailto:a@b.example"));
    }

    @Test
    public void onlyTheAppOriginIsGrantedPagePermissions() {
        String[] camera = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        assertArrayEquals(camera, askPermission("https://notes.example", camera));
        assertNull(askPermission("https://evil.example", camera));
        assertNull(askPermission("https://notes.example:443", camera));
    }

    @Test
    public void gallerySheetHandsThePickedUriToThePage() {
        choose("image/*");
        assertEquals(List.of("Take Photo", "Choose from Gallery", "Cancel"), sheetTexts());
        tap("Choose from Gallery");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Gallery picks use the system photo picker action, and the result's data URI reaches the
        // page as a one-element array.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/picked/1");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void sheetLabelsFollowTheAcceptTypesAndEveryChooserIsAnswered() {
        // A video-only accept type leaves the camera entry out.
        choose("video/*");
        assertEquals(List.of("Choose Video", "Cancel"), sheetTexts());
        // Opening a second chooser while the first is still pending answers the first with null,
        // so no page callback is left waiting; with no accept types at all the sheet offers photo
        // or video.
        choose();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertEquals(List.of("Take Photo", "Choose Photo or Video", "Cancel"), sheetTexts());
        // Cancel also answers the chooser with null.
        tap("Cancel");
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void cameraAsksPermissionThenDeliversThePhoto() {
        // Registers a resolvable camera app; without it the camera path ends in the no-camera
        // toast, as the next test shows.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        choose("image/*");
        tap("Take Photo");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // The shadow only records the permission request, so the test grants the permission and
        // delivers the result to the activity itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo target is a FileProvider URI under the app's authority, passed to the camera
        // as EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().startsWith("content://com.pelsania.notebook.fileprovider/"));
        // RESULT_OK with no data still answers with that output URI, since the camera writes the
        // photo there instead of returning it.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, answers.get(0));
    }

    @Test
    public void cameraDeniedOrMissingCancelsTheChooser() {
        choose("image/*");
        tap("Take Photo");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denied result shows a toast and answers the chooser with null.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required", ShadowToast.getTextOfLatestToast());
        assertNull(answers.get(0));

        // With the permission already held no request is made, and as this test registers no
        // camera app the chooser is answered with null.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose("image/*");
        tap("Take Photo");
        assertEquals("No camera app found", ShadowToast.getTextOfLatestToast());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void backGoesThroughThePageHistoryFirst() {
        // Back walks the WebView's history while it has any, and finishes the activity only once
        // canGoBack is false.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        // Resume, pause and destroy each reach the WebView, and destroy also detaches both
        // clients, which the shadow then reports as null.
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(shadowOf(web).getWebViewClient());
        assertNull(shadowOf(web).getWebChromeClient());
    }

    private boolean openLink(String url) {
        // Hands a main-frame GET with a user gesture to the activity's WebViewClient; true means
        // the activity took the URL, false lets the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The resources granted, or null when denied. */
    private String[] askPermission(String origin, String[] resources) {
        // A one-element array lets the anonymous request write back; it stays null when the client
        // calls deny() or neither method.
        String[][] granted = {null};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] r) { granted[0] = r; }
            public void deny() { }
        });
        return granted[0];
    }

    private void choose(String... accept) {
        // answers::add serves as the ValueCallback; a true return means the activity kept the
        // callback and must answer it later. The params report single-file open mode with capture
        // off.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return accept; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                }));
        // Runs work posted to the main looper so the sheet is in place before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sheetTexts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : sheetActions()) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Clicks every text view whose label matches, then drains the main looper so the chosen
     * action's follow-up runs before the assertions.
     */
    private void tap(String text) {
        for (TextView view : sheetActions()) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<TextView> sheetActions() {
        // Reads the most recently shown dialog, so after a second choose() the helpers see the
        // newer sheet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<TextView> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Walks the view tree depth first in child order, so labels come out in the order the sheet
     * lays them out; buttons count too, as they extend TextView.
     */
    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
