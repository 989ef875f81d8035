/*
 * Hosts a WebView that loads a fixed web page over the whole screen. The subclass layout is still
 * inflated and its hooks run in the order initViews, setListener, initData, after the WebView is
 * configured. File inputs on the page are served natively: onShowFileChooser stores the page's
 * callback, a bottom sheet offers camera and gallery actions filtered by the input's accept types,
 * and deliverFileChooserResult or cancelFileChooser answers and clears that callback. A camera
 * capture goes through a runtime permission check and a FileProvider URI kept in mCameraImageUri.
 * The WebView cache is cleared when a stored version marker differs, and again on demand.
 */
package com.pelsania.notebook.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelsania.notebook.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a full-screen WebView; the subclass layout is inflated into a hidden container.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Lets onRequestPermissionsResult tell the camera request apart from any other permission
     * result.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1001;
    private static final String WEB_CACHE_PREFS = "webview_cache_prefs";
    private static final String KEY_LAST_LOADED_VERSION = "last_loaded_version_code";
    private static final String WEB_URL = "https://notes.example/app/index.html";

    /**
     * Holds the subclass layout and is kept GONE, so the WebView fills the screen.
     */
    private FrameLayout mContentContainer;
    private WebView mOverlayWebView;
    private ProgressBar mWebProgressBar;

    /**
     * The page's pending file callback. It is set in onShowFileChooser and nulled once answered,
     * so each callback is answered at most once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * The content URI the camera app writes into. handleCameraResult delivers this URI instead of
     * reading the returned intent.
     */
    private Uri mCameraImageUri;
    /**
     * A sheet action sets this before dismissing the dialog, so the dismiss listener leaves the
     * callback for that picker to answer.
     */
    private boolean mPickerActionStarted;

    /**
     * All three launchers are registered in onCreate, because AndroidX requires registration
     * before the activity is started.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> mPhotoPickerLauncher;
    private ActivityResultLauncher<Intent> mGalleryLauncher;
    private ActivityResultLauncher<Intent> mCameraLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the host layout, which holds the container, the WebView and the progress bar.
        // It must be set before the findViewById calls below.
        super.setContentView(R.layout.layout_base_webview_host);
        mContentContainer = findViewById(R.id.base_content_container);
        mOverlayWebView = findViewById(R.id.base_overlay_webview);
        mWebProgressBar = findViewById(R.id.base_web_progress);

        // attachToRoot true places the subclass layout directly in the container, so findViewById
        // in initViews still finds its views.
        LayoutInflater.from(this).inflate(getLayoutResId(), mContentContainer, true);
        mContentContainer.setVisibility(View.GONE); // 默认显示 WebView
        // Launchers are ready before the page starts loading, so a file input on the page can use
        // them.
        initWebViewLaunchers();
        initWebViewOverlay();

        // Subclass hooks run against views that exist but stay hidden behind the WebView.
        initViews();
        setListener();
        initData();
    }

    private void initWebViewLaunchers() {
        mPhotoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                this::handlePhotoPickerResult);
        mGalleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleGalleryResult);
        mCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleCameraResult);
    }

    /**
     * The picker returns null when the user backs out, which cancels the pending callback.
     */
    private void handlePhotoPickerResult(Uri uri) {
        if (uri != null) {
            deliverFileChooserResult(new Uri[]{uri});
        } else {
            cancelFileChooser();
        }
    }

    /**
     * Any result code other than OK, or a missing URI, counts as a cancel.
     */
    private void handleGalleryResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK
                && result.getData() != null
                && result.getData().getData() != null) {
            deliverFileChooserResult(new Uri[]{result.getData().getData()});
        } else {
            cancelFileChooser();
        }
    }

    private void handleCameraResult(ActivityResult result) {
        // A successful capture delivers the prepared output URI. Without a URI the chooser is
        // cancelled.
        if (result.getResultCode() == Activity.RESULT_OK && mCameraImageUri != null) {
            deliverFileChooserResult(new Uri[]{mCameraImageUri});
        } else {
            cancelFileChooser();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewOverlay() {
        WebSettings settings = mOverlayWebView.getSettings();
        mOverlayWebView.setBackgroundColor(Color.WHITE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Fixes text zoom at 100 percent, so the system font size does not scale the page.
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        mOverlayWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar on every progress update, whatever its value.
                mWebProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants the requested resources only when the origin has the same scheme, host
                // and port as WEB_URL; any other origin is denied.
                if (isAppOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A new chooser replaces any pending one. The old callback is first answered with
                // null so that page is not left waiting.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                showMediaPickerDialog(parseMediaAccept(fileChooserParams));
                // Returning true tells WebView that this code will answer filePathCallback.
                return true;
            }
        });

        mOverlayWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads go through handleUri, so every WebView version routes links the
                // same way.
                return handleUri(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Restore normal caching after an explicit clear/reload.
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
        });

        // Runs before the first load, so that load cannot use a cache from before the marker
        // changed.
        clearWebViewCacheOnAppUpgrade();
        loadWebViewUrl(false);
    }

    /**
     * Clears the WebView cache once whenever the stored version code differs from 1.
     */
    private void clearWebViewCacheOnAppUpgrade() {
        SharedPreferences prefs = getSharedPreferences(WEB_CACHE_PREFS, MODE_PRIVATE);
        // A missing key reads as -1, as on first run, which also differs from 1 and triggers a
        // clear.
        int lastVersion = prefs.getInt(KEY_LAST_LOADED_VERSION, -1);
        if (lastVersion != 1) {
            mOverlayWebView.clearCache(true);
            prefs.edit().putInt(KEY_LAST_LOADED_VERSION, 1).apply();
        }
    }

    private boolean isAppOrigin(@Nullable Uri origin) {
        if (origin == null) {
            return false;
        }
        // getPort returns -1 when a URI names no port. An origin that writes the default port
        // explicitly, such as :443, therefore does not match WEB_URL.
        Uri app = Uri.parse(WEB_URL);
        return app.getScheme() != null
                && app.getScheme().equalsIgnoreCase(origin.getScheme())
                && app.getHost() != null
                && app.getHost().equalsIgnoreCase(origin.getHost())
                && app.getPort() == origin.getPort();
    }

    private String buildWebViewUrl(boolean bustCache) {
        // WEB_URL contains no '?', so this gives WEB_URL followed by ?app_v=1, and &_t=<current
        // millis> is added when bustCache is true.
        String separator = WEB_URL.contains("?") ? "&" : "?";
        StringBuilder url = new StringBuilder(WEB_URL)
                .append(separator)
                .append("app_v=1");
        if (bustCache) {
            // The timestamp makes each forced URL distinct, so no cached response matches it.
            url.append("&_t=").append(System.currentTimeMillis());
        }
        return url.toString();
    }

    private void loadWebViewUrl(boolean forceRefresh) {
        // Guards calls made after onDestroy has nulled the WebView.
        if (mOverlayWebView == null) {
            return;
        }
        if (forceRefresh) {
            mOverlayWebView.clearCache(true);
            // LOAD_NO_CACHE holds only until onPageFinished sets the mode back to LOAD_DEFAULT.
            mOverlayWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        mOverlayWebView.loadUrl(buildWebViewUrl(forceRefresh));
    }

    /**
     * Clears WebView cache and reloads the page with a cache-busting URL.
     */
    public void clearWebViewPageCacheAndReload() {
        loadWebViewUrl(true);
        Toast.makeText(this, "Cache cleared!", Toast.LENGTH_SHORT).show();
    }

    /**
     * @return true if the URI was handled and WebView should not navigate.
     */
    private boolean handleUri(Uri uri) {
        String scheme = uri.getScheme();
        // Returning false lets the WebView itself load http and https links.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            // Other schemes, such as mailto or tel, go to any app that handles them. true is
            // returned even when no app does, so the WebView never tries to load them.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // No handler installed
        }
        return true;
    }

    /**
     * A null params, an empty accept list, or a wildcard all mean images and videos are both
     * offered.
     */
    private MediaAccept parseMediaAccept(@Nullable WebChromeClient.FileChooserParams params) {
        if (params == null) {
            return MediaAccept.all();
        }
        String[] types = params.getAcceptTypes();
        if (types == null || types.length == 0) {
            return MediaAccept.all();
        }
        boolean image = false;
        boolean video = false;
        boolean sawAcceptType = false;
        for (String type : types) {
            if (type == null || type.isEmpty()) {
                continue;
            }
            String normalized = type.toLowerCase(Locale.ROOT).trim();
            if ("*/*".equals(normalized) || ".".equals(normalized)) {
                return MediaAccept.all();
            }
            if (normalized.startsWith("image")) {
                image = true;
                sawAcceptType = true;
            } else if (normalized.startsWith("video")) {
                video = true;
                sawAcceptType = true;
            } else {
                // A non-media type such as application/pdf counts as seen but sets neither flag.
                sawAcceptType = true;
            }
        }
        // For example, [image/png, application/pdf] yields image only, while [application/pdf]
        // alone falls back to all media.
        if (!sawAcceptType || (!image && !video)) {
            return MediaAccept.all();
        }
        return new MediaAccept(image, video);
    }

    private void showMediaPickerDialog(@NonNull MediaAccept accept) {
        // Reset for each dialog, so a flag left over from an earlier sheet cannot suppress this
        // sheet's cancel.
        mPickerActionStarted = false;
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(20);
        sheet.setPadding(padding, padding, padding, padding);

        // The camera action appears only when images are allowed, since it captures a photo.
        if (accept.allowImage) {
            sheet.addView(createSheetAction("Take Photo", v -> {
                mPickerActionStarted = true;
                dialog.dismiss();
                startCameraWithPermissionCheck();
            }));
        }

        // Chooses the title from the flags: both give Choose Photo or Video, video only gives
        // Choose Video, and image only gives Choose from Gallery.
        String galleryTitle = accept.allowImage && accept.allowVideo
                ? "Choose Photo or Video"
                : (accept.allowVideo ? "Choose Video" : "Choose from Gallery");
        sheet.addView(createSheetAction(galleryTitle, v -> {
            mPickerActionStarted = true;
            dialog.dismiss();
            openGalleryPicker(accept);
        }));
        // Cancel only dismisses the dialog. The dismiss listener then cancels the callback,
        // because no action has started.
        sheet.addView(createSheetAction("Cancel", v -> dialog.dismiss()));

        dialog.setContentView(sheet);
        // Fires on every dismissal, including back presses and outside taps. The two actions set
        // the flag before dismissing, so their picker answers instead.
        dialog.setOnDismissListener(dialogInterface -> {
            if (!mPickerActionStarted) {
                cancelFileChooser();
            }
        });
        dialog.show();
    }

    private TextView createSheetAction(String title, View.OnClickListener listener) {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        int vertical = dpToPx(16);
        textView.setPadding(0, vertical, 0, vertical);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        textView.setOnClickListener(listener);
        return textView;
    }

    private void openGalleryPicker(@NonNull MediaAccept accept) {
        // Android 11 and later use the system photo picker. Older versions fall back to
        // ACTION_GET_CONTENT through a chooser, handled by handleGalleryResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType;
            if (accept.allowImage && accept.allowVideo) {
                mediaType = ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;
            } else if (accept.allowVideo) {
                mediaType = ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
            } else {
                mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
            }
            mPhotoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(mediaType)
                    .build());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (accept.allowImage && accept.allowVideo) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else if (accept.allowVideo) {
            intent.setType("video/*");
        } else {
            intent.setType("image/*");
        }
        mGalleryLauncher.launch(Intent.createChooser(intent, galleryLabel(accept)));
    }

    private String galleryLabel(@NonNull MediaAccept accept) {
        if (accept.allowImage && accept.allowVideo) {
            return "Choose Photo or Video";
        }
        return accept.allowVideo ? "Choose Video" : "Choose from Gallery";
    }

    private int dpToPx(int dp) {
        // Converts by screen density: 20dp at density 2.0 gives 40 px, and the cast drops any
        // fraction.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }

    private void startCameraWithPermissionCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // The answer arrives in onRequestPermissionsResult, which either starts the camera or
            // cancels the chooser.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    private void startCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app installed, the pending callback is cancelled at once.
        if (cameraIntent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "No camera app found", Toast.LENGTH_SHORT).show();
            cancelFileChooser();
            return;
        }
        try {
            File photoFile = createImageFile();
            // The authority is the package name plus .fileprovider and must match a FileProvider
            // declared for this app.
            mCameraImageUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
            // These flags let the camera app read and write the content URI it was handed.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mCameraLauncher.launch(cameraIntent);
        } catch (IOException e) {
            Toast.makeText(this, "Failed to create image file", Toast.LENGTH_SHORT).show();
            cancelFileChooser();
        }
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Uses the app-specific external Pictures directory. A null result becomes an IOException,
        // so startCamera shows a message and cancels.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            throw new IOException("Picture directory unavailable");
        }
        // createTempFile adds a generated part to the name, so two captures within the same second
        // still get distinct files.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    private void deliverFileChooserResult(@Nullable Uri[] results) {
        // Does nothing if the callback was already answered or replaced, so a late result is
        // dropped.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    private void cancelFileChooser() {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        // Also clears the camera URI, so a later camera result cannot deliver an earlier file.
        mPickerActionStarted = false;
        mCameraImageUri = null;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and leaves the activity only when there is none.
        if (mOverlayWebView != null && mOverlayWebView.canGoBack()) {
            mOverlayWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null after onDestroy, so the check prevents calls on a destroyed WebView.
        if (mOverlayWebView != null) {
            mOverlayWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mOverlayWebView != null) {
            mOverlayWebView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mOverlayWebView != null) {
            // Blanks the page and detaches both clients before destroy. The WebView then keeps no
            // anonymous clients that refer to this activity.
            mOverlayWebView.loadUrl("about:blank");
            mOverlayWebView.stopLoading();
            mOverlayWebView.setWebChromeClient(null);
            mOverlayWebView.setWebViewClient(null);
            mOverlayWebView.destroy();
            mOverlayWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Camera permission is required", Toast.LENGTH_SHORT).show();
                cancelFileChooser();
            }
        }
    }

    /**
     * Holds which media kinds the sheet and the pickers offer; all() means no restriction.
     */
    private static final class MediaAccept {
        final boolean allowImage;
        final boolean allowVideo;

        MediaAccept(boolean allowImage, boolean allowVideo) {
            this.allowImage = allowImage;
            this.allowVideo = allowVideo;
        }

        static MediaAccept all() {
            return new MediaAccept(true, true);
        }
    }

    //设置布局
    protected abstract int getLayoutResId();
    //初始化控件
    protected abstract void initViews();
    //设置监听器
    protected abstract void setListener();
    //获取数据
    protected abstract void initData();
}
