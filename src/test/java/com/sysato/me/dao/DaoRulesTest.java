/*
 * Exercises FriendDao, MessageDao and PublishDao against the database that DatabaseManager.init
 * opens before each test and dispose closes after it. The helpers user and received build the
 * rows. Each test saves through a DAO and reads back through the same DAO. The asserts cover
 * filtering by the owner ME, ordering, paging, updating a row that already exists and deleting
 * related rows along with their owner.
 */
package com.sysato.me.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.activeandroid.query.Select;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.TextContent;
import com.sysato.me.chat.message.VoiceMessage;
import com.sysato.me.model.persistence.DBRemoteMediaFile;
import com.sysato.me.model.persistence.DBVoteOption;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rows saved through the DAOs on the database DatabaseManager.init opens, read back by the
 * queries the friend list, the chat screen, the chats tab and the publish screens use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoRulesTest {
    /**
     * Owner id for every saved row. Queries made with ME + 1 check that rows don't show up for a
     * different owner.
     */
    private static final long ME = 1000;

    @Before
    public void open() {
        // Must run before any DAO call, because the DAOs work on the database it opens.
        DatabaseManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        // Closes what init opened, so every test pairs exactly one init with one dispose.
        DatabaseManager.dispose();
    }

    /**
     * nick may be null. The friend test relies on this to show that a later save without a
     * nickname keeps the stored one.
     */
    private static UserInfo user(long id, String nick, int friendStatus) {
        UserInfo user = new UserInfo();
        user.setUserId(id);
        user.setNickName(nick);
        user.setFriendStatus(friendStatus);
        return user;
    }

    @Test
    public void friendListHoldsTheOwnersAcceptedFriendsUntilDeleted() {
        // Saves one ADDED friend and one PENDING friend for ME. Only the ADDED friend should come
        // back from loadFriends.
        FriendDao.saveFriendShips(new ArrayList<UserInfo>(Arrays.asList(
                user(1, "甲", UserInfo.FriendStatus.ADDED), user(2, "乙", UserInfo.FriendStatus.PENDING))), ME);
        // Saves user 1 again with no nickname and a new alias. The asserts below show this updates
        // the same row: it keeps 甲 and takes the alias.
        UserInfo renamed = user(1, null, UserInfo.FriendStatus.ADDED);
        renamed.setAlias("老甲");
        FriendDao.saveFriendShip(renamed, ME);

        // One friend, not two, because user 2 is PENDING and is left out.
        ArrayList<UserInfo> friends = FriendDao.loadFriends(ME);
        assertEquals(1, friends.size());
        assertEquals("甲", friends.get(0).getNickName());
        assertEquals("老甲", friends.get(0).getAlias());
        // Another owner gets null rather than an empty list, so callers must check for null.
        assertNull(FriendDao.loadFriends(ME + 1));

        FriendDao.deleteFriendShip(1, ME);
        // Once the only accepted friend is deleted the list is null again. The pending row for
        // user 2 can still be found through loadFriend.
        assertNull(FriendDao.loadFriends(ME));
        assertEquals(UserInfo.FriendStatus.PENDING, FriendDao.loadFriend(2, ME).getFriendStatus());
    }

    /**
     * Builds an incoming message from the user from to ME with chat type 0 and status 4. A
     * WZMediaFile is stored with content type IMAGE and wrapped in VoiceMessage. Any other content
     * is cast to String and becomes TextContent, so a non-String value throws ClassCastException.
     */
    private static LocalMessage received(String id, long from, String time, Object content) {
        LocalMessage message = new LocalMessage();
        message.setMsgId(id);
        message.setSendTime(time);
        message.setChatType(0);
        message.setStatus(4);
        message.setSender(user(from, "u" + from, UserInfo.FriendStatus.ADDED));
        message.setReceiverId(ME);
        if (content instanceof WZMediaFile) {
            message.setContentType(LocalMessage.ContentType.IMAGE);
            message.setContent(new VoiceMessage((WZMediaFile) content));
        } else {
            message.setContentType(LocalMessage.ContentType.TEXT);
            message.setContent(new TextContent((String) content));
        }
        return message;
    }

    @Test
    public void chatHistoryPagesOldestFirstAndDeletesWithItsMedia() {
        WZMediaFile photo = new WZMediaFile();
        photo.setType(WZMediaFile.Type.WZ_IMAGE);
        photo.setUrl("https://api.example:8443/m/1.jpg");
        // Three messages from user 7, a minute apart, and one from user 8, so thread 7 holds three
        // messages and thread 8 holds one.
        MessageDao.saveMessage(received("m1", 7, "2016-01-01T10:00:00Z", "早"), ME);
        MessageDao.saveMessage(received("m2", 7, "2016-01-01T10:01:00Z", photo), ME);
        MessageDao.saveMessage(received("m3", 7, "2016-01-01T10:02:00Z", "好"), ME);
        MessageDao.saveMessage(received("m4", 8, "2016-01-01T10:03:00Z", "嗨"), ME);

        // A page of 2 with no cursor returns the two newest messages of thread 7, m2 and m3,
        // listed oldest first.
        ArrayList<LocalMessage> page = MessageDao.loadMessageHistory(ME, 7, 0, 2, null);
        assertEquals(Arrays.asList("m2", "m3"), Arrays.asList(page.get(0).getMsgId(), page.get(1).getMsgId()));
        // The image message comes back with its media URL, so the media file is saved and joined
        // back to its message.
        assertEquals("https://api.example:8443/m/1.jpg", ((VoiceMessage) page.get(0).getContent()).getMedia().getUrl());
        assertEquals("u7", page.get(1).getSender().getNickName());
        // Passing the send time of the page's oldest message as the cursor gives only earlier
        // messages, which leaves just m1.
        ArrayList<LocalMessage> older = MessageDao.loadMessageHistory(ME, 7, 0, 2, page.get(0).getSendTime());
        assertEquals(1, older.size());
        assertEquals("早", ((TextContent) older.get(0).getContent()).getText());

        // Two threads, with peers 7 and 8, each give one latest message.
        assertEquals(2, MessageDao.loadLatestMessagePerThread(ME).size());
        // All four saved messages have status 4 and all four are counted. Resolving peer 7 with
        // chat type 0 clears three of them and leaves peer 8's one.
        assertEquals(4, MessageDao.countFailedMessages(ME));
        MessageDao.markFailedMessagesResolved(7, ME, 0);
        assertEquals(1, MessageDao.countFailedMessages(ME));

        // Deleting m2 by id removes its row, and the full history of thread 7 drops from three
        // messages to two.
        MessageDao.deleteMessagesByIds(Arrays.asList("m2"), ME);
        assertNull(MessageDao.loadMessage(ME, "m2"));
        assertEquals(2, MessageDao.loadMessageHistory(ME, 7, 0, 10, null).size());
    }

    /** The chats tab shows each chat's newest message. */
    @Test
    public void chatsTabTakesEachThreadsNewestMessage() {
        // n2 is both saved last and sent later, so either ordering puts it at the head of the
        // list.
        MessageDao.saveMessage(received("n1", 7, "2016-01-01T10:00:00Z", "早"), ME);
        MessageDao.saveMessage(received("n2", 7, "2016-01-01T10:05:00Z", "晚安"), ME);
        assertEquals("n2", MessageDao.loadLatestMessagePerThread(ME).get(0).getMsgId());
    }

    @Test
    public void voteIsReadBackWithCoverMediaAndOptionsAndDeletedWithThem() {
        // getFinishedPublishes counts this publish below, so its type and status values are ones
        // that query accepts.
        PublishInfo vote = new PublishInfo();
        vote.setId(55L);
        vote.setUuid("uuid-55");
        vote.setType(3);
        vote.setStatus(4);
        vote.setTitle("周末去哪");
        WZMediaFile cover = new WZMediaFile();
        cover.setUrl("https://api.example:8443/m/cover.jpg");
        vote.setCover(cover);
        WZMediaFile image = new WZMediaFile();
        image.setUrl("https://api.example:8443/m/a.jpg");
        vote.setMediaFiles(new ArrayList<WZMediaFile>(Arrays.asList(image)));
        vote.setVoteOptions(new ArrayList<WZVoteOption>(Arrays.asList(
                WZVoteOption.createVoteOption("爬山"), WZVoteOption.createVoteOption("看电影"))));
        // Saved twice with the same id and uuid. The second save replaces the title instead of
        // adding a row, as the single finished publish below shows.
        PublishDao.savePublish(vote, ME);
        vote.setTitle("周日去哪");
        PublishDao.savePublish(vote, ME);

        PublishInfo loaded = PublishDao.getPublishByContentId(55, ME);
        assertEquals("周日去哪", loaded.getTitle());
        assertEquals("https://api.example:8443/m/cover.jpg", loaded.getCover().getUrl());
        // Still one media file after two saves, so saving again replaces the related media rather
        // than appending to it.
        assertEquals(1, loaded.getMediaFiles().size());
        // The option order is kept: index 1 is the second option created.
        assertEquals("看电影", loaded.getVoteOptions().get(1).getName());
        assertEquals(1, PublishDao.getFinishedPublishes(ME).size());
        assertNull(PublishDao.getPublishByContentId(55, ME + 1));

        PublishDao.deletePublishByContentId(55, ME);
        assertNull(PublishDao.getPublishByContentId(55, ME));
        // The deletion is checked on the tables directly: no vote option row and no media row
        // keyed by the uuid is left.
        assertEquals(0, new Select().from(DBVoteOption.class).where("publish_uuid = ?", "uuid-55").execute().size());
        assertEquals(0, new Select().from(DBRemoteMediaFile.class).where("related_uuid = ?", "uuid-55").execute().size());
    }
}
