/*
 * Groups the user-facing labels for settings, navigation sections and app updates into one
 * UiStrings value per interface language, and lets composables read the active one. Plain labels
 * are String fields, while labels that embed runtime values are lambdas that build the text when
 * called. UiStrings.of maps a language code to one of four shared bundles. A bundle provided
 * through LocalUiStrings is what uiStrings() returns to composables below that provider, and the
 * Russian bundle is used when none is provided.
 */
package ru.elvinex.mobile.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * No field has a default, so adding a label means each of the four companion instances must supply
 * it or the file stops compiling. Because this is a data class, equals and hashCode include the
 * lambda fields, and lambdas compare by reference. Two bundles with identical text but separately
 * written lambdas are therefore not equal. The lang field holds the code that of matches to return
 * this bundle.
 */
data class UiStrings(
    val lang: String,
    val settings: String,
    val theme: String,
    val themeLight: String,
    val themeSunset: String,
    val themeDawn: String,
    val themeNight: String,
    val screenTablet: String,
    val screenTabletHint: String,
    val layoutAuto: String,
    val layoutPhone: String,
    val layoutTablet: String,
    val uiLang: String,
    val langSaved: String,
    val sounds: String,
    val silent: String,
    val silentHint: String,
    val messageTone: String,
    val callTone: String,
    val toneClassic: String,
    val toneSoft: String,
    val tonePulse: String,
    val permissions: String,
    val micCamStatus: (Boolean, Boolean) -> String,
    val requestMicCam: String,
    val systemAppSettings: String,
    val callPopup: String,
    val themeSaved: String,
    val screenMode: (String) -> String,
    val chats: String,
    val best: String,
    val channels: String,
    val shorts: String,
    val live: String,
    val subs: String,
    val history: String,
    val qr: String,
    val link: String,
    val logout: String,
    val featureSoon: String,
    val shareApp: String,
    val shareAppHint: String,
    val appUpdate: String,
    val appVersion: (String, Int) -> String,
    val checkUpdate: String,
    val checkingUpdate: String,
    val updateLatest: String,
    val updateDownloading: String,
) {
    /**
     * Holds one immutable instance per supported language. Both of and the LocalUiStrings default
     * hand out these same objects rather than building new bundles on each call.
     */
    companion object {
        /**
         * Russian bundle, which is also the result of of for any unrecognised code and the default
         * of LocalUiStrings. micCamStatus uses different word forms for the two permissions, so
         * the microphone and camera slots are not interchangeable. The first Boolean is always the
         * microphone and the second is always the camera.
         */
        val ru = UiStrings(
            lang = "ru",
            settings = "Настройки",
            theme = "Тема",
            themeLight = "Светлая",
            themeSunset = "Закат",
            themeDawn = "Рассвет",
            themeNight = "Ночная",
            screenTablet = "Экран и планшет",
            screenTabletHint = "Авто: планшетный вид при ширине ≥ 600 dp. На планшете — шире рейл и список чатов рядом с перепиской.",
            layoutAuto = "Авто",
            layoutPhone = "Как телефон",
            layoutTablet = "Как планшет",
            uiLang = "Язык интерфейса",
            langSaved = "Язык применён",
            sounds = "Звуки",
            silent = "Без звука",
            silentHint = "Отключить тоны сообщений и звонков",
            messageTone = "Тон сообщений",
            callTone = "Мелодия входящего",
            toneClassic = "Стандартный",
            toneSoft = "Мягкий",
            tonePulse = "Пульс",
            permissions = "Разрешения",
            micCamStatus = { mic, cam -> "Микрофон: ${if (mic) "разрешён" else "нет"} · Камера: ${if (cam) "разрешена" else "нет"}" },
            requestMicCam = "Запросить микрофон и камеру",
            systemAppSettings = "Системные настройки приложения",
            callPopup = "Всплывающий входящий звонок",
            themeSaved = "Тема сохранена",
            screenMode = { mode -> "Режим экрана: $mode" },
            chats = "Чаты",
            best = "Лучшее",
            channels = "Каналы",
            shorts = "Вжух",
            live = "Эфиры",
            subs = "Подписки",
            history = "История",
            qr = "QR",
            link = "Связь",
            logout = "Выход",
            featureSoon = "Раздел скоро будет доступен в приложении.",
            shareApp = "Поделиться приложением",
            shareAppHint = "Через точку доступа этого телефона или Bluetooth — не через компьютер.",
            appUpdate = "Обновление",
            appVersion = { v, c -> "Версия $v ($c)" },
            checkUpdate = "Проверить обновление",
            checkingUpdate = "Проверка…",
            updateLatest = "У вас последняя версия",
            updateDownloading = "Загрузка обновления…",
        )

        /**
         * English bundle. For example, micCamStatus(true, false) yields "Microphone: allowed ·
         * Camera: no". appVersion("2.1", 57) yields "Version 2.1 (57)", with the Int inserted as
         * plain decimal digits. screenMode inserts its argument exactly as given, so the caller
         * must pass an already localised mode name.
         */
        val en = UiStrings(
            lang = "en",
            settings = "Settings",
            theme = "Theme",
            themeLight = "Light",
            themeSunset = "Sunset",
            themeDawn = "Dawn",
            themeNight = "Night",
            screenTablet = "Display & tablet",
            screenTabletHint = "Auto: tablet layout when width ≥ 600 dp. On tablet — wider rail and chat list beside the conversation.",
            layoutAuto = "Auto",
            layoutPhone = "Phone layout",
            layoutTablet = "Tablet layout",
            uiLang = "Interface language",
            langSaved = "Language applied",
            sounds = "Sounds",
            silent = "Silent",
            silentHint = "Mute message and call tones",
            messageTone = "Message tone",
            callTone = "Incoming ringtone",
            toneClassic = "Classic",
            toneSoft = "Soft",
            tonePulse = "Pulse",
            permissions = "Permissions",
            micCamStatus = { mic, cam -> "Microphone: ${if (mic) "allowed" else "no"} · Camera: ${if (cam) "allowed" else "no"}" },
            requestMicCam = "Request microphone and camera",
            systemAppSettings = "System app settings",
            callPopup = "Incoming call popup",
            themeSaved = "Theme saved",
            screenMode = { mode -> "Display mode: $mode" },
            chats = "Chats",
            best = "Best",
            channels = "Channels",
            shorts = "Shorts",
            live = "Live",
            subs = "Subs",
            history = "History",
            qr = "QR",
            link = "Link",
            logout = "Log out",
            featureSoon = "This section will be available in the app soon.",
            shareApp = "Share the app",
            shareAppHint = "Via this phone’s hotspot or Bluetooth — not through a PC.",
            appUpdate = "Update",
            appVersion = { v, c -> "Version $v ($c)" },
            checkUpdate = "Check for updates",
            checkingUpdate = "Checking…",
            updateLatest = "You have the latest version",
            updateDownloading = "Downloading update…",
        )

        /**
         * Chinese bundle. Its lambdas keep the same parameter order and types as the other
         * bundles, so callers pass identical arguments whatever the language. Only the surrounding
         * text changes, including the full-width colons written in these templates.
         */
        val zh = UiStrings(
            lang = "zh",
            settings = "设置",
            theme = "主题",
            themeLight = "浅色",
            themeSunset = "日落",
            themeDawn = "黎明",
            themeNight = "夜间",
            screenTablet = "屏幕与平板",
            screenTabletHint = "自动：宽度 ≥ 600 dp 时使用平板布局。平板上侧栏更宽，聊天列表与对话并排。",
            layoutAuto = "自动",
            layoutPhone = "手机布局",
            layoutTablet = "平板布局",
            uiLang = "界面语言",
            langSaved = "语言已应用",
            sounds = "声音",
            silent = "静音",
            silentHint = "关闭消息与来电提示音",
            messageTone = "消息提示音",
            callTone = "来电铃声",
            toneClassic = "标准",
            toneSoft = "柔和",
            tonePulse = "脉冲",
            permissions = "权限",
            micCamStatus = { mic, cam -> "麦克风：${if (mic) "已允许" else "无"} · 相机：${if (cam) "已允许" else "无"}" },
            requestMicCam = "请求麦克风和相机",
            systemAppSettings = "系统应用设置",
            callPopup = "来电弹窗",
            themeSaved = "主题已保存",
            screenMode = { mode -> "显示模式：$mode" },
            chats = "聊天",
            best = "精选",
            channels = "频道",
            shorts = "短视频",
            live = "直播",
            subs = "订阅",
            history = "历史",
            qr = "二维码",
            link = "连接",
            logout = "退出",
            featureSoon = "该功能即将在应用中提供。",
            shareApp = "分享应用",
            shareAppHint = "通过 Wi‑Fi QR 分享 APK — 无需互联网。",
            appUpdate = "更新",
            appVersion = { v, c -> "版本 $v ($c)" },
            checkUpdate = "检查更新",
            checkingUpdate = "检查中…",
            updateLatest = "已是最新版本",
            updateDownloading = "正在下载更新…",
        )

        /**
         * Hindi bundle. micCamStatus uses the same word for "allowed" in both slots. A call with
         * (false, true) still marks the microphone first and the camera second.
         */
        val hi = UiStrings(
            lang = "hi",
            settings = "सेटिंग्स",
            theme = "थीम",
            themeLight = "लाइट",
            themeSunset = "सनसेट",
            themeDawn = "डॉन",
            themeNight = "नाइट",
            screenTablet = "डिस्प्ले और टैबलेट",
            screenTabletHint = "ऑटो: चौड़ाई ≥ 600 dp पर टैबलेट लेआउट। टैबलेट पर चौड़ी रेल और चैट सूची संदेशों के साथ।",
            layoutAuto = "ऑटो",
            layoutPhone = "फ़ोन लेआउट",
            layoutTablet = "टैबलेट लेआउट",
            uiLang = "इंटरफ़ेस भाषा",
            langSaved = "भाषा लागू हो गई",
            sounds = "ध्वनियाँ",
            silent = "साइलेंट",
            silentHint = "संदेश और कॉल टोन बंद करें",
            messageTone = "संदेश टोन",
            callTone = "कॉल टोन",
            toneClassic = "क्लासिक",
            toneSoft = "सॉफ्ट",
            tonePulse = "पल्स",
            permissions = "अनुमतियाँ",
            micCamStatus = { mic, cam -> "माइक: ${if (mic) "अनुमति" else "नहीं"} · कैमरा: ${if (cam) "अनुमति" else "नहीं"}" },
            requestMicCam = "माइक और कैमरा अनुरोध करें",
            systemAppSettings = "सिस्टम ऐप सेटिंग्स",
            callPopup = "इनकमिंग कॉल पॉपअप",
            themeSaved = "थीम सहेजी गई",
            screenMode = { mode -> "डिस्प्ले मोड: $mode" },
            chats = "चैट",
            best = "बेस्ट",
            channels = "चैनल",
            shorts = "शॉर्ट्स",
            live = "लाइव",
            subs = "सब्स",
            history = "इतिहास",
            qr = "QR",
            link = "लिंक",
            logout = "लॉग आउट",
            featureSoon = "यह खंड जल्द ऐप में उपलब्ध होगा।",
            shareApp = "ऐप साझा करें",
            shareAppHint = "Wi‑Fi QR से APK साझा करें — इंटरनेट की ज़रूरत नहीं।",
            appUpdate = "अपडेट",
            appVersion = { v, c -> "संस्करण $v ($c)" },
            checkUpdate = "अपडेट जाँचें",
            checkingUpdate = "जाँच…",
            updateLatest = "आपके पास नवीनतम संस्करण है",
            updateDownloading = "अपडेट डाउनलोड हो रहा है…",
        )

        /**
         * Kotlin's lowercase() is locale-invariant, so "EN" and "Zh" match their bundles on any
         * device locale. Apart from case, the match is exact. For example, "en-US", "zh_CN", an
         * empty string and "ru" all reach the else branch and return the Russian bundle. An
         * unrecognised code therefore never throws and never yields null.
         */
        fun of(lang: String): UiStrings = when (lang.lowercase()) {
            "en" -> en
            "zh" -> zh
            "hi" -> hi
            else -> ru
        }
    }
}

/**
 * Because this is a static composition local, individual reads are not tracked. When a provider
 * supplies a different bundle, all content under that provider recomposes. The factory lambda
 * supplies the Russian bundle whenever no provider is in scope.
 */
val LocalUiStrings = staticCompositionLocalOf { UiStrings.ru }

/**
 * Can only be called from composable code. It returns the bundle from the nearest enclosing
 * LocalUiStrings provider, or the Russian default when there is none.
 */
@Composable
fun uiStrings(): UiStrings = LocalUiStrings.current
