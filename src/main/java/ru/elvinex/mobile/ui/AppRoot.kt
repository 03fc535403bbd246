package ru.elvinex.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import ru.elvinex.mobile.ElvinexPushRegistrar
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
    val sessionStore = remember { SessionStore(appContext) }
    val appSettings = remember { AppSettingsStore(appContext) }
    val transportStore = remember { TransportModeStore(appContext) }
    val api = remember { ApiClient() }
    var destination by remember { mutableStateOf<AppDestination>(AppDestination.Boot) }
    var layoutModeTick by remember { mutableStateOf(0) }
    var langTick by remember { mutableStateOf(0) }

    var transportMode by remember { mutableStateOf(transportStore.get()) }
    var showQr by remember { mutableStateOf(false) }
    var qrHint by remember { mutableStateOf<String?>(null) }
    var chatRailCollapsed by remember { mutableStateOf(false) }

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
        qrHint = peer.bestNickname.takeIf { it.isNotBlank() }?.let { "Добавляем @$it" } ?: "QR принят"
        destination = AppDestination.Chats(u, preselectNickname = peer.bestNickname.ifBlank { null })
    }

    // Сохраняет сессию и подставляет обновлённого пользователя в текущий экран.
    fun updateUserEverywhere(next: UserSession) {
        sessionStore.save(next)
        destination = when (val d = destination) {
            is AppDestination.Chats -> d.copy(user = next)
            is AppDestination.Channels -> d.copy(user = next)
            is AppDestination.Favorites -> d.copy(user = next)
            is AppDestination.Profile -> d.copy(user = next)
            is AppDestination.Settings -> d.copy(user = next)
            is AppDestination.FeatureSoon -> d.copy(user = next)
            is AppDestination.CallWeb -> d.copy(user = next)
            else -> d
        }
    }

    fun handleIncomingIntent(intent: Intent?, user: UserSession? = null) {
        if (intent == null) return
        if (intent.getBooleanExtra("elvinex_from_incoming_call", false)) {
            val target = user ?: sessionStore.read() ?: return
            destination = AppDestination.CallWeb(target)
        }
    }

    LaunchedEffect(Unit) {
        InstallBootstrap.applyFromIntent(appContext, (context as? Activity)?.intent)
        InstallBootstrap.importFromDownloads(appContext)
        delay(700)
        val existing = sessionStore.read()
        val activity = context as? Activity
        val intent = activity?.intent
        val fromCall = intent?.getBooleanExtra("elvinex_from_incoming_call", false) == true
        val openChatId = intent?.getStringExtra("elvinex_open_chat_id")?.trim().orEmpty().takeIf { it.isNotBlank() }
        val deepLink = intent?.data?.toString()
        val qrContact = deepLink?.let { PeerQr.decode(it) }?.bestNickname?.takeIf { it.isNotBlank() }
        destination = when {
            existing == null -> AppDestination.Auth
            fromCall -> AppDestination.CallWeb(existing)
            openChatId != null -> AppDestination.Chats(existing, preselectChatId = openChatId)
            qrContact != null -> AppDestination.Chats(existing, preselectNickname = qrContact)
            else -> AppDestination.Chats(existing)
        }
    }

    DisposableEffect(Unit) {
        val activity = context as? ComponentActivity
        if (activity == null) {
            onDispose { }
        } else {
            val listener = Consumer<Intent> { intent ->
                handleIncomingIntent(intent)
            }
            activity.addOnNewIntentListener(listener)
            onDispose {
                activity.removeOnNewIntentListener(listener)
            }
        }
    }

    when (val dest = destination) {
        AppDestination.Boot -> AbsolutLoadingOverlay(modifier = Modifier.fillMaxSize())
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
            val web = dest
            val backToChats = remember(dest) {
                {
                    destination = AppDestination.Chats(web.user)
                }
            }
            SiteWebViewScreen(
                initialHash = web.launchQuery,
                onBackFromChat = backToChats,
                user = web.user,
                nativeCallHandoff = true,
            )
        }

        else -> {
            val user = currentUser(destination) ?: return
            val theme = AbsolutThemes.of(AppSettingsStore.normalizeTheme(user.theme))
            val layoutMode = remember(user.email, layoutModeTick) {
                parseLayoutMode(appSettings.layoutMode(user.email))
            }
            val lang = remember(user.email, langTick) { appSettings.uiLang(user.email) }
            val strings = remember(lang) { UiStrings.of(lang) }
            val identity = remember(user.email) {
                NodeIdentityStore(appContext).getOrCreate(user.nickname.ifBlank { user.name })
            }

            CompositionLocalProvider(
                LocalAbsolutPalette provides theme,
                LocalUiStrings provides strings,
            ) {
                LaunchedEffect(dest) {
                    chatRailCollapsed = (dest as? AppDestination.Chats)?.preselectChatId != null
                }

                val avatarUrl = api.resolveMediaUrl(user.avatar)
                fun selectedNav(): PlatformNav = when (val d = destination) {
                    is AppDestination.Chats -> PlatformNav.Chats
                    is AppDestination.Channels -> PlatformNav.Channels
                    is AppDestination.Favorites -> PlatformNav.Best
                    is AppDestination.Settings -> PlatformNav.Settings
                    is AppDestination.FeatureSoon -> d.nav
                    is AppDestination.Profile -> PlatformNav.Settings
                    else -> PlatformNav.Chats
                }

                fun navigate(nav: PlatformNav) {
                    destination = when (nav) {
                        PlatformNav.Chats -> AppDestination.Chats(user)
                        PlatformNav.Channels -> AppDestination.Channels(user)
                        PlatformNav.Best -> AppDestination.Favorites(user)
                        PlatformNav.Settings -> AppDestination.Settings(user)
                        PlatformNav.Shorts -> AppDestination.FeatureSoon(user, strings.shorts, nav)
                        PlatformNav.Live -> AppDestination.FeatureSoon(user, strings.live, nav)
                        PlatformNav.Subs -> AppDestination.FeatureSoon(user, strings.subs, nav)
                        PlatformNav.History -> AppDestination.FeatureSoon(user, strings.history, nav)
                    }
                }

                fun openProfile() {
                    destination = AppDestination.Profile(user)
                }

                fun openQr() {
                    showQr = true
                }

                fun changeTransport(next: TransportMode) {
                    transportMode = next
                    transportStore.set(next)
                }

                fun logout() {
                    sessionStore.clear()
                    destination = AppDestination.Auth
                }

                PlatformShell(
                    user = user,
                    avatarUrl = avatarUrl,
                    selected = selectedNav(),
                    layoutMode = layoutMode,
                    transportMode = transportMode,
                    chatRailCollapsed = chatRailCollapsed,
                    onOpenProfile = ::openProfile,
                    onShowMyQr = ::openQr,
                    onTransport = ::changeTransport,
                    onLogout = ::logout,
                    onNavigate = ::navigate,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    when (val d = dest) {
                        is AppDestination.Chats -> PlatformChatsScreen(
                            user = d.user,
                            api = api,
                            transportMode = transportMode,
                            chatRailCollapsed = chatRailCollapsed,
                            onChatRailCollapsedChange = { chatRailCollapsed = it },
                            preselectChatId = d.preselectChatId,
                            preselectNickname = d.preselectNickname,
                        )

                        is AppDestination.Channels -> PlatformChannelsScreen(
                            user = d.user,
                            api = api,
                            transportMode = transportMode,
                        )

                        is AppDestination.Favorites -> PlatformBestScreen(
                            user = d.user,
                            api = api,
                            transportMode = transportMode,
                        )

                        is AppDestination.Profile -> PlatformProfileScreen(
                            user = d.user,
                            api = api,
                            onUserUpdate = { next ->
                                updateUserEverywhere(next)
                            },
                        )

                        is AppDestination.Settings -> PlatformSettingsScreen(
                            user = d.user,
                            api = api,
                            onUserUpdate = { next ->
                                updateUserEverywhere(next)
                            },
                            onLayoutModeChange = { layoutModeTick++ },
                            onUiLangChange = { langTick++ },
                            transportMode = transportMode,
                            onOpenProfile = {
                                destination = AppDestination.Profile(d.user)
                            },
                        )

                        is AppDestination.CallWeb -> Unit

                        is AppDestination.FeatureSoon -> FeatureSoonPane(title = d.title)

                        AppDestination.Auth, AppDestination.Boot -> Unit
                    }
                }

                if (showQr) {
                    MyPeerQrDialog(
                            user = user,
                            nodeId = identity.nodeId,
                            onDismiss = { showQr = false },
                            onScan = {
                                scanLauncher.launch(ScanOptions())
                            },
                    )
                }
                if (!qrHint.isNullOrBlank()) {
                    LaunchedEffect(qrHint) {
                        qrHint = null
                    }
                }
            }
        }
    }
}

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
private fun FeatureSoonPane(title: String) {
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
        .put("", user.bio)
        .put("theme", user.theme)
        .put("", user.id)
        .toString()
    val b64 = Base64.encodeToString(raw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.URL_SAFE)
    return "nativeSessionB64=$b64&nativeCallPeer=$peerParam&nativeOpenChat=$chatParam&$video"
}

fun buildNativeCallHandoffJs(user: UserSession, launchQuery: String): String {
    val params = launchQuery
        .trim()
        .trimStart(*charArrayOf())
        .split(*charArrayOf())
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
    val video = params["nativeStartVideo"] == "1"
    val userJson = JSONObject()
        .put("email", user.email.trim().lowercase())
        .put("name", user.name)
        .put("nickname", user.nickname)
        .put("avatar", user.avatar)
        .put("", user.bio)
        .put("theme", user.theme)
        .put("", user.id)
        .toString()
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
              window.__elvinexNativeCallHandoff(${JSONObject.quote(userJson)},${JSONObject.quote(peer)},${JSONObject.quote(chat)},${if (video) "true" else "false"}""".trimIndent()
}

private fun maybePromptUpdate(context: Context, api: ApiClient) {
    Thread {
        val result = api.checkAndroidUpdate(131)
        if (result is ApiResult.Ok && result.data.needsUpdate) {
            val fullUrl = result.data.apkUrl.trim().ifBlank {
                val path = result.data.apkPath.trim()
                if (path.isNotEmpty()) "http://203.0.113.10".trimEnd(*charArrayOf()) + path else ""
            }
            if (fullUrl.isNotEmpty()) {
                ApkUpdateInstaller.downloadAndInstall(context, fullUrl)
            }
        }
    }.start()
}
