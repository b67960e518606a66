/*
 * Exercises PublishManager and CommentManager end to end: users sign in through Accounts, then
 * shows, votes, notices, comments and deletions are sent, and the outcome is read from the Message
 * objects the managers post to a Heard handler. Heard records every message on the main looper,
 * and its await polls the virtual clock until one of the wanted kinds arrives, then consumes that
 * message. Several tests sign one user out and another in between steps, so the order of signIn
 * and signOut calls decides whose token each request carries. Pictures and clips are written to
 * the app cache, uploaded, and read back over HTTP from the returned URLs to confirm the same
 * content.
 */
package com.sysato.me.publish.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.account.AccountManager;
import com.sysato.me.config.AppSettings;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.response.CommentObject;
import com.sysato.me.model.response.CommentObjectListResponse;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.VoteUser;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.activity.show.DiscoverShowListActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * P2, P3, P4, P5, P7, P8 and the discover list (H3) through PublishManager and CommentManager against the backend stand-in:
 * a show with text and a picture is uploaded, listed by the discover screen, and its picture comes back; a vote's
 * option images are uploaded and served back at the URLs its detail gives; what the
 * stand-in refuses (an empty show, a vote of one option or ending in the past); a second person's vote counted and
 * listed among the option's voters; a second person's comment in the author's history, and no comment once the
 * show is deleted; a voice comment's clip uploaded and fetched back; an activity's pinned notice listed first, each
 * notice with its activity; the show's detail opened again loads its comments.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublishManagerTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void signOut() {
        // Only clears when someone is signed in, so a test that failed before signIn does not trip
        // on an empty session.
        if (AccountManager.getInstance().getCurrentUser() != null) {
            AccountManager.getInstance().clearSessionData();
        }
    }

    /** The messages a manager sends to its listeners: what, obj. */
    private static class Heard extends Handler {
        /**
         * Grows for the life of one Heard; await removes what it returns, so a second await for
         * the same kind waits for a new message.
         */
        final List<Message> messages = new ArrayList<Message>();

        Heard() {
            // Bound to the main looper so messages are delivered when the test idles that looper,
            // which awaitOnClock does while polling.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Android recycles a Message once handleMessage returns, so a copy is stored; keeping
            // msg itself would later show cleared fields.
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }

        /** The first message of one of the kinds, waited for. */
        Message await(final int... whats) throws Exception {
            final Message[] found = new Message[1];
            Accounts.awaitOnClock(new Accounts.Condition() {
                @Override
                public boolean holds() {
                    // Scans in arrival order, so the oldest matching message wins when several of
                    // the wanted kinds are waiting.
                    for (Message m : messages) {
                        for (int w : whats) {
                            if (m.what == w) {
                                found[0] = m;
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            assertNotNull("none of " + java.util.Arrays.toString(whats) + " in " + messages, found[0]);
            // Consumed so that the same message cannot satisfy a later await;
            // secondPersonsVoteIsCountedAndListedAmongTheVoters relies on this when it awaits
            // 300012 three times.
            messages.remove(found[0]);
            return found[0];
        }
    }

    /** Signs a new user in with a phone and its SMS code, through LoginActivity; answers the phone. */
    private static String signIn() throws Exception {
        // nanoTime modulo a million, zero-padded to six digits, gives an eleven-digit phone, e.g.
        // remainder 4217 makes "13827004217"; two calls in one test are very unlikely to collide.
        return signIn("13827" + String.format("%06d", System.nanoTime() % 1000000L));
    }

    private static String signIn(final String phone) throws Exception {
        Accounts.signIn(phone);
        return phone;
    }

    /** Publishes through PublishManager; answers 300006's publish or 300007's error code. */
    private static Object publish(PublishInfo info) throws Exception {
        Heard heard = new Heard();
        // The listener is added before createPublish so the reply cannot arrive unheard, and
        // removed afterwards so later tests' Heards do not compete for PublishManager's messages.
        PublishManager.getInstance().addListener(heard);
        PublishManager.getInstance().createPublish(info);
        Message m = heard.await(300006, 300007);
        PublishManager.getInstance().removeListener(heard);
        // Returns either a PublishInfo or a boxed Integer, so callers cast for the success case
        // and compare with assertEquals(400, ...) for the refused case.
        return m.what == 300006 ? m.obj : (Object) ((Bundle) m.obj).getInt("publish_error");
    }

    private static PublishInfo show(String text) {
        PublishInfo show = PublishInfo.createPublishHealthBlog(AccountManager.getInstance().getCurrentUser());
        show.setTextContent(text);
        return show;
    }

    private static PublishInfo vote(String endTime, String... options) {
        PublishInfo vote = PublishInfo.createPublishVote(AccountManager.getInstance().getCurrentUser());
        vote.setTitle("周末去哪");
        ArrayList<WZVoteOption> list = new ArrayList<WZVoteOption>();
        for (String o : options) {
            list.add(WZVoteOption.createVoteOption(o));
        }
        vote.setVoteOptions(list);
        vote.setVoteType(PublishInfo.VoteType.TEXT);
        // A single-choice, registered ballot; the vote test later expects the voter to appear in
        // the option's voter list.
        vote.setMaxChoice(1);
        vote.setIsRegisteredBallot(true);
        vote.setVoteEndTime(endTime);
        return vote;
    }

    private static String inDays(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 24L makes the product long; with an int the milliseconds of a few days would still fit,
        // but larger day counts would overflow. A negative count gives a past instant, which is
        // how a past end time is built.
        return format.format(new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000));
    }

    /** A notice in the activity, as the notice screen makes it. */
    private static PublishInfo notice(PublishInfo activity, String text) {
        PublishInfo notice = PublishInfo.createActivityNotice(AccountManager.getInstance().getCurrentUser());
        notice.setParentActivity(activity);
        notice.setTextContent(text);
        return notice;
    }

    private static byte[] read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at end of stream; with a 4096-byte buffer it never returns 0, so "> 0"
        // ends the loop only at the end.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void pinnedNoticeListsFirstAndEachNoticeKeepsItsActivity() throws Exception {
        signIn();
        // The activity is created by a direct request carrying the signed-in user's access token,
        // and its "data" object is turned into a PublishInfo through Gson so the notices can point
        // at it.
        JSONObject made = BackendStandIn.request("POST", "https://app.server.example:8443/activity/", new JSONObject()
                .put("type", "4").put("title", "周末爬山").put("activity_type", "0").put("max_count", 0)
                .put("start_time", inDays(1)).put("end_time", inDays(2)).put("text_content", "一起去爬山"),
                AppSettings.getInstance().getAuthInfo().getAccessToken()).getJSONObject("data");
        PublishInfo hike = new PublishInfo(new Gson().fromJson(made.toString(), Publish.class));
        PublishInfo first = (PublishInfo) publish(notice(hike, "周六早上八点集合"));
        publish(notice(hike, "记得带水"));

        // 置顶 on the older notice (the detail flips the flag, then asks), then the activity's list afresh
        PublishManager manager = PublishManager.getInstance();
        Heard heard = new Heard();
        manager.addListener(heard);
        // The flag is set on the object before setActivityNoticeTop, as the detail screen does;
        // the manager sends the object as it is.
        first.setToTop(1);
        manager.setActivityNoticeTop(first);
        // Waited for before the reload, so the list is asked for only after the top flag has been
        // answered.
        heard.await(300038);
        manager.loadActivityShowList(hike.getId(), true);
        heard.await(300036);
        manager.removeListener(heard);
        // Reads what loadActivityShowList stored; the older, pinned notice must come first even
        // though the other was published after it.
        List<PublishInfo> listed = manager.getActivityShowList(hike.getId(), null, 10);
        assertEquals(2, listed.size());
        assertEquals("周六早上八点集合", listed.get(0).getTextContent());
        assertEquals("记得带水", listed.get(1).getTextContent());
        for (PublishInfo p : listed) {
            assertEquals("周末爬山", p.getRelatedActivityTitle());
        }
    }

    @Test
    public void showWithTextAndPictureIsListedByDiscoverAndItsPictureComesBack() throws Exception {
        signIn();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p2-picture.png");
        // A 40x30 picture; the dimensions, not the bytes, are compared on the way back because the
        // uploader re-encodes it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        final String text = "今天爬山 " + System.nanoTime();
        PublishInfo show = show(text);
        ArrayList<WZMediaFile> media = new ArrayList<WZMediaFile>();
        media.add(WZMediaFile.createLocalImageFile(picture.getPath()));
        show.setMediaFiles(media);

        PublishInfo sent = (PublishInfo) publish(show);
        assertEquals(text, sent.getTextContent());
        String url = sent.getMediaFiles().get(0).getUrl();
        assertTrue(url, url.startsWith("https://api.example:8443/file/media/"));
        // the uploader sends the picture re-encoded: the same picture comes back
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(read(url)));
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());

        // Building the discover screen starts its own list load; the condition polls until a row
        // with the exact text is drawn.
        DiscoverShowListActivity discover = Robolectric.buildActivity(DiscoverShowListActivity.class).setup().get();
        final ListView list = (ListView) discover.findViewById(R.id.activity_list_pull_refresh_list)
                .findViewById(android.R.id.list);
        assertTrue("the show is not in the discover list", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return shows(list, text);
            }
        }));
    }

    /** Whether the view or one inside it shows the text. */
    private static boolean shows(View view, String text) {
        // Matches only the whole text of a TextView, so a row containing the text with other words
        // does not count.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            // Depth-first over every child, which reaches the rows a ListView has laid out, not
            // the items it has yet to draw.
            for (int i = 0; i < g.getChildCount(); i++) {
                if (shows(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void voteWithImageOptionsUploadsThemAndTheDetailServesThemBack() throws Exception {
        signIn();
        PublishInfo vote = vote(inDays(3), "大海", "草地");
        vote.setVoteType(PublishInfo.VoteType.IMAGE);
        int width = 40;
        for (WZVoteOption option : vote.getVoteOptions()) {
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p3-" + width + ".png");
            // width++ gives the first option a 40-pixel image and the second a 41-pixel one, so
            // each served image can be matched to its option.
            ImageIO.write(new BufferedImage(width++, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
            WZMediaFile image = WZMediaFile.createLocalImageFile(picture.getPath());
            image.setDescription(option.getName());
            option.setMedia_files(image);
        }
        PublishInfo sent = (PublishInfo) publish(vote);

        Heard heard = new Heard();
        PublishManager.getInstance().addListener(heard);
        PublishManager.getInstance().getPublishDetail(sent);
        // The detail is fetched afresh so the URLs checked are those the backend gives, not those
        // kept on the sent object.
        PublishInfo detail = (PublishInfo) heard.await(300012).obj;
        PublishManager.getInstance().removeListener(heard);
        assertEquals(PublishInfo.VoteType.IMAGE, detail.getVoteType());
        String[] names = {"大海", "草地"};
        for (int i = 0; i < 2; i++) {
            WZVoteOption option = detail.getVoteOptions().get(i);
            assertEquals(names[i], option.getName());
            String url = option.getMedia_files().getUrl();
            assertTrue(url, url.startsWith("https://api.example:8443/file/media/"));
            // 40 + i ties option i to the image it was given: 40 for the first, 41 for the second.
            assertEquals(40 + i, ImageIO.read(new ByteArrayInputStream(read(url))).getWidth());
        }
    }

    @Test
    public void emptyShowOneOptionVoteAndPastEndTimeAreRefused() throws Exception {
        signIn();
        // Each refusal comes back as the Integer 400 from "publish_error"; a PublishInfo returned
        // instead would fail the equality.
        assertEquals(400, publish(show("")));
        assertEquals(400, publish(vote(inDays(3), "爬山")));
        assertEquals(400, publish(vote(inDays(-1), "爬山", "看展")));
    }

    @Test
    public void secondPersonsVoteIsCountedAndListedAmongTheVoters() throws Exception {
        signIn();
        PublishInfo vote = (PublishInfo) publish(vote(inDays(3), "爬山", "看展"));
        long voteId = vote.getId();
        // Calls the @After method directly to drop the author's session before a second user signs
        // in.
        signOut();

        signIn();
        final long voter = AccountManager.getInstance().getUserId();
        Heard heard = new Heard();
        PublishManager.getInstance().addListener(heard);
        // Only the id is set; getPublishDetail answers with a filled PublishInfo that replaces
        // this one.
        PublishInfo seen = new PublishInfo();
        seen.setId(voteId);
        PublishManager.getInstance().getPublishDetail(seen);
        seen = (PublishInfo) heard.await(300012).obj;
        assertEquals(0, seen.getVotedCount());
        // Votes for the second option, so the counts afterwards must read 0 for the first and 1
        // for the second.
        WZVoteOption chosen = seen.getVoteOptions().get(1);
        ArrayList<WZVoteOption> choice = new ArrayList<WZVoteOption>();
        choice.add(chosen);
        PublishManager.getInstance().sendVote(seen, choice);
        heard.await(300026);

        PublishManager.getInstance().getPublishDetail(seen);
        PublishInfo after = (PublishInfo) heard.await(300012).obj;
        assertEquals(1, after.getVotedCount());
        assertTrue(after.isVoted());
        assertEquals(0, after.getVoteOptions().get(0).getCount());
        assertEquals(1, after.getVoteOptions().get(1).getCount());

        // true asks for a fresh first page; getVoteUserList then reads up to 20 voters from the
        // manager's cache.
        PublishManager.getInstance().loadVoteUserList(chosen.getId(), true);
        heard.await(300089);
        List<VoteUser> voters = PublishManager.getInstance().getVoteUserList(chosen.getId(), null, 20);
        assertEquals(1, voters.size());
        assertEquals(voter, voters.get(0).getUser().getUserId());

        // a second vote by the same person is refused as already voted (the app counts that as sent)
        PublishManager.getInstance().sendVote(after, choice);
        // The refusal also arrives as 300026, so this await passes either way; the unchanged count
        // of 1 below is what shows the second vote was not counted.
        heard.await(300026);
        PublishManager.getInstance().getPublishDetail(seen);
        assertEquals(1, ((PublishInfo) heard.await(300012).obj).getVotedCount());
    }

    @Test
    public void commentIsInTheAuthorsHistoryAndADeletedShowTakesNoComment() throws Exception {
        String author = signIn();
        PublishInfo show = (PublishInfo) publish(show("周六一起跑步"));
        signOut();

        String reader = signIn();
        Heard heard = new Heard();
        CommentManager.getInstance().addListener(heard);
        // The reader comments on the author's show; the author's history is checked after
        // switching users back.
        CommentManager.getInstance().sendTextComment("算我一个", show, null);
        heard.await(600001);
        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p5-voice.amr");
        // Starts with an AMR header line followed by text, so the bytes fetched back can be
        // compared exactly.
        byte[] clip = "#!AMR\n voice of the second person".getBytes("UTF-8");
        Files.write(voice.toPath(), clip);
        CommentManager.getInstance().sendAudioComment(voice.getPath(), show, null);
        heard.await(600001);
        signOut();

        signIn(author);
        heard = new Heard();
        CommentManager.getInstance().addListener(heard);
        CommentManager.getInstance().loadCommentHistory(null);
        // The history arrives in a Bundle under "comments_respones", spelled as the manager writes
        // it.
        CommentObjectListResponse history = (CommentObjectListResponse) ((Bundle) heard.await(600007).obj)
                .getSerializable("comments_respones");
        assertEquals(2, history.getData().size());
        // The voice comment was sent second and sits at index 0, so the text comment sent first is
        // at index 1.
        CommentObject row = history.getData().get(1);
        assertEquals("算我一个", row.getComment().getText());
        assertEquals((long) show.getId(), (long) ((com.sysato.me.model.response.Publish) row.getFormatObject()).getId());

        // the voice comment: its clip is fetched back from the URL the upload gave
        Comment spoken = history.getData().get(0).getComment();
        assertTrue(spoken.getAudio().getUrl(), spoken.getAudio().getUrl().startsWith("https://api.example:8443/file/media/"));
        // Called on a comment that already has a server URL; the test expects getLocalUrl to point
        // afterwards to a file holding the original clip bytes.
        CommentManager.getInstance().uploadAndSendComment(spoken);
        heard.await(600005);
        assertArrayEquals(clip, Files.readAllBytes(new File(spoken.getAudio().getLocalUrl()).toPath()));

        Heard publishes = new Heard();
        PublishManager.getInstance().addListener(publishes);
        // Deleted by the author, who is still signed in here; a separate Heard listens on
        // PublishManager for the deletion reply.
        PublishManager.getInstance().deletePublish(show, null);
        publishes.await(300008);
        signOut();

        signIn(reader);
        heard = new Heard();
        CommentManager.getInstance().addListener(heard);
        CommentManager.getInstance().sendTextComment("还在吗", show, null);
        // After the deletion the reader's comment gets 600002 instead of the 600001 the earlier
        // comments got.
        heard.await(600002);
    }

    @Test
    public void showOpenedAgainLoadsItsCommentRows() throws Exception {
        String author = signIn();
        PublishInfo show = (PublishInfo) publish(show("山顶的风景"));
        signOut();

        signIn();
        Heard heard = new Heard();
        CommentManager.getInstance().addListener(heard);
        CommentManager.getInstance().sendTextComment("真好看", show, null);
        heard.await(600001);
        CommentManager.getInstance().sendTextComment("下次一起去", show, null);
        heard.await(600001);
        signOut();

        signIn(author);
        // The show travels as the "publish_info" extra, the way the detail screen is opened; its
        // comments are loaded by the screen itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishDetailActivity.class);
        intent.putExtra("publish_info", show);
        PublishDetailActivity detail = Robolectric.buildActivity(PublishDetailActivity.class, intent).setup().get();
        final ListView list = (ListView) detail.findViewById(R.id.publish_detail_pull_refresh_list)
                .findViewById(android.R.id.list);
        assertTrue("the comment rows are not drawn", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return shows(list, "真好看") && shows(list, "下次一起去");
            }
        }));
    }
}
