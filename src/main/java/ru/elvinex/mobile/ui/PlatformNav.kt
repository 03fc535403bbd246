/*
 * Lists eight platform navigation targets as a plain enum without data.
 */
package ru.elvinex.mobile.ui

enum class PlatformNav {
    Best, Shorts, Live, Subs, History, Chats, Channels, Settings
}
