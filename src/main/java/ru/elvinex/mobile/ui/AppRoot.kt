/*
 * Decides which screen the app shows and wires the main shell around it. One mutable destination
 * drives everything: it starts at Boot, and a start-up effect reads the saved session and the
 * launch intent to pick Auth, a call web view or chats. The QR scanner, new-intent listener, auth
 * callbacks and shell actions all move the app by writing to that same state. Helper functions
 * turn intents into destinations, register the push token, check for an APK update off the main
 * thread, and build the query and script that pass a native call to the web page.
 */
package ru.elvinex.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.util.Consumer
import com.google.firebase.messaging.FirebaseMessaging
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.elvinex.mobile.ApkUpdateInstaller
import ru.elvinex.mobile.BuildConfig
import ru.elvinex.mobile.ElvinexPushRegistrar
import ru.elvinex.mobile.IncomingCallRingService
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.NodeIdentityStore
import ru.elvinex.mobile.data.SessionStore
import ru.elvinex.mobile.data.TransportMode
import ru.elvinex.mobile.data.TransportModeStore
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.mesh.InstallBootstrap
import ru.elvinex.mobile.mesh.PeerQr
import ru.elvinex.mobile.ui.auth.AuthScreen
import ru.elvinex.mobile.ui.chat.MyPeerQrDialog
import ru.elvinex.mobile.ui.i18n.LocalUiStrings
import ru.elvinex.mobile.ui.i18n.UiStrings
import ru.elvinex.mobile.ui.i18n.uiStrings
import ru.elvinex.mobile.ui.theme.AbsolutThemes
import ru.elvinex.mobile.ui.theme.LocalAbsolutPalette
import ru.elvinex.mobile.ui.theme.absolutPalette

@Composable
fun AppRoot() {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // The stores and the API client are kept with remember so recomposition does not rebuild them;
    // all of them use the application context rather than the activity.
    val sessionStore = remember { SessionStore(appContext) }
    val appSettings = remember { AppSettingsStore(appContext) }
    val transportStore = remember { TransportModeStore(appContext) }
    val api = remember { ApiClient() }
    val destinationState = remember { mutableStateOf<AppDestination>(AppDestination.Boot) }
    var destination by destinationState
    // Bumping these counters changes the keys of the remember blocks below, which makes them
    // re-read the stored layout mode and UI language.
    val layoutModeTick = remember { mutableStateOf(0) }
    val langTick = remember { mutableStateOf(0) }

    val transportMode = remember { mutableStateOf(transportStore.get()) }
    val showQrState = remember { mutableStateOf(false) }
    var showQr by showQrState
    val qrHintState = remember { mutableStateOf<String?>(null) }
    var qrHint by qrHintState
    val chatRailCollapsed = remember { mutableStateOf(false) }

    // A blank result, such as a cancelled scan, leaves everything as it was. Any other result
    // closes the QR dialog first. With no signed-in user, or a code PeerQr cannot decode, only a
    // hint is shown.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val raw = result?.contents?.trim().orEmpty()
        if (raw.isBlank()) return@rememberLauncherForActivityResult
        val peer = PeerQr.decode(raw)
        showQr = false
        val u = currentUser(destination)
        if (peer == null || u == null) {
            qrHint = "QR не распознан"
            return@rememberLauncherForActivityResult
        }
        // For a nickname such as anna, the hint becomes the adding message with @anna and the chat
        // list opens with that invite; a blank nickname gives the generic accepted hint and a null
        // invite.
        qrHint = peer.bestNickname.takeIf { it.isNotBlank() }?.let { "Добавляем @$it" } ?: "QR принят"
        destination = AppDestination.Chats(u, inviteNick = peer.bestNickname.ifBlank { null })
    }

    // With no user passed, the stored session is used; if none is stored, the intent is ignored so
    // a signed-out app does not leave Auth.
    fun handleIncomingIntent(intent: Intent?, user: UserSession? = null) {
        if (intent == null) return
        val target = user ?: sessionStore.read() ?: return
        intentDestination(appContext, intent, target)?.let { destination = it }
    }

    LaunchedEffect(Unit) {
        // Install bootstrap data is applied from the launch intent and Downloads before the
        // session is read, so the read below sees what they stored.
        InstallBootstrap.applyFromIntent(appContext, (context as? Activity)?.intent)
        InstallBootstrap.importFromDownloads(appContext)
        // The Boot overlay stays up for at least 700 ms after the bootstrap steps.
        delay(700)
        val existing = sessionStore.read()
        val activity = context as? Activity
        val intent = activity?.intent
        destination = when {
            existing == null -> AppDestination.Auth
            else -> intentDestination(appContext, intent, existing) ?: AppDestination.Chats(existing)
        }
    }

    // Intents delivered to a running activity go through the same routing as the launch intent.
    // When the context is not a ComponentActivity, nothing is registered and a no-op disposable is
    // returned.
    DisposableEffect(Unit) {
        val activity = context as? ComponentActivity
        if (activity == null) {
            NoopDisposable()
        } else {
            val listener = Consumer<Intent> { intent ->
                handleIncomingIntent(intent)
            }
            activity.addOnNewIntentListener(listener)
            NewIntentListenerDisposable(activity, listener)
        }
    }

    when (val dest = destination) {
        AppDestination.Boot -> AbsolutLoadingOverlay(modifier = Modifier.fillMaxSize())
        // The node identity is created from the nickname, or the name if the nickname is blank,
        // before the session is saved. Push registration and the update check run only for an
        // online login; an offline join skips both.
        AppDestination.Auth -> AuthScreen(
            api = api,
            modifier = Modifier.fillMaxSize(),
            onAuthed = { user ->
                val identity = NodeIdentityStore(appContext)
                identity.getOrCreate(user.nickname.ifBlank { user.name })
                sessionStore.save(user)
                registerPush(user.email)
                maybePromptUpdate(appContext, api)
                destination = AppDestination.Chats(user)
            },
            onOfflineJoin = { alias ->
                val identity = NodeIdentityStore(appContext)
                val offline = identity.offlineSession(alias)
                sessionStore.save(offline)
                destination = AppDestination.Chats(offline)
            },
        )

        is AppDestination.CallWeb -> {
            // Keyed on dest, so the web view gets the same back callback until the destination
            // changes, and that callback returns to chats as the same user.
            val backToChats = remember(dest) {
                {
                    destination = AppDestination.Chats(dest.user)
                }
            }
            SiteWebViewScreen(
                launchQuery = dest.launchQuery,
                onExitToNative = backToChats,
                sessionUser = dest.user,
                callMode = true,
            )
        }

        else -> {
            // Boot and Auth are handled above, so this only returns when the destination carries
            // no user.
            val user = currentUser(destination) ?: return
            val theme = AbsolutThemes.of(AppSettingsStore.normalizeTheme(user.theme))
            // The stored layout mode is re-read when the user's email or the layout tick changes;
            // the UI language works the same way with its own tick.
            val layoutMode = remember(user.email, layoutModeTick.value) {
                parseLayoutMode(appSettings.layoutMode(user.email))
            }
            val lang = remember(user.email, langTick.value) { appSettings.uiLang(user.email) }
            val strings = remember(lang) { UiStrings.of(lang) }
            val identity = remember(user.email) {
                NodeIdentityStore(appContext).getOrCreate(user.nickname.ifBlank { user.name })
            }

            CompositionLocalProvider(
                LocalAbsolutPalette provides theme,
                LocalUiStrings provides strings,
            ) {
                // The block from chatRailReset is restarted on every destination change.
                LaunchedEffect(dest, block = chatRailReset(dest, chatRailCollapsed))

                val avatarUrl = api.resolveMediaUrl(user.avatar)
                // Profile highlights the Settings tab, FeatureSoon carries its own tab, and any
                // other destination falls back to Chats.
                fun selectedNav(): PlatformNav = when (val d = destination) {
                    is AppDestination.Chats -> PlatformNav.Chats
                    is AppDestination.Channels -> PlatformNav.Channels
                    is AppDestination.Favorites -> PlatformNav.Best
                    is AppDestination.Settings -> PlatformNav.Settings
                    is AppDestination.FeatureSoon -> d.nav
                    is AppDestination.Profile -> PlatformNav.Settings
                    else -> PlatformNav.Chats
                }

                // The shell actions receive the shared state holders themselves, not their current
                // values, so they can change the destination, QR visibility and transport mode.
                PlatformShell(
                    user = user,
                    avatarUrl = avatarUrl,
                    selected = selectedNav(),
                    layoutMode = layoutMode,
                    transportMode = transportMode.value,
                    chatRailCollapsed = chatRailCollapsed.value,
                    onOpenProfile = openProfileAction(user, destinationState),
                    onShowMyQr = showQrAction(showQrState),
                    onTransportMode = transportModeChangeAction(transportStore, transportMode),
                    onLogout = signOutAction(sessionStore, destinationState),
                    onNavigate = navigateNavAction(user, strings, destinationState),
                    modifier = Modifier.fillMaxSize(),
                ) { metrics ->
                    AppRootShellContent(
                        metrics,
                        dest,
                        api,
                        transportMode,
                        chatRailCollapsed,
                        destinationState,
                        sessionStore,
                        layoutModeTick,
                        langTick,
                    )
                }

                if (showQr) {
                    MyPeerQrDialog(
                            user = user,
                            nodeId = identity.nodeId,
                            onDismiss = qrDismissAction(showQrState),
                            onScanRequest = qrScanAction(scanLauncher),
                    )
                }
                // The hint is drawn last, so it floats above the shell at the bottom of the
                // screen.
                qrHint?.let { hint ->
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
                        Text(
                            text = hint,
                            color = Color.White,
                            modifier = Modifier
                                .background(Color(0xCC050C1A), RoundedCornerShape(12.dp))
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                        )
                    }
                }
                // Keyed on the hint text, so each new hint restarts the block built by
                // qrHintClear.
                LaunchedEffect(qrHint, block = qrHintClear(qrHintState))
            }
        }
    }
}

/** Куда ведёт интент запуска или новый интент (звонок, push с чатом, ссылка на контакт); null — никуда. */
private fun intentDestination(context: Context, intent: Intent?, user: UserSession): AppDestination? {
    if (intent == null) return null
    // A missing or blank chat id becomes null, so it cannot win the when below.
    val openChatId = intent.getStringExtra("elvinex_open_chat_id")?.trim().orEmpty().takeIf { it.isNotBlank() }
    val deepLink = intent.data?.toString()
    val qrContact = deepLink?.let { PeerQr.decode(it) }?.bestNickname?.takeIf { it.isNotBlank() }
    // The order sets priority: an incoming-call flag beats a chat id, which beats a contact link
    // in the intent data. For the call case the ringing service is stopped before the call web
    // view opens.
    return when {
        intent.getBooleanExtra("elvinex_from_incoming_call", false) -> {
            context.stopService(Intent(context, IncomingCallRingService::class.java))
            AppDestination.CallWeb(user)
        }
        openChatId != null -> AppDestination.Chats(user, openChatId = openChatId)
        qrContact != null -> AppDestination.Chats(user, inviteNick = qrContact)
        else -> null
    }
}

/**
 * Boot and Auth carry no user and give null; every other listed destination yields its session.
 */
private fun currentUser(destination: AppDestination): UserSession? = when (destination) {
    is AppDestination.Chats -> destination.user
    is AppDestination.Channels -> destination.user
    is AppDestination.Favorites -> destination.user
    is AppDestination.Profile -> destination.user
    is AppDestination.Settings -> destination.user
    is AppDestination.FeatureSoon -> destination.user
    is AppDestination.CallWeb -> destination.user
    else -> null
}

@Composable
internal fun FeatureSoonPane(title: String) {
    val palette = absolutPalette()
    val strings = uiStrings()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = palette.title,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = strings.featureSoon,
            color = palette.muted,
            fontSize = 14.sp,
        )
    }
}

/**
 * Blank tokens are not sent, and any exception while requesting the token is swallowed so login
 * goes on without push.
 */
private fun registerPush(email: String) {
    try {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) {
                    ElvinexPushRegistrar.registerToken(email, token)
                }
            }
    } catch (e: Exception) {
        // Без push-уведомлений приложение продолжает работать.
    }
}

/**
 * The session JSON is sent as Base64 in the query, while the peer email (trimmed, lowercased) and
 * chat id are URL-encoded; exactly one of the start-call or start-video flags is added.
 */
private fun buildCallLaunchQuery(user: UserSession, chat: ChatItem, openVideo: Boolean): String {
    val peerEmail = chat.peerEmail.trim().lowercase()
    val peerParam = URLEncoder.encode(peerEmail, "UTF-8")
    val chatParam = URLEncoder.encode(chat.id, "UTF-8")
    val video = if (openVideo) "nativeStartVideo=1" else "nativeStartCall=1"
    val raw = JSONObject()
        .put("email", user.email.trim().lowercase())
        .put("name", user.name)
        .put("nickname", user.nickname)
        .put("avatar", user.avatar)
        .put("bio", user.bio)
        .put("theme", user.theme)
        .put("id", user.id)
        .toString()
    // URL_SAFE replaces + and / and NO_WRAP removes line breaks, so the value needs no further
    // encoding; any trailing = padding survives the parser below, which splits only at the first
    // =.
    val b64 = Base64.encodeToString(raw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.URL_SAFE)
    return "nativeSessionB64=$b64&nativeCallPeer=$peerParam&nativeOpenChat=$chatParam&$video"
}

fun buildNativeCallHandoffJs(user: UserSession, launchQuery: String): String {
    val params = launchQuery
        .trim()
        .trimStart('?')
        .split('&')
        .mapNotNull { item ->
            val idx = item.indexOf('=')
            if (idx <= 0) return@mapNotNull null
            val key = item.substring(0, idx)
            val value = item.substring(idx + 1)
            key to URLDecoder.decode(value, "UTF-8")
        }
        .toMap()
    val peer = params["nativeCallPeer"].orEmpty()
    val chat = params["nativeOpenChat"].orEmpty()
    // Only an exact value of 1 means video; anything else, including a missing key, starts an
    // audio call.
    val video = params["nativeStartVideo"] == "1"
    val userJson = JSONObject()
        .put("email", user.email.trim().lowercase())
        .put("name", user.name)
        .put("nickname", user.nickname)
        .put("avatar", user.avatar)
        .put("bio", user.bio)
        .put("theme", user.theme)
        .put("id", user.id)
        .toString()
    // JSONObject.quote turns each value into a JS string literal, so the handoff function gets the
    // user as JSON text, not as an object. The page's loader and auth screen are hidden first. The
    // call is made only if the page defines the function, and any error inside is swallowed.
    return """
        (function(){
          try{
            window.__elvinexSilentMediaPerm=true;
            document.documentElement.classList.add('elvinex-android-call-handoff');
            document.documentElement.style.background='#050c1a';
            if(document.body){
              document.body.classList.add('elvinex-android-call-handoff','elvinex-android-app');
              document.body.style.background='#050c1a';
            }
            var l=document.getElementById('loader'); if(l) l.classList.add('hidden');
            var a=document.getElementById('auth-screen'); if(a){a.classList.add('hidden');a.classList.remove('visible');}
            if(typeof window.__elvinexNativeCallHandoff==='function'){
              window.__elvinexNativeCallHandoff(${JSONObject.quote(userJson)},${JSONObject.quote(peer)},${JSONObject.quote(chat)},${if (video) "true" else "false"});
            }
          }catch(e){}
        })();
    """.trimIndent()
}

/**
 * The check runs on a new thread because the API call blocks. A full APK URL is preferred;
 * otherwise the relative path is resolved through the API client. If both are empty, nothing is
 * downloaded.
 */
private fun maybePromptUpdate(context: Context, api: ApiClient) {
    Thread {
        val result = api.checkAndroidUpdate(BuildConfig.VERSION_CODE)
        if (result is ApiResult.Ok && result.data.needsUpdate) {
            val fullUrl = result.data.apkUrl.trim().ifBlank {
                val path = result.data.apkPath.trim()
                if (path.isNotEmpty()) api.resolveMediaUrl(path) else ""
            }
            if (fullUrl.isNotEmpty()) {
                ApkUpdateInstaller.downloadAndInstall(context, fullUrl)
            }
        }
    }.start()
}
