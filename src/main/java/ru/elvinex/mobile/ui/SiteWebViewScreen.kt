/*
 * Shows the web site inside a WebView embedded in a Compose screen. It builds the start URL, which
 * can carry a base64 session payload, then creates the WebView through createSiteWebView. The
 * WebView's clients are wired to runtime-permission launchers, a file picker and a JS bridge.
 * After every page load it injects a stylesheet and a script. They adapt the layout for phones,
 * forward chat-detail state, unread counts and toasts to the bridge, and signal when the splash
 * can go. One WebView is shared through the one-slot webViewHolder array. The back handler,
 * lifecycle observer and permission callbacks read that slot, and it is null before creation and
 * after release. Call-handoff mode, derived from callMode or the launch query, skips the splash
 * and keeps the WebView visible from the start.
 */
package ru.elvinex.mobile.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlinx.coroutines.delay

import org.json.JSONObject

import ru.elvinex.mobile.BuildConfig
import ru.elvinex.mobile.ElvinexJsBridge
import ru.elvinex.mobile.ElvinexNotifications
import ru.elvinex.mobile.data.UserSession

/**
 * Collects the URIs a picker activity returned. A multi-selection arrives in clipData and a single
 * pick in data, and clipData wins when it has items. For example, a result with three clip items
 * yields a three-element array even if data is also set. The result is null when the intent is
 * null or carries neither, and the file-chooser result handler then answers the WebView with null.
 */
private fun extractUrisFromIntent(data: Intent?): Array<Uri>? {
    if (data == null) return null
    val clip = data.clipData
    if (clip != null && clip.itemCount > 0) {
        return Array(clip.itemCount) { clip.getItemAt(it).uri }
    }
    return data.data?.let { arrayOf(it) }
}

/**
 * Back-press script. It tries to close one web-side layer in a fixed order: overlays through
 * elvinexAndroidBackCloseOverlays, then an open "best" chat, then an open channel detail, then an
 * open direct chat. A channel detail counts as open by the page's own check or by the chat-open
 * class on the channel shell. The script returns the string '1' as soon as one close function is
 * called. It returns '0' when nothing applies, when a close function is missing, or when anything
 * throws. The elvinex-android-chat-open classes it inspects are the ones syncShell in the injected
 * page script toggles.
 */
private const val JS_ANDROID_BACK_CONSUME =
    "(function(){try{if(typeof window.elvinexAndroidBackCloseOverlays==='function'&&window.elvinexAndroidBackCloseOverlays()){return'1';}" +
        "var sb=document.querySelector('#best-view .chat-shell');" +
        "if(sb&&sb.classList.contains('elvinex-android-chat-open')){" +
        "if(typeof window.elvinexAndroidCloseBestChat==='function'){window.elvinexAndroidCloseBestChat();return'1';}}" +
        "if(typeof window.__elvinexIsChannelDetailOpen==='function'&&window.__elvinexIsChannelDetailOpen()){" +
        "if(typeof window.elvinexAndroidCloseChannel==='function'){window.elvinexAndroidCloseChannel();return'1';}}" +
        "var sch=document.querySelector('#channel-view .chat-shell');" +
        "if(sch&&sch.classList.contains('elvinex-android-chat-open')){" +
        "if(typeof window.elvinexAndroidCloseChannel==='function'){window.elvinexAndroidCloseChannel();return'1';}}" +
        "var s=document.querySelector('#chat-view .chat-shell');" +
        "if(s&&s.classList.contains('elvinex-android-chat-open')){if(typeof window.elvinexAndroidCloseChat==='function'){window.elvinexAndroidCloseChat();return'1';}}" +
        "}catch(e){}return'0';})()"

/**
 * Asks the page to apply an incoming call it has queued, but only if the page defines
 * elvinexTryApplyPendingIncomingCall. It is run on every ON_RESUME, and errors are swallowed, so a
 * page without the function is unaffected.
 */
private const val JS_PENDING_INCOMING_CALL =
    "(function(){try{if(typeof window.elvinexTryApplyPendingIncomingCall==='function')" +
        "window.elvinexTryApplyPendingIncomingCall();}catch(e){}})();"

/** Высота чёрной полосы сверху и снизу экрана (letterbox). */
private val LetterboxBandDp: Dp = 44.dp

/**
 * Создаёт и настраивает WebView сайта; ссылка на него сохраняется в [webViewRef].
 */
@SuppressLint("SetJavaScriptEnabled")
private fun createSiteWebView(
    ctx: Context,
    startUrl: String,
    baseHost: String?,
    webViewRef: Array<WebView?>,
    bridge: ElvinexJsBridge,
    syncHistory: () -> Unit,
    handleFileChooser: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean,
    callHandoff: Boolean = false,
    callHandoffJs: String = "",
    onWebMediaPermission: ((PermissionRequest) -> Unit)? = null,
): WebView {
    // The WebView is written into webViewRef[0] before any setting or load. Because of this, the
    // screen's back handler, lifecycle observer and permission callbacks can reach it as soon as
    // it exists. It starts fully transparent unless in call handoff. onPageStarted keeps it
    // transparent, and only dismissSplash in the screen, or the handoff branches, set alpha back
    // to 1. Until then the user sees the splash and no half-rendered page.
    val wv = WebView(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        webViewRef[0] = this
        // With alpha 0 the view still lays out and loads. The only effect is that nothing is
        // drawn, so the page is ready when it becomes visible.
        alpha = if (callHandoff) 1f else 0f
        // Same colour as the Compose background 0xFF050C1A and the background the handoff script
        // sets on the document, so areas without content do not show a different shade.
        setBackgroundColor(android.graphics.Color.parseColor("#050c1a"))
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Overscroll effects appear only when the content is large enough to scroll.
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
    }
    // JavaScript and DOM storage are what the injected scripts and the window.ElvinexAndroid
    // bridge depend on. mediaPlaybackRequiresUserGesture = false lets media start without a tap.
    // textZoom = 100 works together with the fontScale override in the AndroidView factory to keep
    // page text at the size the page itself sets.
    wv.settings.apply {
        javaScriptEnabled = true
        javaScriptCanOpenWindowsAutomatically = true
        domStorageEnabled = true
        databaseEnabled = true
        cacheMode = WebSettings.LOAD_DEFAULT
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        mediaPlaybackRequiresUserGesture = false
        useWideViewPort = true
        loadWithOverviewMode = true
        builtInZoomControls = true
        displayZoomControls = false
        textZoom = 100
        allowContentAccess = true
        allowFileAccess = true
    }
    // Third-party cookies are accepted for this WebView. The screen's first LaunchedEffect also
    // turns cookies on globally through setAcceptCookie(true).
    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
    // The bridge is exposed to the page as window.ElvinexAndroid. The injected script calls
    // onChatDetailOpen, onUnreadCount, onToastMessage and onShellInjectReady on it, each behind an
    // existence check. The same name is removed in the AndroidView onRelease before the view is
    // destroyed.
    wv.addJavascriptInterface(bridge, "ElvinexAndroid")
    wv.webChromeClient = object : WebChromeClient() {
        // Maps each web media resource to an Android runtime permission by a substring of its
        // uppercased name. For example, android.webkit.resource.AUDIO_CAPTURE contains AUDIO and
        // maps to RECORD_AUDIO, while VIDEO_CAPTURE maps to CAMERA. If every mapped permission is
        // already held, the whole request is granted at once. Otherwise the request goes to
        // onWebMediaPermission, or is denied when that is null. Resources matching neither branch
        // add nothing to needed, so a request made only of them is granted as is.
        override fun onPermissionRequest(request: PermissionRequest?) {
            if (request == null) return
            val needed = mutableListOf<String>()
            // The same permission can be added twice, for instance for two audio-like resources.
            // Only emptiness of needed is checked, so duplicates have no effect.
            for (res in request.resources) {
                val key = res.uppercase()
                when {
                    key.contains("AUDIO") || key.contains("MICROPHONE") -> {
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            needed.add(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                    key.contains("VIDEO") || key.contains("CAMERA") -> {
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            needed.add(Manifest.permission.CAMERA)
                        }
                    }
                }
            }
            // The branch depends solely on whether some mapped permission is missing, not on
            // which. A request for audio plus video with the camera missing goes to the handler as
            // a whole.
            if (needed.isEmpty()) {
                request.grant(request.resources)
            } else {
                if (onWebMediaPermission != null) {
                    onWebMediaPermission(request)
                } else {
                    request.deny()
                }
            }
        }

        // Delegates to the screen's handleFileChooser. A true result means the callback has been
        // stored and will be answered later. A false result means it has already been answered
        // with null.
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean = handleFileChooser(filePathCallback, fileChooserParams)
    }
    wv.webViewClient = object : WebViewClient() {
        // Only main-frame navigations are routed. Subframe loads, requests without a URL and URLs
        // without a scheme return false and stay in the WebView. Non-http(s) schemes, such as tel:
        // or mailto:, go to an external activity. An http(s) URL whose host differs from baseHost
        // also opens externally, while the exact same host loads in place. If no activity can take
        // the intent, the exception is caught and false lets the WebView try the URL itself.
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
        ): Boolean {
            val url = request?.url ?: return false
            // Comparing with true treats a null isForMainFrame the same as a subframe.
            if (request.isForMainFrame != true) return false
            // Lowercasing the scheme makes "HTTPS" and "https" take the same path.
            val scheme = url.scheme?.lowercase() ?: return false
            if (scheme != "http" && scheme != "https") {
                return try {
                    ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, url))
                    true
                } catch (_: Exception) {
                    false
                }
            }
            val host = url.host?.lowercase()
            // When baseHost is null, no host can match, so every http(s) main-frame link is sent
            // to an external app.
            return if (baseHost == null || host != baseHost) {
                try {
                    ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, url))
                    true
                } catch (_: Exception) {
                    false
                }
            } else {
                false
            }
        }

        // In handoff mode the view is made visible at once, and the handoff class, the dark
        // document background and a hidden loader are applied at page start. The injected
        // stylesheet later styles that same elvinex-android-call-handoff class. In normal mode
        // every page start sets alpha back to 0, so each new document stays hidden until something
        // makes it visible again.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (callHandoff) {
                view?.alpha = 1f
                // Each step sits inside try/catch in the script, so a missing #loader element or
                // document state simply skips the step.
                view?.evaluateJavascript(
                    "(function(){try{document.documentElement.classList.add('elvinex-android-call-handoff');" +
                        "document.documentElement.style.background='#050c1a';" +
                        "var l=document.getElementById('loader');if(l)l.classList.add('hidden');" +
                        "}catch(e){}})();",
                    null,
                )
            } else {
                // A later reload or full navigation hides the WebView again. The injected
                // readiness script runs again for the new document and reports onShellInjectReady
                // to the bridge, which was built with dismissSplash.
                view?.alpha = 0f
            }
        }

        // Runs in this order after each finished load. First the app version code is set as a
        // global. Then the shell script is injected; its __elvinexAndroidInjected guard makes
        // repeated finished events on one document inject only once. Then, in handoff mode, the
        // handoff script runs. Finally syncHistory runs.
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // VERSION_CODE is interpolated as a plain number literal, so the page sees a number
            // and not a string.
            view?.evaluateJavascript("window.__ABSOLUT_APP_VERSION_CODE__=${BuildConfig.VERSION_CODE};", null)
            // The injected stylesheet forces a single-column layout with no horizontal scroll and
            // hides four menu entries. It makes the call panel full-screen unless it is compact,
            // and per view it collapses either the chat list or the chat window depending on
            // elvinex-android-chat-open. syncShell sets that class when a chat or best window name
            // starts with '@', or when a channel name contains a middle dot or the page reports
            // channel detail. syncShell then reports the combined state through onChatDetailOpen.
            // Mutation observers plus a 3.5 s interval keep this state, the back buttons, the
            // unread count and toast forwarding current.
            view?.evaluateJavascript(
                """
(function(){
  if (window.__elvinexAndroidInjected) return;
  window.__elvinexAndroidInjected = true;
  document.body.classList.add('elvinex-android-app');
  var css = document.createElement('style');
  css.setAttribute('data-elvinex-android','1');
  css.textContent = [
    'html{-webkit-text-size-adjust:100%;overflow-x:hidden!important;}',
    'body.elvinex-android-app{overflow-x:hidden!important;max-width:100vw!important;',
    '--sidebar-rail-width:clamp(62px,17vw,82px)!important;--sidebar-label-space:8px!important;--sidebar-label-font-size:0.54rem!important;}',
    'body.elvinex-android-app .app,body.elvinex-android-app .main-screen{min-width:0!important;max-width:100%!important;overflow-x:hidden!important;}',
    'body.elvinex-android-app .platform{min-width:0!important;width:100%!important;max-width:100%!important;grid-template-columns:clamp(62px,17vw,82px) minmax(0,1fr)!important;min-height:0!important;align-items:stretch!important;}',
    'body.elvinex-android-app .platform-content{min-width:0!important;max-width:100%!important;flex:1!important;min-height:0!important;padding-left:max(4px,env(safe-area-inset-left))!important;padding-right:max(4px,env(safe-area-inset-right))!important;}',
    'body.elvinex-android-app .side-btn-icon{overflow:visible!important;}',
    'body.elvinex-android-app .side-btn-icon::after{font-size:clamp(0.46rem,2.4vw,0.55rem)!important;line-height:1.12!important;',
    'padding:0 2px!important;max-width:100%!important;box-sizing:border-box!important;word-break:break-word!important;hyphens:manual!important;}',
    'body.elvinex-android-app .chat-shell{grid-template-columns:1fr!important;grid-template-rows:minmax(120px,min(36vh,260px)) minmax(0,1fr)!important;min-width:0!important;flex:1 1 auto!important;}',
    'body.elvinex-android-app .chat-list{border-right:0!important;border-bottom:1px solid rgba(132,174,214,0.35)!important;min-width:0!important;max-width:100%!important;}',
    'body.elvinex-android-app .chat-contact-row{max-width:100%!important;min-width:0!important;}',
    'body.elvinex-android-app .chat-contact{min-width:0!important;max-width:100%!important;box-sizing:border-box!important;padding:8px max(44px,calc(env(safe-area-inset-right,0px) + 38px)) 8px 9px!important;}',
    'body.elvinex-android-app .chat-contact-meta{flex:1 1 min(0,100%)!important;min-width:0!important;overflow:visible!important;}',
    'body.elvinex-android-app .chat-contact-name-text{white-space:normal!important;word-break:break-word!important;overflow-wrap:anywhere!important;line-height:1.25!important;}',
    'body.elvinex-android-app .chat-contact-status{white-space:normal!important;word-break:break-word!important;overflow-wrap:anywhere!important;line-height:1.3!important;}',
    'body.elvinex-android-app .chat-contact-actions{right:max(6px,env(safe-area-inset-right,0px))!important;}',
    'body.elvinex-android-app .feed-grid{grid-template-columns:minmax(0,1fr)!important;}',
    'body.elvinex-android-app .notify-toast{min-width:0!important;max-width:calc(100vw - 20px)!important;}',
    'body.elvinex-android-app .settings-grid-contacts{grid-template-columns:1fr!important;}',
    'body.elvinex-android-app .settings-upload-btn{min-width:0!important;width:100%!important;}',
    'body.elvinex-android-app .service-lock-card{width:100%!important;max-width:100%!important;}',
    'body.elvinex-android-app.call-overlay-active{overflow:visible!important;touch-action:none!important;}',
    'body.elvinex-android-app.call-overlay-active main.app{overflow:hidden!important;max-height:100dvh!important;touch-action:none!important;}',
    'body.elvinex-android-app.call-ui-active{overflow:visible!important;touch-action:none!important;min-height:100%!important;min-height:100dvh!important;}',
    'html.call-ui-active{height:100%!important;min-height:100%!important;min-height:100dvh!important;}',
    'body.elvinex-android-app.call-ui-active main.app{overflow:hidden!important;max-height:100dvh!important;touch-action:none!important;}',
    '#menu-shorts,#menu-live,#menu-subs,#menu-history{display:none!important;}',
    '#call-panel{z-index:2147483647!important;position:fixed!important;}',
    /* Полноэкранный слой только без компактного режима — иначе .call-panel--compact ломается (inset:0!important) */
    'body.elvinex-android-app #call-panel:not(.hidden):not(.call-panel--compact),',
    'body.elvinex-android-call-handoff #call-panel:not(.hidden):not(.call-panel--compact){',
    'display:flex!important;flex-direction:column!important;align-items:center!important;justify-content:center!important;',
    'inset:0!important;width:100%!important;height:100%!important;min-height:100%!important;min-height:100dvh!important;',
    'max-height:none!important;visibility:visible!important;opacity:1!important;pointer-events:auto!important;',
    'background:rgba(5,12,26,0.98)!important;color:#e8f0ff!important;',
    '-webkit-backface-visibility:visible!important;backface-visibility:visible!important;',
    '-webkit-transform:translateZ(0)!important;transform:translateZ(0)!important;',
    '}',
    'body.elvinex-android-call-handoff #main-screen,body.elvinex-android-call-handoff main.app{',
    'background:#050c1a!important;',
    '}',
    'body.elvinex-android-app #call-panel.call-panel--compact:not(.hidden){',
    'visibility:visible!important;opacity:1!important;pointer-events:auto!important;',
    '-webkit-transform:translateZ(0)!important;transform:translateZ(0)!important;',
    '}',
    'body.elvinex-android-app.logged-in .platform-sidebar{',
    'overflow-y:auto!important;overflow-x:hidden!important;-webkit-overflow-scrolling:touch!important;',
    'padding-top:calc(env(safe-area-inset-top,0px) + 112px)!important;padding-bottom:max(8px,env(safe-area-inset-bottom))!important;',
    'gap:6px!important;max-height:100%!important;min-height:0!important;',
    '}',
    'body.elvinex-android-app.logged-in .user-panel{',
    'top:max(53px,calc(env(safe-area-inset-top) + 45px))!important;',
    'z-index:70!important;',
    '}',
    'body.elvinex-android-app.elvinex-android-chat-detail-open.logged-in .user-panel{',
    'display:none!important;visibility:hidden!important;pointer-events:none!important;',
    '}',
    'body.elvinex-android-app .current-user-avatar{pointer-events:none!important;}',
    'body.elvinex-android-app .lang-panel:not(.lang-panel--settings){',
    'top:max(4px,env(safe-area-inset-top))!important;',
    'z-index:60!important;flex-direction:column!important;align-items:center!important;',
    'gap:0!important;max-width:100%!important;',
    '}',
    'body.elvinex-android-app .lang-panel:not(.lang-panel--settings):not(.lang-panel--expanded) .lang-btn:not(.active){',
    'width:0!important;min-width:0!important;opacity:0!important;',
    'pointer-events:none!important;overflow:hidden!important;',
    '}',
    'body.elvinex-android-app .lang-panel:not(.lang-panel--settings).lang-panel--expanded .lang-btn,',
    'body.elvinex-android-app .lang-panel:not(.lang-panel--settings) .lang-btn.active{',
    'width:30px!important;min-width:30px!important;height:30px!important;',
    'opacity:1!important;pointer-events:auto!important;border-width:1px!important;',
    'overflow:visible!important;transform:none!important;margin:3px 0!important;',
    '}',
    'body.elvinex-android-app #call-audio-route-btn.call-btn:not(.hidden){',
    'display:inline-flex!important;align-items:center;justify-content:center;',
    'max-width:min(88vw,220px)!important;min-height:44px!important;visibility:visible!important;',
    'opacity:1!important;flex:0 1 auto!important;',
    '}',
    'body.elvinex-android-app #call-panel{',
    'backdrop-filter:none!important;-webkit-backdrop-filter:none!important;',
    'background:rgba(5,12,26,0.97)!important;',
    '}',
    /* Режим звонка из нативного чата — без loader/логотипа, только панель звонка */
    'html.elvinex-android-call-handoff,body.elvinex-android-call-handoff{',
    'background:#050c1a!important;',
    '}',
    'html.elvinex-android-call-handoff #loader,',
    'body.elvinex-android-call-handoff #loader,',
    'body.elvinex-android-app.elvinex-android-call-handoff #loader{',
    'display:none!important;visibility:hidden!important;opacity:0!important;pointer-events:none!important;',
    '}',
    'body.elvinex-android-app.elvinex-android-call-handoff #auth-screen{',
    'display:none!important;visibility:hidden!important;',
    '}',
    'body.elvinex-android-app.elvinex-android-call-handoff .platform-sidebar,',
    'body.elvinex-android-app.elvinex-android-call-handoff .user-panel,',
    'body.elvinex-android-app.elvinex-android-call-handoff .lang-panel{',
    'display:none!important;visibility:hidden!important;pointer-events:none!important;',
    '}',
    'body.elvinex-android-app.elvinex-android-call-handoff .platform{',
    'grid-template-columns:0 minmax(0,1fr)!important;',
    '}',
    'body.elvinex-android-app #call-panel .call-panel-card,',
    'body.elvinex-android-app #call-panel .call-view-toggle{',
    'backdrop-filter:none!important;-webkit-backdrop-filter:none!important;',
    '}',
    'body.elvinex-android-app #chat-view.active .chat-shell{',
    'grid-template-columns:1fr!important;',
    'grid-template-rows:minmax(0,1fr) 0px!important;',
    'min-height:0!important;',
    '}',
    'body.elvinex-android-app #chat-view.active .chat-shell.elvinex-android-chat-open{',
    'grid-template-rows:0px minmax(0,1fr)!important;',
    '}',
    'body.elvinex-android-app #chat-view.active .chat-shell:not(.elvinex-android-chat-open) .chat-window{',
    'overflow:hidden!important;min-height:0!important;max-height:0!important;opacity:0!important;pointer-events:none!important;',
    '}',
    'body.elvinex-android-app #chat-view.active .chat-shell.elvinex-android-chat-open .chat-list{',
    'overflow:hidden!important;min-height:0!important;max-height:0!important;opacity:0!important;pointer-events:none!important;',
    'border-bottom:0!important;',
    '}',
    'body.elvinex-android-app #chat-view.active .chat-list{',
    'min-height:0!important;',
    '}',
    'body.elvinex-android-app #best-view.active .chat-shell{',
    'grid-template-columns:1fr!important;',
    'grid-template-rows:minmax(0,1fr) 0px!important;',
    'min-height:0!important;',
    '}',
    'body.elvinex-android-app #best-view.active .chat-shell.elvinex-android-chat-open{',
    'grid-template-rows:0px minmax(0,1fr)!important;',
    '}',
    'body.elvinex-android-app #best-view.active .chat-shell:not(.elvinex-android-chat-open) .best-chat-window{',
    'overflow:hidden!important;min-height:0!important;max-height:0!important;opacity:0!important;pointer-events:none!important;',
    '}',
    'body.elvinex-android-app #best-view.active .chat-shell.elvinex-android-chat-open .chat-list{',
    'overflow:hidden!important;min-height:0!important;max-height:0!important;opacity:0!important;pointer-events:none!important;',
    'border-bottom:0!important;',
    '}',
    'body.elvinex-android-app #best-view.active .chat-list{',
    'min-height:0!important;',
    '}',
    'body.elvinex-android-app #channel-view.active .chat-shell{',
    'grid-template-columns:1fr!important;',
    'grid-template-rows:minmax(0,1fr) 0px!important;',
    'min-height:0!important;',
    '}',
    'body.elvinex-android-app #channel-view.active .chat-shell.elvinex-android-chat-open{',
    'grid-template-rows:0px minmax(0,1fr)!important;',
    '}',
    'body.elvinex-android-app #channel-view.active .chat-shell:not(.elvinex-android-chat-open) .chat-window{',
    'overflow:hidden!important;min-height:0!important;max-height:0!important;opacity:0!important;pointer-events:none!important;',
    '}',
    'body.elvinex-android-app #channel-view.active .chat-shell.elvinex-android-chat-open .chat-list{',
    'overflow:hidden!important;min-height:0!important;max-height:0!important;opacity:0!important;pointer-events:none!important;',
    'border-bottom:0!important;',
    '}',
    'body.elvinex-android-app #channel-view.active .chat-list{',
    'min-height:0!important;',
    '}',
    'body.elvinex-android-app #best-back-btn{display:none!important;}',
    '.elvinex-android-back.chat-window-back-native{',
    'margin-left:auto;flex-shrink:0;',
    'border:1px solid rgba(132,174,214,0.45);border-radius:10px;',
    'background:rgba(255,255,255,0.96);color:#2f527c;',
    'padding:4px 8px;min-width:40px;min-height:36px;',
    'display:inline-flex;align-items:center;justify-content:center;',
    'cursor:pointer;',
    '}',
    '.elvinex-android-back.chat-window-back-native .elvinex-android-back-icon{',
    'display:block;width:22px;height:22px;object-fit:contain;pointer-events:none;',
    '}',
    'body.elvinex-android-app.elvinex-android-chat-detail-open .platform{',
    'grid-template-columns:0 minmax(0,1fr)!important;width:100%!important;max-width:100vw!important;',
    '}',
    'body.elvinex-android-app.elvinex-android-chat-detail-open .platform-sidebar{',
    'min-width:0!important;width:0!important;padding:0!important;margin:0!important;',
    'overflow:hidden!important;visibility:hidden!important;pointer-events:none!important;border:none!important;',
    '}',
    'body.elvinex-android-app .chat-compose-emoji-menu:not(.hidden){',
    'position:fixed!important;z-index:10050!important;left:max(8px,env(safe-area-inset-left))!important;',
    'right:auto!important;bottom:calc(88px + env(safe-area-inset-bottom,0px))!important;top:auto!important;',
    'max-width:min(420px,calc(100vw - 20px))!important;transform:none!important;',
    'box-shadow:0 12px 32px rgba(0,0,0,0.28)!important;',
    '}'
  ].join('');
  document.head.appendChild(css);

  function closeChatFromAndroid(){
    if (typeof window.elvinexAndroidCloseChat === 'function') {
      try { window.elvinexAndroidCloseChat(); return; } catch(e1) {}
    }
    try {
      currentChatId = '';
      openedChatMenuId = '';
      if (typeof renderChatList === 'function') renderChatList();
    } catch(e2) {}
  }
  window.elvinexAndroidCloseChatInjected = closeChatFromAndroid;

  function closeBestFromAndroid(){
    if (typeof window.elvinexAndroidCloseBestChat === 'function') {
      try { window.elvinexAndroidCloseBestChat(); return; } catch(e0) {}
    }
  }

  function closeChannelFromAndroid(){
    if (typeof window.elvinexAndroidCloseChannel === 'function') {
      try { window.elvinexAndroidCloseChannel(); return; } catch(ec) {}
    }
  }

  function syncShell(){
    var chatViewEl = document.getElementById('chat-view');
    var bestViewEl = document.getElementById('best-view');
    var channelViewEl = document.getElementById('channel-view');
    var chatName = document.getElementById('chat-window-name');
    var bestName = document.getElementById('best-window-name');
    var channelName = document.getElementById('channel-window-name');
    var chatShell = document.querySelector('#chat-view .chat-shell');
    var bestShell = document.querySelector('#best-view .chat-shell');
    var channelShell = document.querySelector('#channel-view .chat-shell');
    var chatOpen = false;
    if (chatName && chatShell && chatViewEl && chatViewEl.classList.contains('active')) {
      var ct = (chatName.textContent || '').trim();
      chatOpen = ct.indexOf('@') === 0;
    }
    if (chatShell) chatShell.classList.toggle('elvinex-android-chat-open', chatOpen);
    var bestOpen = false;
    if (bestName && bestShell && bestViewEl && bestViewEl.classList.contains('active')) {
      var bt = (bestName.textContent || '').trim();
      bestOpen = bt.indexOf('@') === 0;
    }
    if (bestShell) bestShell.classList.toggle('elvinex-android-chat-open', bestOpen);
    var channelOpen = false;
    if (typeof window.__elvinexIsChannelDetailOpen === 'function') {
      try { channelOpen = !!window.__elvinexIsChannelDetailOpen(); } catch(eCh) {}
    }
    if (!channelOpen && channelName && channelShell && channelViewEl && channelViewEl.classList.contains('active')) {
      var cht = (channelName.textContent || '').trim();
      channelOpen = cht.indexOf('\u00b7') >= 0;
    }
    if (channelShell) channelShell.classList.toggle('elvinex-android-chat-open', channelOpen);
    var detailOpen = chatOpen || bestOpen || channelOpen;
    document.body.classList.toggle('elvinex-android-chat-detail-open', detailOpen);
    try {
      if (window.ElvinexAndroid && ElvinexAndroid.onChatDetailOpen) {
        ElvinexAndroid.onChatDetailOpen(detailOpen);
      }
    } catch(e) {}
  }

  function pushUnread(){
    var badge = document.getElementById('menu-chats-badge');
    if (!badge) return;
    var raw = (badge.textContent || '').trim();
    var n = parseInt(raw, 10);
    if (!isFinite(n)) n = 0;
    try {
      if (window.ElvinexAndroid && ElvinexAndroid.onUnreadCount) {
        ElvinexAndroid.onUnreadCount(n);
      }
    } catch(e) {}
  }

  function hookToast(){
    var root = document.querySelector('.notify-root');
    if (!root || root.__elvinexToastHook) return;
    root.__elvinexToastHook = true;
    var mo = new MutationObserver(function(muts){
      muts.forEach(function(m){
        for (var i = 0; i < m.addedNodes.length; i++) {
          var node = m.addedNodes[i];
          if (node.nodeType !== 1) continue;
          if (node.classList && node.classList.contains('notify-toast')) {
            var txt = (node.textContent || '').trim();
            if (txt && window.ElvinexAndroid && ElvinexAndroid.onToastMessage) {
              try { ElvinexAndroid.onToastMessage(txt); } catch(e) {}
            }
          }
        }
      });
    });
    mo.observe(root, { childList: true, subtree: false });
  }

  function addBack(){
    var header = document.querySelector('#chat-view .chat-window-header');
    if (!header || header.querySelector('.elvinex-android-back')) return;
    var b = document.createElement('button');
    b.type = 'button';
    b.className = 'elvinex-android-back chat-window-back-native';
    b.setAttribute('aria-label','Назад к списку чатов');
    var img = document.createElement('img');
    img.className = 'elvinex-android-back-icon';
    img.setAttribute('aria-hidden','true');
    img.alt = '';
    img.src = '/public/images/elvinex-chat-back.png';
    img.width = 22;
    img.height = 22;
    b.appendChild(img);
    b.addEventListener('click', function(e){
      e.preventDefault();
      closeChatFromAndroid();
    });
    header.appendChild(b);
  }

  function addBackBest(){
    var header = document.querySelector('#best-view .chat-window-header');
    if (!header || header.querySelector('.elvinex-android-back')) return;
    var b = document.createElement('button');
    b.type = 'button';
    b.className = 'elvinex-android-back chat-window-back-native';
    b.setAttribute('aria-label','Назад к списку');
    var img = document.createElement('img');
    img.className = 'elvinex-android-back-icon';
    img.setAttribute('aria-hidden','true');
    img.alt = '';
    img.src = '/public/images/elvinex-chat-back.png';
    img.width = 22;
    img.height = 22;
    b.appendChild(img);
    b.addEventListener('click', function(e){
      e.preventDefault();
      closeBestFromAndroid();
    });
    header.appendChild(b);
  }

  function addBackChannel(){
    var header = document.querySelector('#channel-view .chat-window-header');
    if (!header || header.querySelector('.elvinex-android-back')) return;
    var b = document.createElement('button');
    b.type = 'button';
    b.className = 'elvinex-android-back chat-window-back-native';
    b.setAttribute('aria-label','Назад к списку каналов');
    var img = document.createElement('img');
    img.className = 'elvinex-android-back-icon';
    img.setAttribute('aria-hidden','true');
    img.alt = '';
    img.src = '/public/images/elvinex-chat-back.png';
    img.width = 22;
    img.height = 22;
    b.appendChild(img);
    b.addEventListener('click', function(e){
      e.preventDefault();
      closeChannelFromAndroid();
    });
    header.appendChild(b);
  }

  var n = document.getElementById('chat-window-name');
  if (n) {
    var moName = new MutationObserver(syncShell);
    moName.observe(n, { subtree: true, characterData: true, childList: true });
  }
  var nb = document.getElementById('best-window-name');
  if (nb) {
    var moBestName = new MutationObserver(syncShell);
    moBestName.observe(nb, { subtree: true, characterData: true, childList: true });
  }
  var nc = document.getElementById('channel-window-name');
  if (nc) {
    var moChannelName = new MutationObserver(syncShell);
    moChannelName.observe(nc, { subtree: true, characterData: true, childList: true });
  }
  var badge = document.getElementById('menu-chats-badge');
  if (badge) {
    var moBadge = new MutationObserver(pushUnread);
    moBadge.observe(badge, { subtree: true, characterData: true, childList: true, attributes: true });
  }
  var chatViewEl = document.getElementById('chat-view');
  var bestViewEl = document.getElementById('best-view');
  var channelViewElObs = document.getElementById('channel-view');
  function observeViewClass(el){
    if (!el) return;
    var mo = new MutationObserver(function(){
      syncShell();
      if (el.id === 'chat-view') addBack();
      if (el.id === 'best-view') addBackBest();
      if (el.id === 'channel-view') addBackChannel();
    });
    mo.observe(el, { attributes: true, attributeFilter: ['class'] });
  }
  observeViewClass(chatViewEl);
  observeViewClass(bestViewEl);
  observeViewClass(channelViewElObs);
  // Редкий fallback (без постоянных 400/500 ms — экономия CPU/батареи)
  setInterval(function(){ syncShell(); addBack(); addBackBest(); addBackChannel(); hookToast(); }, 3500);
  syncShell();
  pushUnread();
  addBack();
  addBackBest();
  addBackChannel();
  hookToast();
  (function scheduleAndroidShellReady(){
    var readySent = false;
    var t0 = Date.now();
    var minMs = 800;
    var maxMs = 16000;
    function sendReady(){
      if (readySent) return;
      readySent = true;
      try {
        if (window.ElvinexAndroid && typeof ElvinexAndroid.onShellInjectReady === 'function') {
          ElvinexAndroid.onShellInjectReady();
        }
      } catch (e) {}
    }
    function loggedIn(){
      try { return document.body.classList.contains('logged-in'); } catch (e) { return false; }
    }
    function canShow(){
      if (Date.now() - t0 < minMs) return false;
      if (loggedIn()) {
        var loader = document.getElementById('loader');
        var main = document.getElementById('main-screen');
        if (loader && !loader.classList.contains('hidden')) return false;
        if (!main || main.classList.contains('hidden')) return false;
        return true;
      }
      var auth = document.getElementById('auth-screen');
      if (auth && auth.classList.contains('visible')) {
        try { return document.body.classList.contains('entered'); } catch (e2) { return false; }
      }
      var gw = document.querySelector('.globe-wrap');
      if (gw) {
        try {
          var r = gw.getBoundingClientRect();
          if (r.height > 8 && r.width > 8) return true;
        } catch (e3) {}
      }
      return false;
    }
    function tick(){
      if (Date.now() - t0 > maxMs) { sendReady(); return; }
      if (!canShow()) { window.setTimeout(tick, 50); return; }
      if (loggedIn()) {
        try {
          if (!window.__elvinexChatListPainted) { window.setTimeout(tick, 40); return; }
        } catch (e4) { window.setTimeout(tick, 40); return; }
      }
      window.setTimeout(function(){
        window.requestAnimationFrame(function(){
          window.requestAnimationFrame(function(){
            window.setTimeout(function(){ sendReady(); }, 520);
          });
        });
      }, 500);
    }
    window.setTimeout(tick, 0);
  })();
})();
""",
                null,
            )
            // Handoff runs only when a non-blank handoff script exists, which requires a session
            // user. It marks media permission as silent and then runs the script twice:
            // immediately and again 900 ms later through postDelayed on the view. The script
            // therefore has to tolerate being executed twice on the same document.
            if (callHandoff && callHandoffJs.isNotBlank()) {
                view?.alpha = 1f
                view?.evaluateJavascript("window.__elvinexSilentMediaPerm=true;", null)
                view?.evaluateJavascript(callHandoffJs, null)
                view?.postDelayed({ view.evaluateJavascript(callHandoffJs, null) }, 900L)
            }
            // syncHistory is called after every finished load and, below, on every history update.
            // The back handler calls it as well, so it sees all three kinds of navigation change.
            syncHistory()
        }

        // History updates also happen for navigations that never reach onPageFinished on a new
        // document. This hook covers those changes.
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            syncHistory()
        }
    }
    // The load starts only after both clients and the bridge are attached, so the very first page
    // already goes through shouldOverrideUrlLoading and the onPageFinished injection.
    wv.loadUrl(startUrl)
    return wv
}

/**
 * Shows the site between two 44 dp black bands with a splash overlay on top. onExitToNative is
 * invoked when back has nothing left to close or go back to, and when the web asks to leave a
 * call. launchQuery is appended to the base URL. sessionUser supplies the identity payload and the
 * handoff script. callMode forces call-handoff mode.
 */
@Composable
fun SiteWebViewScreen(
    onExitToNative: (() -> Unit)? = null,
    launchQuery: String = "",
    sessionUser: UserSession? = null,
    callMode: Boolean = false,
) {
    val context = LocalContext.current
    // The application context is used for notifications, preferences and the settings intent, so
    // those do not hold on to the activity.
    val appCtx = remember(context) { context.applicationContext }
    // Handoff is on when callMode is set or the query contains any of the three markers. For
    // example, launchQuery "nativeCallPeer=x" with callMode false still gives true. The match is a
    // plain substring test anywhere in the query.
    val callHandoff = remember(callMode, launchQuery) {
        callMode ||
            launchQuery.contains("nativeStartCall") ||
            launchQuery.contains("nativeStartVideo") ||
            launchQuery.contains("nativeCallPeer")
    }
    // The handoff script is built only in handoff mode with a session user. In every other case it
    // is the empty string, and onPageFinished then skips the handoff step.
    val callHandoffJs = remember(launchQuery, sessionUser?.email) {
        if (callHandoff && sessionUser != null) {
            buildNativeCallHandoffJs(sessionUser, launchQuery)
        } else {
            ""
        }
    }
    val url = remember(sessionUser?.email, launchQuery) {
        val base = BuildConfig.WEB_BASE_URL.trimEnd('/')
        var q = launchQuery.trim().trimStart('?')
        if (sessionUser != null) {
            val alreadyHasSession = q.contains("nativeSession=") || q.contains("nativeSessionB64=")
            if (!alreadyHasSession) {
                // The email is trimmed and lowercased before encoding. The other fields are passed
                // as they are, and JSONObject.put drops a key whose value is null.
                val payload = JSONObject()
                    .put("email", sessionUser.email.trim().lowercase())
                    .put("name", sessionUser.name)
                    .put("nickname", sessionUser.nickname)
                    .put("avatar", sessionUser.avatar)
                    .put("bio", sessionUser.bio)
                    .put("theme", sessionUser.theme)
                    .put("id", sessionUser.id)
                    .toString()
                // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line
                // breaks, so the value can sit in the query string. Padding '=' characters stay at
                // the end of the value.
                val encoded = Base64.encodeToString(
                    payload.toByteArray(Charsets.UTF_8),
                    Base64.URL_SAFE or Base64.NO_WRAP,
                )
                // The session parameter is put first, ahead of any caller-supplied parameters.
                q = if (q.isEmpty()) "nativeSessionB64=$encoded" else "nativeSessionB64=$encoded&$q"
            }
        }
        if (q.isEmpty()) base else "$base/?$q"
    }
    // Derived from the final URL, so it is the lowercased host of WEB_BASE_URL.
    // shouldOverrideUrlLoading compares each main-frame link against it. If the URL has no host,
    // it is null and every http(s) link opens externally.
    val host = remember(url) { Uri.parse(url).host?.lowercase() }
    val notifications = remember { ElvinexNotifications(appCtx) }
    // One-slot array that lets non-composable callbacks share the current WebView without
    // triggering recomposition. The factory fills it through createSiteWebView, update rewrites
    // it, and onRelease clears it to null. Every reader handles null.
    val webViewHolder = remember { arrayOfNulls<WebView?>(1) }
    // The single history callback handed to the WebView clients and used by the back handler.
    val syncHistory: () -> Unit = SyncHistoryNoOp
    // The splash starts visible except in handoff mode. The state is reset whenever callHandoff
    // changes.
    var splashVisible by remember(callHandoff) { mutableStateOf(!callHandoff) }
    // Hides the splash and makes the WebView opaque; it is passed to the bridge as
    // onShellInjectReady. The injected script signals readiness no earlier than 800 ms after
    // injection. It waits for the logged-in main screen without a loader and with the chat list
    // painted, or for an entered auth screen, or for a globe element larger than 8×8 px. It then
    // allows about one more second (500 ms, two animation frames, 520 ms). After 16 s it signals
    // regardless.
    val dismissSplash: () -> Unit = remember(callHandoff) {
        {
            splashVisible = false
            webViewHolder[0]?.alpha = 1f
        }
    }
    // In handoff mode the splash is dropped at once and the effect ends. Otherwise a 22-second
    // fallback dismisses the splash even if readiness never arrives. The delay is cancelled if
    // callHandoff changes or the screen leaves composition.
    LaunchedEffect(callHandoff) {
        if (callHandoff) {
            splashVisible = false
            webViewHolder[0]?.alpha = 1f
            return@LaunchedEffect
        }
        delay(22_000)
        dismissSplash()
    }
    // activity is null when the context is not a ComponentActivity. The permission helpers then do
    // nothing, and back cannot move the task.
    val activity = context as? ComponentActivity
    // Holds at most one web media request that is waiting for the launcher result. The result
    // handler answers whatever request is in this slot and then clears it.
    val pendingWebMediaPermission = remember { arrayOfNulls<PermissionRequest>(1) }

    // A permission counts as granted if this result granted it or it is already held. The check
    // against the current state covers permissions that were not part of this launch and so are
    // absent from grants. The pending web request is then answered, and the page is told the
    // microphone outcome.
    val callMediaPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val micOk = grants[Manifest.permission.RECORD_AUDIO] == true ||
            (
                activity != null &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                )
        val camOk = grants[Manifest.permission.CAMERA] == true ||
            (
                activity != null &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                )
        val pending = pendingWebMediaPermission[0]
        if (pending != null) {
            // Filters the pending request's resources by the outcome. For example, AUDIO_CAPTURE
            // plus VIDEO_CAPTURE with the microphone granted and the camera refused grants only
            // AUDIO_CAPTURE. With both refused nothing is left and the request is denied.
            // Resources matching neither mapping are kept.
            val granted = pending.resources.filter { res ->
                val key = res.uppercase()
                when {
                    key.contains("AUDIO") || key.contains("MICROPHONE") -> micOk
                    key.contains("VIDEO") || key.contains("CAMERA") -> camOk
                    else -> true
                }
            }.toTypedArray()
            if (granted.isNotEmpty()) {
                pending.grant(granted)
            } else {
                pending.deny()
            }
            // The slot is cleared so that a later launch from another path does not answer the
            // same request twice.
            pendingWebMediaPermission[0] = null
        }
        // Only micOk reaches the page, as a JavaScript boolean literal. The silent flag is true
        // only in handoff mode.
        webViewHolder[0]?.evaluateJavascript(
            "try{window.__elvinexSilentMediaPerm=${if (callHandoff) "true" else "false"};" +
                "if(typeof window.__elvinexOnMediaPermissionResult==='function')" +
                "window.__elvinexOnMediaPermissionResult($micOk);}" +
                "catch(e){}",
            null,
        )
    }

    /** При запуске звонка заранее запрашиваем микрофон и камеру. */
    LaunchedEffect(launchQuery, callMediaPermLauncher) {
        // Asks up front for microphone and camera only for natively started calls (nativeStartCall
        // or nativeStartVideo). A query with nativeCallPeer alone does not trigger this. No web
        // request is pending here, so the result only notifies the page.
        if (
            !launchQuery.contains("nativeStartCall") &&
            !launchQuery.contains("nativeStartVideo")
        ) {
            return@LaunchedEffect
        }
        // Without an activity no permission check or launch is possible, so the effect ends.
        val act = activity ?: return@LaunchedEffect
        val missing = buildList {
            if (
                ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (
                ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.CAMERA)
            }
        }
        // If both permissions are already held, nothing is launched and the page gets no result
        // callback from this path.
        if (missing.isNotEmpty()) {
            callMediaPermLauncher.launch(missing.toTypedArray())
        }
    }

    // Holds the WebView's file callback until the picker returns. A WebView file callback has to
    // be answered exactly once, and answering it with null cancels the choice.
    val webChooserCallback = remember { arrayOfNulls<ValueCallback<Array<Uri>>?>(1) }
    // The slot is read and cleared before answering, so the same callback cannot be answered again
    // by the next chooser call. RESULT_OK with at least one URI passes the URIs on. Cancellation
    // or an empty result passes null.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val cb = webChooserCallback[0]
        webChooserCallback[0] = null
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val uris = extractUrisFromIntent(result.data)
            if (!uris.isNullOrEmpty()) {
                cb?.onReceiveValue(uris)
            } else {
                cb?.onReceiveValue(null)
            }
        } else {
            cb?.onReceiveValue(null)
        }
    }
    // Any callback still outstanding is cancelled with null before the new one is stored. The
    // intent comes from params.createIntent(). If params is null or createIntent throws, it falls
    // back to a generic openable ACTION_GET_CONTENT for any type with multi-select. If the launch
    // throws, the slot is cleared, the callback gets null and false is returned to the WebView.
    val handleFileChooser = remember(fileChooserLauncher) {
        { callback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams? ->
            webChooserCallback[0]?.onReceiveValue(null)
            webChooserCallback[0] = callback
            // The elvis fallback also applies if createIntent returns null, not only when it
            // throws.
            val intent = try {
                params?.createIntent()
            } catch (_: Exception) {
                null
            } ?: android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
                addCategory(android.content.Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            try {
                fileChooserLauncher.launch(intent)
                true
            } catch (_: Exception) {
                webChooserCallback[0] = null
                callback?.onReceiveValue(null)
                false
            }
        }
    }
    // The bridge is rebuilt when any key changes. The WebView keeps the instance it received in
    // the factory.
    val bridge = remember(notifications, appCtx, callMediaPermLauncher, activity, onExitToNative) {
        ElvinexJsBridge(
            appContext = appCtx,
            notifications = notifications,
            onChatDetailOpen = ChatDetailOpenNoOp,
            onRequestCallMediaPermissions = {
                val act = activity
                if (act != null) {
                    // If the microphone is not held, the launcher asks for every missing
                    // permission, and the page learns the result through the launcher callback. If
                    // the microphone is held, the page is told true at once. If the camera is
                    // still missing, the launcher then asks for it, and its callback reports micOk
                    // to the page a second time. Example: microphone held, camera not gives an
                    // immediate true and then a CAMERA prompt. A null activity gives no answer at
                    // all.
                    val missing = buildList {
                        if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            add(Manifest.permission.RECORD_AUDIO)
                        }
                        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            add(Manifest.permission.CAMERA)
                        }
                    }
                    val micGranted = ContextCompat.checkSelfPermission(
                        act,
                        Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                    // A missing microphone always means missing is non-empty, so this condition
                    // depends only on micGranted.
                    if (missing.isNotEmpty() && !micGranted) {
                        callMediaPermLauncher.launch(missing.toTypedArray())
                    } else {
                        webViewHolder[0]?.evaluateJavascript(
                            "try{window.__elvinexSilentMediaPerm=true;" +
                                "if(typeof window.__elvinexOnMediaPermissionResult==='function')" +
                                "window.__elvinexOnMediaPermissionResult(true);}catch(e){}",
                            null,
                        )
                        if (missing.isNotEmpty()) {
                            callMediaPermLauncher.launch(missing.toTypedArray())
                        }
                    }
                }
            },
            onOpenAppPermissionSettings = {
                try {
                    // Opens this app's system details page. NEW_TASK is needed because the
                    // activity is started from the application context. Any failure to start it is
                    // silently ignored.
                    val intent = android.content.Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    ).apply {
                        data = Uri.fromParts("package", appCtx.packageName, null)
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    appCtx.startActivity(intent)
                } catch (_: Exception) {
                }
            },
            onShellInjectReady = dismissSplash,
            onExitCallWeb = {
                onExitToNative?.invoke()
            },
        )
    }

    // Private preferences file holding the one-time flag for the first-run permission prompt.
    val prefs = remember { appCtx.getSharedPreferences("elvinex_prefs", android.content.Context.MODE_PRIVATE) }
    // Permissions asked once on first run. On API 33 and above this set includes notifications and
    // the three READ_MEDIA_* permissions. Below API 33 it includes READ_EXTERNAL_STORAGE instead.
    val permissionsToRequest = remember {
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.READ_MEDIA_IMAGES)
                add(Manifest.permission.READ_MEDIA_VIDEO)
                add(Manifest.permission.READ_MEDIA_AUDIO)
            } else {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }
    // The flag is set whatever the user chooses, so the first-run prompt appears at most once
    // while the preferences exist.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { prefs.edit().putBoolean("initial_perms_v2_done", true).apply() }

    // Cookies are enabled globally on every entry to the screen, before the flag check. Only
    // permissions not yet held are requested. If none are missing, the flag is set without showing
    // any prompt.
    LaunchedEffect(Unit) {
        CookieManager.getInstance().setAcceptCookie(true)
        if (prefs.getBoolean("initial_perms_v2_done", false)) return@LaunchedEffect
        val missing = permissionsToRequest.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            permLauncher.launch(missing.toTypedArray())
        } else {
            prefs.edit().putBoolean("initial_perms_v2_done", true).apply()
        }
    }

    // Asks the page to close a layer first. The callback value is the script result in JSON form,
    // so the string '1' arrives as "\"1\"", and a bare 1 is accepted too. If nothing was closed,
    // the WebView goes back in history, or calls onExitToNative, or moves the task to the
    // background without finishing it. Before the WebView exists, a back press is consumed and
    // does nothing.
    BackHandler(enabled = true) {
        val w = webViewHolder[0] ?: return@BackHandler
        w.evaluateJavascript(JS_ANDROID_BACK_CONSUME) { res ->
            val trimmed = res?.trim() ?: ""
            val consumed = trimmed == "\"1\"" || trimmed == "1"
            // The decision is posted to the main looper, so goBack, onExitToNative and
            // moveTaskToBack all run on the main thread.
            Handler(Looper.getMainLooper()).post {
                when {
                    consumed -> syncHistory()
                    w.canGoBack() -> {
                        w.goBack()
                        syncHistory()
                    }
                    onExitToNative != null -> onExitToNative.invoke()
                    else -> activity?.moveTaskToBack(true)
                }
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_RESUME resumes the WebView and JS timers and asks the page for a pending incoming call.
    // ON_PAUSE pauses both unless bridge.callUiActive is set, so a call keeps running in the
    // background. pauseTimers is process-wide and affects every WebView in the app. The observer
    // is registered again whenever the lifecycle owner or the bridge changes.
    DisposableEffect(lifecycleOwner, bridge) {
        val observer = LifecycleEventObserver { _, event ->
            val w = webViewHolder[0] ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    w.onResume()
                    w.resumeTimers()
                    w.evaluateJavascript(JS_PENDING_INCOMING_CALL, null)
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // Во время звонка WebView не ставим на паузу
                    if (!bridge.callUiActive) {
                        w.onPause()
                        w.pauseTimers()
                    }
                }
                else -> { }
            }
        }
        // The observer is added here and passed with the owner to SiteWebDisposable, which the
        // effect returns as its disposal result.
        lifecycleOwner.lifecycle.addObserver(observer)
        SiteWebDisposable(lifecycleOwner, observer)
    }

    // Dark full-screen container. Inside, a column holds a black band, the weighted WebView area
    // and another black band. The splash is drawn above the column with zIndex 1.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF050C1A)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF050C1A)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(LetterboxBandDp)
                    .background(Color.Black),
            )
            // weight(1f) gives the WebView all the height left after the two 44 dp bands.
            Box(
                modifier = Modifier.weight(1f),
            ) {
                // The factory runs once per view instance and builds the WebView with the current
                // url, host, bridge and handoff values. onRelease clears the holder, removes the
                // bridge, stops loading and destroys the view, so nothing may touch the WebView
                // afterwards. update only writes the view back into the holder.
                AndroidView(
                    factory = { c: Context ->
                        // Не даём системной «крупности шрифта» масштабировать весь WebView
                        val cfg = Configuration(c.resources.configuration).apply {
                            // A copy of the configuration is changed, and
                            // createConfigurationContext builds a separate context from it. The
                            // activity's own resources keep the system font scale.
                            fontScale = 1f
                        }
                        val scaledCtx = c.createConfigurationContext(cfg)
                        createSiteWebView(
                            ctx = scaledCtx,
                            startUrl = url,
                            baseHost = host,
                            webViewRef = webViewHolder,
                            bridge = bridge,
                            syncHistory = syncHistory,
                            handleFileChooser = handleFileChooser,
                            callHandoff = callHandoff,
                            callHandoffJs = callHandoffJs,
                            onWebMediaPermission = SiteWebMediaPermissionHandler(
                                pendingWebMediaPermission,
                                activity,
                                callMediaPermLauncher,
                            ),
                        )
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { wv ->
                        webViewHolder[0] = null
                        wv.removeJavascriptInterface("ElvinexAndroid")
                        wv.stopLoading()
                        wv.destroy()
                    },
                    update = { wv ->
                        webViewHolder[0] = wv
                    },
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(LetterboxBandDp)
                    .background(Color.Black),
            )
        }
        // The splash is drawn only while splashVisible is true and never in handoff mode. It is
        // hidden by dismissSplash, by the 22-second fallback, or at once when handoff starts.
        if (splashVisible && !callHandoff) {
            AbsolutLoadingOverlay(modifier = Modifier.fillMaxSize().zIndex(1f))
        }
    }
}
