/*
 * Exercises the channel calls of ApiClient against the server at the build's base URL, and each
 * test registers fresh users through newUser. The first test runs a channel's whole life: it
 * creates a plain channel, a child of it and a personal one, filters the list by scope, posts and
 * reads back a message, and deletes the parent together with its child. The other two cover
 * addChannelMemberEnsuringContact. One checks that the member then sees the personal channel. The
 * other checks that an email already stored in a later contact slot leaves the owner's slot list
 * as it was.
 */
package ru.elvinex.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelsApiTest {
    private val api = ApiClient()

    @Test
    fun channelsAreCreatedListedReadWrittenAndDeleted() {
        val me = newUser().email
        val news = api.createChannel(me, "News").ok().channel!!
        // sport is nested under news, so deleting news at the end must take sport with it, and a
        // later read of sport fails with CHANNEL_NOT_FOUND.
        val sport = api.createChannel(me, "Sport", parentId = news.id).ok().channel!!
        val diary = api.createChannel(me, "Diary", scope = "personal").ok().channel!!
        assertTrue(api.listChannels(me).ok().map { it.id }.containsAll(listOf(news.id, sport.id, diary.id)))
        assertEquals(listOf(diary.id), api.listChannels(me, scope = "personal").ok().map { it.id })
        assertTrue(api.listChannels(me, scope = "public").ok().none { it.id == diary.id })
        assertEquals(news.id, api.getChannel(me, sport.id).ok().parentId)
        api.sendChannelMessage(me, news.id, "hello").ok()
        val read = api.getChannel(me, news.id).ok()
        assertEquals(true to listOf("hello"), read.hasChildren to read.messages.map { it.text })
        // deleteChannel answers with the remaining list, which must hold neither the deleted
        // parent nor its child.
        assertTrue(api.deleteChannel(me, news.id).ok().none { it.id == news.id || it.id == sport.id })
        assertEquals("CHANNEL_NOT_FOUND", api.getChannel(me, sport.id).err().code)
    }

    @Test
    fun memberIsAddedThroughTheOwnersContacts() {
        val owner = newUser()
        val member = newUser().email
        val channel = api.createChannel(owner.email, "Family", scope = "personal").ok().channel!!
        api.addChannelMemberEnsuringContact(owner, channel.id, member).ok()
        assertTrue(api.listChannels(member, scope = "personal").ok().single { it.id == channel.id }.isMember)
    }

    @Test
    fun memberAlreadyInALaterContactSlotIsNotWrittenTwice() {
        val owner = newUser()
        val member = newUser().email
        // Three email slots with the member in the middle one; after the add the list must read
        // back exactly like this, so the member is found in slot 1 and not written into an empty
        // slot.
        val slots = JSONArray(listOf("", member, "").map { JSONObject().put("status", "public").put("value", it) })
        api.updateProfile(owner.email, owner.name, "", "", contacts = JSONObject().put("emails", slots)).ok()
        val channel = api.createChannel(owner.email, "Family", scope = "personal").ok().channel!!
        api.addChannelMemberEnsuringContact(owner, channel.id, member).ok()
        // Read with a raw POST so the assertion sees the stored slots as the server keeps them,
        // empty values included.
        val emails = httpPost("/api/profile/get", JSONObject().put("email", owner.email))
            .getJSONObject("user").getJSONObject("contacts").getJSONArray("emails")
        assertEquals(listOf("", member, ""), (0 until emails.length()).map { emails.getJSONObject(it).getString("value") })
    }
}
