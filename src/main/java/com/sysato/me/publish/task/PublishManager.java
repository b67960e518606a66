/*
 * Keeps the signed-in user's publishes (activities, shows and votes) and their related lists in
 * memory, fetches them from the server page by page, and reports results to listeners as numeric
 * event codes through the inherited notifyListeners and notifyEmpty. A public load method picks a
 * cursor from the cached list, builds a request task with a callback and posts it to the inherited
 * handler; list callbacks then post the cache update back through the same handler. A null cursor
 * means a refresh: the reply resets the list before appending and stamps a load time, while later
 * pages append and store the server's next-page cursor. Publishes created on this device are saved
 * through PublishDao, kept in sendingPublishes and put at the front of the matching discover and
 * user lists until the server's copy replaces them. getInstance creates one shared manager and
 * starts it; start registers for EventBus events and posts the restore of the home page and of
 * local publishes, and stop unregisters.
 */
package com.sysato.me.publish.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.dao.GroupDao;
import com.sysato.me.dao.PublishDao;
import com.sysato.me.receiver.StatusCodeChecker;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.worker.DeviceIdHelper;
import com.sysato.me.worker.MessageDispatcher;
import com.sysato.me.account.AccountManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.d.mediadownload.MediaDownloadCallback;
import com.sysato.me.d.mediadownload.MediaDownloader;
import com.sysato.me.d.mediadownload.MediaFileSource;
import com.sysato.me.publish.task.ActivityRequest.ApplyCommentsCallback;
import com.sysato.me.publish.task.ActivityRequest.CheckInCallback;
import com.sysato.me.publish.task.ActivityRequest.CheckInListCallback;
import com.sysato.me.publish.task.ActivityRequest.JoinedMemberIdsCallback;
import com.sysato.me.publish.task.ActivityRequest.MemberDetailCallback;
import com.sysato.me.publish.task.ActivityRequest.MembersCallback;
import com.sysato.me.publish.task.ActivityRequest.RemindCallback;
import com.sysato.me.publish.task.ActivityRequest.SignUpUserListCallback;
import com.sysato.me.publish.task.ActivityRequest.SuccessCallback;
import com.sysato.me.publish.task.ActivityRequest.TicketDetailCallback;
import com.sysato.me.publish.task.ActivityRequest.TicketListCallback;
import com.sysato.me.publish.task.PublishTask.PublishCallback;
import com.sysato.me.publish.task.PublishTask2.DeleteCallback;
import com.sysato.me.publish.task.PublishTask2.PublishDetailCallback;
import com.sysato.me.publish.task.PublishTask2.MainPageCallback;
import com.sysato.me.publish.task.PublishTask2.PublishListCallback;
import com.sysato.me.publish.task.PublishTask2.ShareUrlCallback;
import com.sysato.me.publish.task.VoteTask.SendVoteCallback;
import com.sysato.me.publish.task.VoteTask.VotedMembersCallback;
import com.sysato.me.model.response.ActivityApplyCommentResponse;
import com.sysato.me.model.response.ActivityCheckIn;
import com.sysato.me.model.response.ActivityMember;
import com.sysato.me.model.response.ActivityRemindInfo;
import com.sysato.me.model.response.ActivityRemindRespones;
import com.sysato.me.model.response.ActivityTicket;
import com.sysato.me.model.response.ActivityTicketListResponse;
import com.sysato.me.model.response.AdActivity;
import com.sysato.me.model.response.MainPageContentResponse;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.response.SignUpUser;
import com.sysato.me.model.response.VoteMember;
import com.sysato.me.model.vo.ActivityCheckInList;
import com.sysato.me.model.vo.ActivityEnrollInfo;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.ActivityRemindList;
import com.sysato.me.model.vo.ActivityTicketDeatilInfo;
import com.sysato.me.model.vo.ActivityTicketInfo;
import com.sysato.me.model.vo.ActivityTicketList;
import com.sysato.me.model.vo.AdActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.PublishList;
import com.sysato.me.model.vo.SignupUserList;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.VoteMemberList;
import com.sysato.me.model.vo.VoteUser;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZSignupUser;
import com.sysato.me.model.vo.WZVoteOption;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PublishManager extends MessageDispatcher {

    private static final String LOG_TAG = PublishManager.class.getSimpleName();

    /**
     * Shared instance, created lazily by getInstance and dropped by destroyInstance so that the
     * next getInstance builds a new manager for whatever user id AccountManager reports at that
     * moment.
     */
    private static PublishManager instance = null;

    /**
     * Synchronized so two threads calling at once cannot each build an instance. A new instance is
     * bound to the current AccountManager user id and started with the application context before
     * it is returned; later calls return the same object until destroyInstance clears it.
     */
    public static synchronized PublishManager getInstance() {

        if (instance == null) {
            instance = new PublishManager(AccountManager.getInstance().getUserId());
            instance.start(WooApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Stops the current instance, which unregisters it from EventBus, then clears the reference;
     * when there is no instance it only sets the reference to null.
     */
    public static void destroyInstance() {

        if (null != instance) {
            instance.stop();
        }
        instance = null;
    }

    /**
     * Builds empty containers only; no network or database work happens here, and nothing is
     * loaded until start posts restoreHomePage and loadLocalPublishes. Every list and map is
     * created up front, so the getters and load methods dereference them without null checks.
     */
    public PublishManager(long userId) {

        LogManager.info(LOG_TAG, "Create publish manager for user: " + userId);

        this.userId = userId;

        homePage = new HomePageData();
        homePageCache = new HomePageCache();

        publishList = new PublishList();

        remindList = new ActivityRemindList();

        friendJoinedList = new PublishList();
        recommendList = new PublishList();

        discoverList = new PublishList();
        discoverVoteList = new PublishList();
        discoverShowList = new PublishList();

        // Per-user caches keyed by user id; for the signed-in user these are also the lists into
        // which addPublishToCache puts locally created publishes.
        userActivityLists = new HashMap<Long, PublishListCache>();
        userVoteLists = new HashMap<Long, PublishListCache>();
        userShowLists = new HashMap<Long, PublishListCache>();
        // Per-activity and per-check-in caches use LinkedHashMap, which keeps entries in insertion
        // order; each cache object carries its own loading flag instead of the manager-wide flags
        // used by the fixed lists.
        activityShowLists = new LinkedHashMap<Long, ActivityShowCache>();
        checkInLists = new LinkedHashMap<Long, CheckInCache>();
        signupLists = new LinkedHashMap<Long, SignupCache>();
        applyMemberLists = new LinkedHashMap<Long, ActivityMemberStore>();
        voteLists = new LinkedHashMap<Long, VoteCache>();
        ticketLists = new LinkedHashMap<Long, TicketCache>();

        // Locally created publishes not yet confirmed by the server, plus those loaded from the
        // database at start; refreshed discover and user lists are seeded from this list so local
        // items stay visible above server data.
        sendingPublishes = new ArrayList<PublishInfo>();
    }

    /**
     * Starts the inherited dispatcher and, only on the transition from stopped to started,
     * subscribes to EventBus and schedules the restore of cached data.
     */
    @Override
    public void start(Context context) {

        // Read before super.start so the registration and restore below are skipped when the
        // manager was already started; calling start twice does not register twice or restore
        // twice.
        boolean wasStarted = started;

        super.start(context);

        if (!wasStarted) {
            // Registers this object's onEvent methods with the default EventBus at priority 100,
            // so it is delivered these event types ahead of subscribers registered with a lower
            // priority.
            EventBus.getDefault().register(this, 100);
            // Both restores read PublishDao and PreferenceStore; posting them runs that work later
            // through handler rather than inside this call, and restoreHomePage runs before the
            // discover lists are seeded from local publishes.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    restoreHomePage();
                    loadLocalPublishes();
                }
            });
        }
    }

    /**
     * Mirrors start: the EventBus unregistration happens only if the manager was started before
     * super.stop, so a second stop does not try to unregister again.
     */
    @Override
    public void stop() {

        boolean wasStarted = started;

        super.stop();

        if (wasStarted) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus subscriber for status codes. Only the first matching check counts: 502 adds one to
     * recommendCount, 501 to friendJoinedCount and 503 to voteCount, each through its setter,
     * which also marks a discover list as expired; a checker matching none of them, or a null one,
     * changes nothing.
     */
    public void onEvent(StatusCodeChecker statusChecker) {

        if (statusChecker != null) {
            if (statusChecker.isStatus502()) {
                setRecommendCount(recommendCount + 1);
            } else if (statusChecker.isStatus501()) {
                setFriendJoinedCount(friendJoinedCount + 1);
            } else if (statusChecker.isStatus503()) {
                setVoteCount(voteCount + 1);
            }
        }
    }

    /**
     * EventBus subscriber for a single remind. Each non-null remind is handed to
     * ActivityRemindNotifier and raises remindCount by one; reminds of type 2 that carry an
     * activity also undo the locally stored join state and reload that activity on the handler.
     */
    public void onEvent(ActivityRemind remind) {

        if (null != remind) {
            new ActivityRemindNotifier(context, remind).sendNotification();
            setRemindCount(remindCount + 1);

            if (remind.getType() == 2) {

                final PublishInfo publish = remind.getActivity();
                if (publish != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            // The stored copy is read by content id, so the join state is undone
                            // on the database copy rather than on the object inside the remind;
                            // when nothing is stored for that id this step is skipped.
                            PublishInfo publishInDb = getPublish(publish.getId());
                            if (publishInDb != null && publishInDb.getActivityInfo() != null) {
                                ActivityInfo activityInfoInDb = publishInDb.getActivityInfo();
                                activityInfoInDb.setJoinCode(null);
                                // Guarded so the stored joined count never drops below 0: a count
                                // of 3 becomes 2, while 0 stays 0. The join code is cleared and
                                // the joined flag set to false whether or not the count changes.
                                if (activityInfoInDb.getJoinedCount() > 0) {
                                    activityInfoInDb.setJoinedCount(activityInfoInDb.getJoinedCount() - 1);
                                }
                                activityInfoInDb.setJoined(false);
                                PublishDao.savePublish(publishInDb, userId);
                            }

                            // With a chat group, the group is removed locally and getPublishDetail
                            // reloads and re-saves the activity together with its group; without
                            // one, fetchPublishAndRefresh reloads it and removes any group that
                            // the fresh detail carries.
                            if (publish.getActivityInfo() != null && publish.getActivityInfo().getChatGroup() != null) {
                                GroupManager.getInstance().removeGroupLocally(publish.getActivityInfo().getChatGroup());
                                getPublishDetail(publish);
                            } else {
                                fetchPublishAndRefresh(publish);
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Stores the count as given, including 0, and fires the event with no payload, so listeners
     * read the new value back through getRemindCount.
     */
    public void setRemindCount(int count) {
        remindCount = count;
        notifyEmpty(300043);
    }

    /**
     * A positive count clears discoverShowLoadTime, which makes isDiscoverShowExpired return true
     * and so prompts a refresh of that list; setting the count to 0 leaves the load time alone.
     */
    public void setFriendJoinedCount(int count) {

        if (count > 0) {
            discoverShowLoadTime = null;
        }
        friendJoinedCount = count;
        notifyEmpty(300074);
    }

    /**
     * A positive count clears discoverLoadTime, so isDiscoverExpired returns true afterwards; a
     * count of 0 only resets the number and fires the event.
     */
    public void setRecommendCount(int count) {

        if (count > 0) {
            discoverLoadTime = null;
        }
        recommendCount = count;
        notifyEmpty(300075);
    }

    /**
     * A positive count clears discoverVoteLoadTime, so isDiscoverVoteExpired returns true
     * afterwards; a count of 0 only resets the number and fires the event.
     */
    public void setVoteCount(int count) {
        if (count > 0) {
            discoverVoteLoadTime = null;
        }
        voteCount = count;
        notifyEmpty(300076);
    }

    public int getRemindCount() {
        return remindCount;
    }

    public int getFriendJoinedCount() {
        return friendJoinedCount;
    }

    public int getRecommendCount() {
        return recommendCount;
    }

    public int getVoteCount() {
        return voteCount;
    }

    /**
     * Mutable holder for the home page sections, filled by loadHomePageContent from the server and
     * by restoreHomePage from the database. getHomePage returns this same object, so callers see
     * its lists change in place after each load.
     */
    public class HomePageData {

        public List<AdActivityInfo> adActivities = new ArrayList<AdActivityInfo>();
        public List<PublishInfo> startActivities = new ArrayList<PublishInfo>();
        public List<PublishInfo> showActivities = new ArrayList<PublishInfo>();
        public List<PublishInfo> friendActivities = new ArrayList<PublishInfo>();
        /**
         * Rebuilt only when the 0x10 bit is set in a load type and not recorded in homePageCache
         * or saved, so restoreHomePage does not refill it after a restart.
         */
        public List<PublishInfo> likeActivities = new ArrayList<PublishInfo>();
    }

    public HomePageData getHomePage() {
        return homePage;
    }

    /**
     * Type 15 sets the bits 1, 2, 4 and 8 (1 + 2 + 4 + 8), so ads, started activities, shows and
     * friend activities are rebuilt while the 0x10 section is left as it was.
     */
    public void refreshHomePage() {
        loadHomePageContent(15);
    }

    /**
     * Reads only the in-memory list with no network call; PublishList decides how lastId and count
     * select the page, and loadPublishList is what fills it.
     */
    public List<PublishInfo> getPublishList(Long lastId, int count) {
        return publishList.getPublishInfos(lastId, count);
    }

    /**
     * With a null lastId the answer is whether anything is cached at all. Otherwise it is true
     * when the cache still holds entries after lastId or, once the caller has reached the cached
     * end, when the last reply left a non-empty next-page cursor; a cache ending at id 40 with no
     * cursor returns false for lastId 40.
     */
    public boolean hasMorePublish(Long lastId) {

        boolean result = false;

        if (lastId == null) {
            result = !publishList.isEmpty();
        } else {
            result = publishList.hasPublishAfter(lastId);
            if (!result) {
                result = !TextUtils.isEmpty(publishList.getNextPage());
            }
        }
        return result;
    }

    /**
     * True when no refresh has completed yet or the last one is more than 900000 ms (15 minutes)
     * old. Only a reply to a refresh stamps publishListLoadTime, so loading further pages does not
     * extend the time.
     */
    public boolean isPublishListExpired() {
        return publishListLoadTime == null
                || (publishListLoadTime != null && ((new Date()).getTime() - publishListLoadTime.getTime()) > 900000L);
    }

    /**
     * Returns true both when a request is sent and when one is already running, in which case
     * nothing new is sent; it returns false only when the list holds data and has no next-page
     * cursor. A refresh or an empty list requests the first page, and the reply then resets the
     * list before appending.
     */
    public boolean loadPublishList(boolean refresh) {

        boolean isLoading = true;

        if (!publishListLoading) {
            LogManager.info(LOG_TAG, "loadStartActivityFromServer: " + refresh);
            if (refresh || publishList.isEmpty()) {
                fetchStartActivities(null);
            } else if (!TextUtils.isEmpty(publishList.getNextPage())) {
                fetchStartActivities(publishList.getNextPage());
            } else {
                LogManager.verbose(LOG_TAG, "No more can load");
                isLoading = false;
            }
        }

        return isLoading;
    }

    /**
     * Reads only the in-memory remind list; ActivityRemindList decides how lastId and count select
     * entries.
     */
    public List<ActivityRemind> getRemindList(Long lastId, int count) {
        return remindList.getReminds(lastId, count);
    }

    /**
     * Same decision as hasMorePublish applied to the remind list: cached entries after lastId
     * first, then a non-empty cursor from the last reply.
     */
    public boolean hasMoreRemind(Long lastId) {

        boolean result = false;

        if (lastId == null) {
            result = !remindList.isEmpty();
        } else {
            result = remindList.hasRemindAfter(lastId);
            if (!result) {
                result = !TextUtils.isEmpty(remindList.getNextPage());
            }
        }
        return result;
    }

    /**
     * Same rules as loadPublishList with remindLoading as the guard; reminds keep no load time, so
     * only refresh or an empty list restarts from the first page.
     */
    public boolean loadRemindList(boolean refresh) {

        boolean isLoading = true;

        if (!remindLoading) {
            LogManager.info(LOG_TAG, "loadActivityRemindFromServer: " + refresh);
            if (refresh || remindList.isEmpty()) {
                fetchReminds(null);
            } else if (!TextUtils.isEmpty(remindList.getNextPage())) {
                fetchReminds(remindList.getNextPage());
            } else {
                LogManager.verbose(LOG_TAG, "No more can load");
                isLoading = false;
            }
        }

        return isLoading;
    }

    public List<PublishInfo> getFriendJoinedList(Long lastId, int count) {
        return friendJoinedList.getPublishInfos(lastId, count);
    }

    /**
     * Same decision as hasMorePublish applied to friendJoinedList.
     */
    public boolean hasMoreFriendJoined(Long lastId) {

        boolean result = false;

        if (lastId == null) {
            result = !friendJoinedList.isEmpty();
        } else {
            result = friendJoinedList.hasPublishAfter(lastId);
            if (!result) {
                result = !TextUtils.isEmpty(friendJoinedList.getNextPage());
            }
        }
        return result;
    }

    /**
     * Expired when no refresh has completed or the last one is older than 15 minutes; note that
     * setFriendJoinedCount clears a different load time, discoverShowLoadTime.
     */
    public boolean isFriendJoinedExpired() {
        return friendJoinedLoadTime == null
                || (friendJoinedLoadTime != null && ((new Date()).getTime() - friendJoinedLoadTime.getTime()) > 900000L);
    }

    /**
     * Same rules as loadPublishList with friendJoinedLoading as the guard; a true result means a
     * request is under way, either new or already running.
     */
    public boolean loadFriendJoinedList(boolean refresh) {

        boolean isLoading = true;

        if (!friendJoinedLoading) {
            LogManager.info(LOG_TAG, "loadFriendJoinedFromServer: " + refresh);
            if (refresh || friendJoinedList.isEmpty()) {
                fetchFriendJoined(null);
            } else if (!TextUtils.isEmpty(friendJoinedList.getNextPage())) {
                fetchFriendJoined(friendJoinedList.getNextPage());
            } else {
                LogManager.verbose(LOG_TAG, "No more can load");
                isLoading = false;
            }
        }

        return isLoading;
    }

    public List<PublishInfo> getRecommendList(Long lastId, int count) {
        return recommendList.getPublishInfos(lastId, count);
    }

    /**
     * Same decision as hasMorePublish applied to recommendList; the cursor may also come from
     * homePageCache.nextPage restored at start.
     */
    public boolean hasMoreRecommend(Long lastId) {

        boolean result = false;

        if (lastId == null) {
            result = !recommendList.isEmpty();
        } else {
            result = recommendList.hasPublishAfter(lastId);
            if (!result) {
                result = !TextUtils.isEmpty(recommendList.getNextPage());
            }
        }
        return result;
    }

    /**
     * Expired when recommendLoadTime is null or older than 15 minutes; restoreHomePage fills
     * recommendList but never stamps this time, so a restored list still counts as expired.
     */
    public boolean isRecommendExpired() {
        return recommendLoadTime == null
                || (recommendLoadTime != null && ((new Date()).getTime() - recommendLoadTime.getTime()) > 900000L);
    }

    /**
     * Same rules as loadPublishList with recommendLoading as the guard; a restored list with a
     * stored cursor continues from that cursor instead of restarting.
     */
    public boolean loadRecommendList(boolean refresh) {

        boolean isLoading = true;

        if (!recommendLoading) {
            LogManager.info(LOG_TAG, "loadRecommendFromServer: " + refresh);
            if (refresh || recommendList.isEmpty()) {
            	fetchRecommend(null);
            } else if (!TextUtils.isEmpty(recommendList.getNextPage())) {
                fetchRecommend(recommendList.getNextPage());
            } else {
                LogManager.verbose(LOG_TAG, "No more can load");
                isLoading = false;
            }
        }

        return isLoading;
    }

    public List<PublishInfo> getDiscoverList(Long lastId, int count) {
        return discoverList.getPublishInfos(lastId, count);
    }

    /**
     * Same decision as hasMorePublish applied to discoverList, which may start out holding only
     * local activity publishes.
     */
    public boolean hasMoreDiscover(Long lastId) {

        boolean result = false;

        if (lastId == null) {
            result = !discoverList.isEmpty();
        } else {
            result = discoverList.hasPublishAfter(lastId);
            if (!result) {
                result = !TextUtils.isEmpty(discoverList.getNextPage());
            }
        }
        return result;
    }

    /**
     * Expired when discoverLoadTime is null or older than 15 minutes; setRecommendCount clears
     * this time whenever a positive count arrives.
     */
    public boolean isDiscoverExpired() {
        return discoverLoadTime == null
                || (discoverLoadTime != null && ((new Date()).getTime() - discoverLoadTime.getTime()) > 900000L);
    }

    /**
     * Same rules as loadPublishList with discoverLoading as the guard. Because loadLocalPublishes
     * may already have seeded local activities, a non-empty list without a cursor returns false
     * until a refresh is requested.
     */
    public boolean loadDiscoverList(boolean refresh) {

        boolean isLoading = true;

        if (!discoverLoading) {
            LogManager.info(LOG_TAG, "loadDiscoverFromServer: " + refresh);
            if (refresh || discoverList.isEmpty()) {
                fetchDiscover(null);
            } else if (!TextUtils.isEmpty(discoverList.getNextPage())) {
                fetchDiscover(discoverList.getNextPage());
            } else {
                LogManager.verbose(LOG_TAG, "No more can load");
                isLoading = false;
            }
        }

        return isLoading;
    }

    public List<PublishInfo> getDiscoverShowList(Long lastId, int count) {
        return discoverShowList.getPublishInfos(lastId, count);
    }

    /**
     * Same decision as hasMorePublish applied to discoverShowList.
     */
    public boolean hasMoreDiscoverShow(Long lastId) {

        boolean result = false;

        if (lastId == null) {
            result = !discoverShowList.isEmpty();
        } else {
            result = discoverShowList.hasPublishAfter(lastId);
            if (!result) {
                result = !TextUtils.isEmpty(discoverShowList.getNextPage());
            }
        }
        return result;
    }

    /**
     * Expired when discoverShowLoadTime is null or older than 15 minutes; setFriendJoinedCount
     * clears this time when a positive count arrives.
     */
    public boolean isDiscoverShowExpired() {
        return discoverShowLoadTime == null
                || (discoverShowLoadTime != null && ((new Date()).getTime() - discoverShowLoadTime.getTime()) > 900000L);
    }

    /**
     * Same rules as loadPublishList with discoverShowLoading as the guard; a refresh re-seeds
     * local show publishes before the server page.
     */
    public boolean loadDiscoverShowList(boolean refresh) {

        boolean isLoading = true;

        if (!discoverShowLoading) {
            LogManager.info(LOG_TAG, "loadDiscoverShowFromServer: " + refresh);
            if (refresh || discoverShowList.isEmpty()) {
                fetchDiscoverShows(null);
            } else if (!TextUtils.isEmpty(discoverShowList.getNextPage())) {
                fetchDiscoverShows(discoverShowList.getNextPage());
            } else {
                LogManager.verbose(LOG_TAG, "No more can load");
                isLoading = false;
            }
        }

        return isLoading;
    }

    public List<PublishInfo> getUserActivityList(long userId, Long lastId, int count) {

        PublishListCache list = userShowLists.get(userId);
        List<PublishInfo> result = null;

        if (list != null && list.publishList != null) {
            result = list.publishList.getPublishInfos(lastId, count);
        }
        return result;
    }

    /**
     * Returns false when the user has no cache yet; otherwise applies the same
     * cached-entries-then-cursor rule as hasMorePublish.
     */
    public boolean hasMoreUserActivity(long userId, Long lastId) {

        boolean result = false;

        PublishListCache list = userShowLists.get(userId);
        if (list != null) {
            if (lastId == null) {
                result = !list.publishList.isEmpty();
            } else {
                result = list.publishList.hasPublishAfter(lastId);
                if (!result) {
                    result = !TextUtils.isEmpty(list.publishList.getNextPage());
                }
            }
        }
        return result;
    }

    /**
     * A missing cache or one whose lastUpdateTime is null counts as expired; otherwise the
     * 15-minute rule applies. lastUpdateTime is stamped by refresh replies and set back to null by
     * addPublishToCache.
     */
    public boolean isUserActivityExpired(long userId) {

        PublishListCache list = userShowLists.get(userId);
        boolean result = true;

        if (list != null && list.lastUpdateTime != null) {
            result = (list.lastUpdateTime == null || (list.lastUpdateTime != null && ((new Date()).getTime() - list.lastUpdateTime.getTime()) > 900000L));
        }
        return result;
    }

    /**
     * Creates the per-user cache on first use so the fetch has a target to fill; an existing cache
     * that is still loading returns true at once without a second request.
     */
    public boolean loadUserActivity(long userId, boolean refresh) {

        boolean isLoading = true;
        PublishListCache list = userShowLists.get(userId);

        if (null == list) {
            list = createUserShowCache(userId);
        } else if (list != null && list.loading) {
            return true;
        }

        LogManager.info(LOG_TAG, "list.isLoading: " + refresh);
        if (refresh || list.publishList.isEmpty()) {
            fetchUserShows(list, null);
        } else if (!TextUtils.isEmpty(list.publishList.getNextPage())) {
            fetchUserShows(list, list.publishList.getNextPage());
        } else {
            LogManager.verbose(LOG_TAG, "No more can load");
            isLoading = false;
        }

        return isLoading;
    }

    /**
     * Registers a new empty cache under the user id, replacing any existing entry; both callers
     * reach it only after a lookup found nothing.
     */
    private PublishListCache createUserShowCache(long userId) {

        PublishListCache list = null;
        list = new PublishListCache(userId);
        userShowLists.put(userId, list);
        return list;
    }

    /**
     * Returns null, not an empty list, when the activity has no cache yet.
     */
    public List<PublishInfo> getActivityShowList(long activityId, Long lastId, int count) {

        ActivityShowCache list = activityShowLists.get(activityId);
        List<PublishInfo> result = null;

        if (list != null && list.publishList != null) {
            result = list.publishList.getPublishInfos(lastId, count);
        }
        return result;
    }

    /**
     * Returns false when no cache exists for the activity; otherwise the same
     * cached-entries-then-cursor rule as hasMorePublish.
     */
    public boolean hasMoreActivityShow(long activityId, Long lastId) {

        boolean result = false;

        ActivityShowCache list = activityShowLists.get(activityId);
        if (list != null) {
            if (lastId == null) {
                result = !list.publishList.isEmpty();
            } else {
                result = list.publishList.hasPublishAfter(lastId);
                if (!result) {
                    result = !TextUtils.isEmpty(list.publishList.getNextPage());
                }
            }
        }
        return result;
    }

    /**
     * Activity show lists are keyed by the parent activity id. The cache is created on first use,
     * a loading cache returns true without a new request, and a refresh reply re-seeds the list
     * with local publishes whose parent is this activity.
     */
    public boolean loadActivityShowList(long activityId, boolean refresh) {

        boolean isLoading = true;
        ActivityShowCache list = activityShowLists.get(activityId);

        if (null == list) {
            list = createActivityShowCache(activityId);
        } else if (list != null && list.loading) {
            return true;
        }

        LogManager.info(LOG_TAG, "list.isLoading: " + refresh);
        if (refresh || list.publishList.isEmpty()) {
            fetchActivityShows(list, null);
        } else if (!TextUtils.isEmpty(list.publishList.getNextPage())) {
            fetchActivityShows(list, list.publishList.getNextPage());
        } else {
            LogManager.verbose(LOG_TAG, "No more can load");
            isLoading = false;
        }

        return isLoading;
    }

    /**
     * Registers a new empty cache under the activity id, replacing any existing entry; callers
     * reach it only after a lookup found nothing.
     */
    private ActivityShowCache createActivityShowCache(long activityId) {

        ActivityShowCache list = null;
        list = new ActivityShowCache(activityId);
        activityShowLists.put(activityId, list);
        return list;
    }

    /**
     * Returns null when the activity has no cache or its check-in list is empty, so callers must
     * handle null rather than an empty list.
     */
    public List<WZActivityCheckIn> getCheckInList(long activityId, Long lastId, int count) {

        CheckInCache cache = checkInLists.get(activityId);
        List<WZActivityCheckIn> result = null;

        if (cache != null && !cache.checkInList.isEmpty()) {
            result = cache.checkInList.getChechIns(lastId, count);
        }
        return result;
    }

    /**
     * Returns false with no cache; otherwise the same cached-entries-then-cursor rule as
     * hasMorePublish, using the check-in list's own lookup.
     */
    public boolean hasMoreCheckIn(long activityId, Long lastId) {

        boolean result = false;

        CheckInCache cache = checkInLists.get(activityId);
        if (null != cache) {
            if (lastId == null) {
                result = !cache.checkInList.isEmpty();
            } else {
                result = cache.checkInList.hasCheckInAfter(lastId);
                if (!result) {
                    result = !TextUtils.isEmpty(cache.checkInList.getNextPage());
                }
            }
        }
        return result;
    }

    /**
     * Same rules as the per-user loaders: create on first use, return true while loading, request
     * the first page on refresh or when empty, and return false only when there is nothing more to
     * fetch.
     */
    public boolean loadCheckInList(long activityId, boolean refresh) {

        boolean isLoading = true;
        CheckInCache cache = checkInLists.get(activityId);

        if (null == cache) {
            cache = createCheckInCache(activityId);
        } else if (cache != null && cache.loading) {
            return true;
        }

        if (refresh || cache.checkInList.isEmpty()) {
            fetchCheckIns(cache, null);
        } else if (!TextUtils.isEmpty(cache.checkInList.getNextPage())) {
            fetchCheckIns(cache, cache.checkInList.getNextPage());
        } else {
            LogManager.verbose(LOG_TAG, "No more can load");
            isLoading = false;
        }

        return isLoading;
    }

    /**
     * Registers a new empty check-in cache under the activity id, replacing any existing one;
     * checkInActivity also calls it when a created check-in's activity has no cache yet.
     */
    private CheckInCache createCheckInCache(long id) {

        CheckInCache cache = null;
        cache = new CheckInCache(id);
        checkInLists.put(id, cache);
        return cache;
    }

    /**
     * Falls back to 0 when there is no cache or the ticket list reports empty; the total itself is
     * the count from the last refresh reply, with a missing count stored as 0.
     */
    public int getTicketTotal(long activityId) {
        TicketCache cache = ticketLists.get(activityId);
        int result = 0;
        if (cache != null && !cache.ticketList.isEmpty()) {
            result = cache.ticketList.getTotal();
        }
        return result;
    }

    /**
     * Falls back to 0 when there is no cache or the ticket list reports empty; the value is the
     * used count from the last refresh reply, with a missing count stored as 0.
     */
    public int getTicketUsedCount(long activityId) {
        TicketCache cache = ticketLists.get(activityId);
        int result = 0;
        if (cache != null && !cache.ticketList.isEmpty()) {
            result = cache.ticketList.getUsedCount();
        }
        return result;
    }

    /**
     * Returns null when no cache exists or the ticket list is empty; otherwise a page chosen by
     * ActivityTicketList from lastId and count.
     */
    public List<ActivityTicketInfo> getTicketList(long activityId, Long lastId, int count) {

        TicketCache cache = ticketLists.get(activityId);
        List<ActivityTicketInfo> result = null;

        if (cache != null && !cache.ticketList.isEmpty()) {
            result = cache.ticketList.getTickets(lastId, count);
        }
        return result;
    }

    /**
     * Returns false with no cache; otherwise the same cached-entries-then-cursor rule as
     * hasMorePublish.
     */
    public boolean hasMoreTicket(long activityId, Long lastId) {

        boolean result = false;

        TicketCache cache = ticketLists.get(activityId);
        if (null != cache) {
            if (lastId == null) {
                result = !cache.ticketList.isEmpty();
            } else {
                result = cache.ticketList.hasTicketAfter(lastId);
                if (!result) {
                    result = !TextUtils.isEmpty(cache.ticketList.getNextPage());
                }
            }
        }
        return result;
    }

    /**
     * Creates the cache on first use and requests the first page on refresh or when empty,
     * otherwise the next page; it returns false only when there is no cursor left.
     */
    public boolean loadTicketList(long activityId, boolean refresh) {

        boolean isLoading = true;
        TicketCache cache = ticketLists.get(activityId);

        if (null == cache) {
            cache = createTicketCache(activityId);
        }

        if (refresh || cache.ticketList.isEmpty()) {
            fetchTickets(cache, null);
        } else if (!TextUtils.isEmpty(cache.ticketList.getNextPage())) {
            fetchTickets(cache, cache.ticketList.getNextPage());
        } else {
            isLoading = false;
        }

        return isLoading;
    }

    /**
     * Registers a new empty ticket cache under the activity id, replacing any existing entry.
     */
    private TicketCache createTicketCache(long id) {

        TicketCache cache = null;
        cache = new TicketCache(id);
        ticketLists.put(id, cache);
        return cache;
    }

    /**
     * Returns null when no cache exists or the signup list is empty; the key is the check-in id
     * used throughout the signup caches.
     */
    public List<WZSignupUser> getSignupUserList(long activityId, Long lastId, int count) {

        SignupCache cache = signupLists.get(activityId);
        List<WZSignupUser> result = null;

        if (cache != null && !cache.signupUserList.isEmpty()) {
            result = cache.signupUserList.getSignupUsers(lastId, count);
        }
        return result;
    }

    /**
     * Falls back to 0 when no cache exists or the list is empty; the total comes from the count in
     * the last first-page reply.
     */
    public int getSignupTotal(long activityId) {
        SignupCache cache = signupLists.get(activityId);
        int result = 0;
        if (cache != null && !cache.signupUserList.isEmpty()) {
            result = cache.signupUserList.getTotal();
        }
        return result;
    }

    /**
     * Returns false with no cache; otherwise the same cached-entries-then-cursor rule, using
     * SignupUserList's lookup by id.
     */
    public boolean hasMoreSignup(long activityId, Long lastId) {

        boolean result = false;

        SignupCache cache = signupLists.get(activityId);
        if (null != cache) {
            if (lastId == null) {
                result = !cache.signupUserList.isEmpty();
            } else {
                result = cache.signupUserList.hasCheckInAfter(lastId);
                if (!result) {
                    result = !TextUtils.isEmpty(cache.signupUserList.getNextPage());
                }
            }
        }
        return result;
    }

    /**
     * Same rules as loadCheckInList: create on first use, return true while loading, start over on
     * refresh or when empty, and continue from the stored cursor otherwise.
     */
    public boolean loadSignupList(long activityId, boolean refresh) {

        boolean isLoading = true;
        SignupCache cache = signupLists.get(activityId);

        if (null == cache) {
            cache = createSignupCache(activityId);
        } else if (cache != null && cache.loading) {
            return true;
        }

        if (refresh || cache.signupUserList.isEmpty()) {
            fetchSignupUsers(cache, null);
        } else if (!TextUtils.isEmpty(cache.signupUserList.getNextPage())) {
            fetchSignupUsers(cache, cache.signupUserList.getNextPage());
        } else {
            LogManager.verbose(LOG_TAG, "No more can load");
            isLoading = false;
        }

        return isLoading;
    }

    /**
     * Asks for getCount() entries starting from the beginning, that is every cached signup;
     * returns null when there is no cache. It never fetches, so loadAllSignupUsers is the way to
     * fill the cache first.
     */
    public List<WZSignupUser> getSignupUsers(long activityId) {

        SignupCache cache = signupLists.get(activityId);
        List<WZSignupUser> signupUsers = null;

        if (cache != null) {
            signupUsers = cache.signupUserList.getSignupUsers(null, cache.signupUserList.getCount());
        }
        return signupUsers;
    }

    /**
     * Always returns true. Either it starts a chain that fetches every remaining page and fires
     * the done event when the last page arrives, or, when the data is already complete, it fires
     * that event at once with the check-in id.
     */
    public boolean loadAllSignupUsers(long activityId) {

        SignupCache cache = signupLists.get(activityId);

        if (null == cache) {
            cache = createSignupCache(activityId);
        }

        // A zero total or a non-null stored cursor starts the chain from that cursor; a fresh
        // cache has a null cursor, so its first reply resets the list and sets the total. A cache
        // with total 25 and no cursor counts as complete and goes to the else branch.
        if (cache.signupUserList.getTotal() == 0 || cache.signupUserList.getNextPage() != null) {
            fetchSignupUsersPage(cache, cache.signupUserList.getNextPage(), true);
        } else {
            notifyListeners(300095, Long.valueOf(activityId));
        }

        return true;
    }

    /**
     * Registers a new empty signup cache, replacing any existing entry; checkInActivity calls it
     * without a lookup, so a newly created check-in always starts with a fresh signup list.
     */
    private SignupCache createSignupCache(long id) {

        SignupCache cache = null;
        cache = new SignupCache(id);
        signupLists.put(id, cache);
        return cache;
    }

    /**
     * Sends a locally built publish to the server. The publish is saved, cached and announced
     * before the request is posted; the reply either swaps in the server copy or saves the failed
     * item with its error.
     */
    public void createPublish(final PublishInfo publish) {

        LogManager.info(LOG_TAG, "Create publish: " + publish.getId() + "[" + publish.getUuid() + "]");

        // A publish already at status 1 is skipped entirely, so calling this twice for the same
        // object does not send it twice; refreshPublishes moves stuck entries to status 3 first so
        // they pass this check.
        if (publish.getStatus() != 1) {
            PublishCallback callback = new PublishCallback() {

                @Override
                public void onPublished(final PublishInfo publishInfo) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            // The local entry is removed by object equality before the server copy
                            // replaces the matching entries in the discover, user and parent
                            // activity lists, then the server copy is saved under the current
                            // user.
                            sendingPublishes.remove(publish);
                            replacePublishInCache(publishInfo);
                            PublishDao.savePublish(publishInfo, userId);

                            // When the reply carries a chat group, the group is saved; the
                            // creator's membership row gets a UserInfo holding only the current
                            // user id before it is saved, so the member record is tied to this
                            // account.
                            if (publishInfo.getActivityInfo() != null && publishInfo.getActivityInfo().getChatGroup() != null) {
                                GroupDao.saveGroup(publishInfo.getActivityInfo().getChatGroup(), userId);
                                if (publishInfo.getActivityInfo().getChatGroupMemberInfo() != null) {
                                    UserInfo userInfo = new UserInfo();
                                    userInfo.setUserId(userId);
                                    publishInfo.getActivityInfo().getChatGroupMemberInfo().setUserInfo(userInfo);
                                    GroupDao.saveGroupMember(publishInfo.getActivityInfo().getChatGroupMemberInfo());
                                }
                            }
                            notifyListeners(300006, publishInfo);
                            AccountManager.getInstance().setOptimizeCreateActivity(false);
                        }
                    });
                }

                @Override
                public void onError(final int errorCode) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            // The failed publish is saved as it stands, still at the status set
                            // before sending, so it remains in the database; listeners get a
                            // bundle with the publish and the error code.
                            Bundle data = new Bundle();
                            data.putSerializable("publish", publish);
                            data.putInt("publish_error", errorCode);
                            PublishDao.savePublish(publish, userId);
                            notifyListeners(300007, data);
                        }
                    });
                }

                @Override
                public void onComplete() {
                    // onComplete is treated as a failure with code 10000001 and follows the same
                    // path as onError.
                    onError(10000001);
                }
            };

            // 为创建本地activity做准备工作
            publish.setCreateTime(DateUtils.getCurrentIsoTime());
            // Status 1 is set before the first save; it is the value the guard above and
            // refreshPublishes look for.
            publish.setStatus(1);

            // The order matters: the database copy exists before listeners are told, and
            // addPublishToCache has placed the publish at the front of its lists before the upload
            // task is posted.
            PublishDao.savePublish(publish, userId);
            addPublishToCache(publish);

            notifyListeners(300005, publish);
            PublishTask task = new PublishTask(context, publish, DeviceIdHelper.getDeviceId(context), callback);
            handler.post(task);
        }
    }

    /**
     * Sends an existing publish through the same PublishTask as createPublish but touches neither
     * the database nor any cache. Listeners get the server copy on success and a null payload on
     * failure, so the failure event does not identify the publish.
     */
    public void updatePublish(final PublishInfo publish) {

        LogManager.info(LOG_TAG, "Update publish: " + publish.getId() + "[" + publish.getUuid() + "]");

        PublishCallback callback = new PublishCallback() {

            @Override
            public void onPublished(final PublishInfo publishInfo) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(300091, publishInfo);
                    }
                });
            }

            @Override
            public void onError(final int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(300092, null);
                    }
                });
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask task = new PublishTask(context, publish, DeviceIdHelper.getDeviceId(context), callback);
        handler.post(task);
    }

    /**
     * Creates a check-in on the server; on success the new check-in and a signup list holding the
     * creator are placed in the caches before listeners are told.
     */
    public void checkInActivity(final WZActivityCheckIn checkIn) {

        CheckInCallback callback = new CheckInCallback() {

            @Override
            public void onCheckInCreated(final WZActivityCheckIn check) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // The returned check-in is put first in the cache of the activity id it
                        // came back with; its activity id, signed count and checked-in flag are
                        // then set on that same object, so the cached entry carries them too.
                        CheckInCache cache = checkInLists.get(check.getActivityID());
                        if (null == cache) {
                            cache = createCheckInCache(check.getActivityID());
                        }
                        cache.checkInList.addFront(check);

                        check.setActivityID(checkIn.getActivityID());
                        check.setSignedCount(1);
                        check.setIsCheckedIn(true);

                        // A fresh signup cache for the new check-in holds only the current user as
                        // a signed placeholder with id -1, matching the signed count of 1 set
                        // above.
                        SignupCache signupCache = createSignupCache(check.getId());
                        WZSignupUser signupUser = new WZSignupUser();
                        signupUser.setId((long) -1);
                        signupUser.setCreateTime(DateUtils.getCurrentIsoTime());
                        signupUser.setSigned(true);
                        signupUser.setUser(AccountManager.getInstance().getCurrentUser());
                        signupCache.signupUserList.addFront(signupUser);

                        notifyListeners(300077, check);
                    }
                });
            }

            // Unlike the success path, the error event is sent straight from the callback with the
            // error code boxed as an Integer.
            @Override
            public void onError(int errorCode) {
                notifyListeners(300078, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.createCheckIn(context, checkIn, DeviceIdHelper.getDeviceId(context), callback);
        handler.post(task);
    }

    /**
     * Closes a check-in on the server and marks it closed locally once the server agrees.
     */
    public void cancelCheckIn(final WZActivityCheckIn checkIn) {

        SuccessCallback callback = new SuccessCallback() {

            @Override
            public void onSuccess() {

                // The caller's object is updated at once; the cached copy, found by id under the
                // check-in's activity, may be a different instance and is updated separately on
                // the handler.
                checkIn.setStatus(false);
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        CheckInCache cache = checkInLists.get(checkIn.getActivityID());
                        if (null != cache) {
                            WZActivityCheckIn checkFind = cache.checkInList.getCheckIn(checkIn.getId());

                            if (null != checkFind) {
                                checkFind.setStatus(false);
                            }
                        }

                        notifyListeners(300081, checkIn);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                // The error bundle carries both the code and the check-in, so listeners can tell
                // which close failed.
                Bundle data = new Bundle();

                data.putInt("publish_error", errorCode);
                data.putSerializable("activity_check", checkIn);
                notifyListeners(300082, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.closeCheckIn(context, checkIn.getId(), callback);
        handler.post(task);
    }

    /**
     * Checks the current user in to a check-in with a code; on success every cached copy of that
     * check-in and its signup list are updated without refetching.
     */
    public void checkInByCode(final long checkId, String code) {

        SuccessCallback callback = new SuccessCallback() {

            @Override
            public void onSuccess() {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Only the check-in id is known here, so each activity's check-in cache is
                        // searched and every match is marked checked in with its signed count
                        // raised by one, for example 4 becomes 5.
                        CheckInCache cache = null;
                        Iterator<CheckInCache> iter = checkInLists.values().iterator();
                        while (iter.hasNext()) {
                            cache = iter.next();
                            WZActivityCheckIn checkFind = cache.checkInList.getCheckIn(checkId);
                            if (null != checkFind) {
                                checkFind.setIsCheckedIn(true);
                                checkFind.setSignedCount(checkFind.getSignedCount() + 1);
                            }
                        }

                        SignupCache signupCache = signupLists.get(checkId);
                        if (null == signupCache) {
                            signupCache = createSignupCache(checkId);
                        }

                        // An existing signup row for the current user is marked signed with a new
                        // time; otherwise a placeholder with id -1 is put first, so the signup
                        // list shows this user either way.
                        WZSignupUser user = signupCache.signupUserList.getCheckInByUserId(userId);
                        if (null == user) {
                            WZSignupUser signupUser = new WZSignupUser();
                            signupUser.setId((long) -1);
                            signupUser.setCreateTime(DateUtils.getCurrentIsoTime());
                            signupUser.setSigned(true);
                            signupUser.setUser(AccountManager.getInstance().getCurrentUser());
                            signupCache.signupUserList.addFront(signupUser);
                        } else {
                            user.setSigned(true);
                            user.setCreateTime(DateUtils.getCurrentIsoTime());
                        }

                        notifyListeners(300085, Long.valueOf(checkId));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                // The error bundle carries the check-in id alongside the code, so listeners can
                // match the failure to the check-in they asked about.
                Bundle data = new Bundle();
                data.putLong("activity_check_id", checkId);
                data.putInt("publish_error", errorCode);

                notifyListeners(300086, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.checkInSignUp(context, checkId, code, DeviceIdHelper.getDeviceId(context), callback);
        handler.post(task);
    }

    /**
     * Reads only the database, through PublishDao.getPublishByChatGroupId, whereas getPublish
     * below looks up by content id; neither triggers a network request.
     */
    public PublishInfo getLocalPublish(long publishId) {
        return PublishDao.getPublishByChatGroupId(publishId, userId);
    }

    public PublishInfo getPublish(long publishId) {
        return PublishDao.getPublishByContentId(publishId, userId);
    }

    /**
     * Loads the full publish from the server; a detail reply is saved and announced through
     * onPublishDetailLoaded, a deleted publish goes to onPublishDetailError, and other failures to
     * notifyPublishError.
     */
    public void getPublishDetail(final PublishInfo publishInfo) {

        LogManager.info(LOG_TAG, "Get publish detail: " + publishInfo.getId());

        PublishDetailCallback callback = new PublishDetailCallback() {

            @Override
            public void onPublishDetail(final PublishInfo publish) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onPublishDetailLoaded(publish);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                // Errors are reported straight from the callback as a bundle with the requested
                // publish; onComplete also ends up here with code 10000001.
                notifyPublishError(publishInfo, errorCode);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            // A deleted publish produces the event that carries the author rather than an error
            // event.
            @Override
            public void onPublishDeleted(PublishInfo publish) {
                onPublishDetailError(publish);
            }
        };

        PublishTask2 task = PublishTask2.getDetail(context, publishInfo, callback);
        handler.post(task);
    }

    /**
     * Same flow as getPublishDetail but keyed by a chat group id. There is no request publish to
     * report, so notifyPublishError receives null and sends no event on failure.
     */
    public void loadActivityDetailByGroup(long groupId) {

        LogManager.info(LOG_TAG, "Get activity detail with group id: " + groupId);

        PublishDetailCallback callback = new PublishDetailCallback() {

            @Override
            public void onPublishDetail(final PublishInfo publish) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onPublishDetailLoaded(publish);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                notifyPublishError(null, errorCode);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onPublishDeleted(PublishInfo publish) {
                onPublishDetailError(publish);
            }
        };

        PublishTask2 task = PublishTask2.getActivityDetailWithGroupId(context, groupId, callback);
        handler.post(task);
    }


    /**
     * Saves the loaded publish, then saves its chat group together with the membership data
     * through GroupManager when a group is present, and only then notifies listeners with the
     * publish.
     */
    private void onPublishDetailLoaded(PublishInfo publishInfo) {
        PublishDao.savePublish(publishInfo, userId);
        if (publishInfo.getActivityInfo() != null && publishInfo.getActivityInfo().getChatGroup() != null) {
            GroupManager.getInstance().saveGroupAndMember(
                    publishInfo.getActivityInfo().getChatGroup(), publishInfo.getActivityInfo().getChatGroupMemberInfo());
        }

        notifyListeners(300012, publishInfo);
    }

    /**
     * Sends nothing when publishInfo is null; otherwise a bundle with the publish and the error
     * code.
     */
    private void notifyPublishError(PublishInfo publishInfo, int errorCode) {
        if (publishInfo != null) {

            Bundle data = new Bundle();
            data.putSerializable("publish", publishInfo);
            data.putInt("publish_error", errorCode);
            notifyListeners(300013, data);
        }
    }

    /**
     * Notifies with the author of the deleted publish; a null publish sends nothing.
     */
    private void onPublishDetailError(PublishInfo publish) {
        if (null != publish) {
            notifyListeners(300030, publish.getAuthor());
        }
    }

    /**
     * Asks the server to put an activity notice on top; neither callback touches caches or the
     * database, they only relay the outcome with the publish.
     */
    public void setActivityNoticeTop(final PublishInfo publish) {

        LogManager.info(LOG_TAG, "Set activity notice to top : " + publish.getId());

        ShowTopCallback callback = new ShowTopCallback() {
            @Override
            public void onSuccess() {
                notifyListeners(300038, publish);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putSerializable("publish", publish);
                data.putInt("publish_error", errorCode);
                notifyListeners(300039, data);
            }
        };

        ShowTopTask task = new ShowTopTask(context, publish, callback);
        handler.post(task);
    }

    /**
     * Deletes through the request that also removes related items, with no reason.
     */
    public void deleteActivity(final PublishInfo publish) {
        deletePublishTask(publish, null, true);
    }

    /**
     * Deletes only the publish itself, passing the given reason to the server.
     */
    public void deletePublish(final PublishInfo publish, String reason) {
        deletePublishTask(publish, reason, false);
    }

    /**
     * Removes a publish from the database and the in-memory lists, either locally only or after
     * the server confirms the delete.
     */
    public void deletePublishTask(final PublishInfo publish, String reason, boolean deleteActivity) {

        LogManager.info(LOG_TAG, "Delete publish: " + publish.getId() + "[" + publish.getUuid() + "]");
        // A publish at status 3 is deleted locally only: its database row, its sendingPublishes
        // entry and its list entries go, and listeners get the same success event as after a
        // server delete.
        if (publish.getStatus() == 3) {
            LogManager.info(LOG_TAG, "Delete local publish");

            PublishDao.deletePublishByContentId(publish.getId(), userId);
            sendingPublishes.remove(publish);
            removePublishFromCache(publish);
            notifyListeners(300008, publish);
        } else {
            DeleteCallback callback = new DeleteCallback() {

                @Override
                public void onSuccess() {

                    // After a server delete the publish is removed from the database and lists but
                    // not from sendingPublishes, unlike the local branch above.
                    PublishDao.deletePublishByContentId(publish.getId(), userId);
                    removePublishFromCache(publish);
                    notifyListeners(300008, publish);
                }

                @Override
                public void onError(int errorCode) {
                    Bundle data = new Bundle();
                    data.putSerializable("publish", publish);
                    data.putInt("publish_error", errorCode);
                    notifyListeners(300009, data);
                }

                @Override
                public void onComplete() {
                    onError(10000001);
                }
            };

            PublishTask2 task;
            // deleteActivity chooses PublishTask2.deletePublishAndRelatives, otherwise
            // deletePublish; both share the callback above.
            if (deleteActivity) {
                task = PublishTask2.deletePublishAndRelatives(context, publish, reason, callback);
            } else {
                task = PublishTask2.deletePublish(context, publish, reason, callback);
            }
            handler.post(task);
        }
    }

    /**
     * Re-sends every local publish still at status 1, for example after the app restarts with
     * uploads unfinished.
     */
    public void refreshPublishes() {
        LogManager.info(LOG_TAG, "Recover sending publishs");

        handler.post(new Runnable() {

            @Override
            public void run() {

                if (null != sendingPublishes && !sendingPublishes.isEmpty()) {
                    // Candidates are copied out first because createPublish is then called on each
                    // of them and itself reads sendingPublishes; looping over the copy keeps the
                    // loop apart from that list.
                    List<PublishInfo> pendingPublishes = new ArrayList<PublishInfo>();
                    for (PublishInfo publish : sendingPublishes) {
                        if (publish.getStatus() == 1) {
                            pendingPublishes.add(publish);
                        }
                    }

                    if (!pendingPublishes.isEmpty()) {
                        for (PublishInfo publish : pendingPublishes) {
                            // Moving the status off 1 lets each one through createPublish's guard,
                            // which sets it back to 1 and sends it again; addPublishToCache finds
                            // the same uuid already present and does not add a second entry.
                            publish.setStatus(3);
                            createPublish(publish);
                        }
                    }
                }
            }
        });
    }

    /**
     * Downloads the media of a publish through MediaDownloader; a publish without media logs and
     * returns without any event.
     */
    public void downloadPublishMedia(final PublishInfo publish) {

        LogManager.info(LOG_TAG, "Download publish media: " + publish.getId());

        if (!publish.hasMedia()) {
            LogManager.info(LOG_TAG, "No media");
            return;
        }

        MediaDownloadCallback callback = new MediaDownloadCallback() {
            @Override
            public void onDownloadSuccess(MediaFileSource source) {
                // The source handed back is the MediaDownloadTask created below, so the cast
                // recovers the publish; this local shadows the method parameter of the same name.
                MediaDownloadTask task = (MediaDownloadTask) source;
                PublishInfo publish = task.publishInfo;

                notifyListeners(300010, publish);
            }

            @Override
            public void onDownloadFailed(MediaFileSource source, int errorCode) {
                MediaDownloadTask task = (MediaDownloadTask) source;
                PublishInfo publish = task.publishInfo;

                Bundle data = new Bundle();
                data.putSerializable("publish", publish);
                data.putInt("publish_error", errorCode);
                notifyListeners(300011, data);
            }
        };

        // The download starts from the handler, while the success and failure events come straight
        // from MediaDownloader's callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaDownloader.getInstance().downloadMedia(new MediaDownloadTask(publish), callback);
            }
        });
    }

    /**
     * User and group ids are forwarded as given; nothing is cached or saved, and listeners only
     * get success with the publish or a bundle with the publish and error code.
     */
    public void inviteUsers(ArrayList<Long> userList, ArrayList<Long> groupList, final PublishInfo publish) {
        LogManager.info(LOG_TAG, "Invite user join activity: " + publish.getId());

        SuccessCallback callback = new SuccessCallback() {
            @Override
            public void onSuccess() {
                notifyListeners(300016, publish);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putSerializable("publish", publish);
                data.putInt("publish_error", errorCode);
                notifyListeners(300017, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.sendInvitation(context, publish, userList, groupList, callback);
        handler.post(task);
    }

    /**
     * Leaves an activity on the server, then drops its chat group locally and reloads the activity
     * so the stored copy reflects the change.
     */
    public void quitActivity(final PublishInfo publish, String reason) {

        LogManager.info(LOG_TAG, "Quit activity: " + publish.getId());

        SuccessCallback callback = new SuccessCallback() {

            public void onSuccess() {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The group is removed before getPublishDetail is posted, and the quit
                        // event fires before that reload answers, so listeners may see the old
                        // detail until the detail event follows.
                        if (publish.getActivityInfo() != null && publish.getActivityInfo().getChatGroup() != null) {
                            GroupManager.getInstance().removeGroupLocally(publish.getActivityInfo().getChatGroup());
                        }
                        getPublishDetail(publish);
                        notifyListeners(300018, publish);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putSerializable("publish", publish);
                data.putInt("publish_error", errorCode);
                notifyListeners(300019, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.quitActivity(context, publish, reason, callback);
        handler.post(task);
    }

    /**
     * Cancels an activity on the server and only relays the result; the local publish and caches
     * are left unchanged.
     */
    public void cancelActivity(final PublishInfo publish, String reason) {

        LogManager.info(LOG_TAG, "Cancel activity: " + publish.getId());

        SuccessCallback callback = new SuccessCallback() {

            public void onSuccess() {
                notifyListeners(300022, publish);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putSerializable("publish", publish);
                data.putInt("publish_error", errorCode);
                notifyListeners(300023, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.cancelActivity(context, publish, reason, callback);
        handler.post(task);
    }

    /**
     * The userId parameter shadows the manager's field, so every userId inside this method,
     * including the bundles, is the member being asked about, not the signed-in user.
     */
    public void getActivityMemberDetail(final PublishInfo publish, final long userId) {

        MemberDetailCallback callback = new MemberDetailCallback() {

            @Override
            public void onMemberDetail(final ActivityMember member) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        Bundle data = new Bundle();
                        data.putLong("publish_id", publish.getId());
                        data.putLong("user_id", userId);
                        // The member is wrapped with its publish so listeners get both in one
                        // serializable value, keyed together with the publish and user ids.
                        data.putSerializable("activity_member_detail", new ActivityMemberInfo(member, publish));
                        notifyListeners(300087, data);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putLong("publish_id", publish.getId());
                data.putLong("user_id", userId);
                notifyListeners(300088, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.getMemberDetail(context, publish.getId(), userId, callback);
        handler.post(task);
    }

    /**
     * Returns null when no member store exists for the publish; the list comes from the store
     * filled by onMembersFetched.
     */
    public List<ActivityMemberInfo> getActivityMembers(long publishId) {

        List<ActivityMemberInfo> results = null;
        ActivityMemberStore store = applyMemberLists.get(publishId);

        if (store != null) {
            results = store.getMembers();
        }

        return results;
    }

    /**
     * The store's mode value holds the member total here: onMembersFetched sets it from the server
     * count on refresh, and approveMembers subtracts the members it removed. With no store the
     * result is 0.
     */
    public int getActivityMemberCount(long publishId) {

        int result = 0;
        ActivityMemberStore store = applyMemberLists.get(publishId);

        if (store != null) {
            result = store.getMode();
        }

        return result;
    }

    /**
     * True when the store has a next-page cursor, which onMembersFetched keeps in the store's name
     * field; false when the store is missing or every page has been loaded.
     */
    public boolean hasActivityMembers(long publishId) {

        boolean loadMore = false;
        ActivityMemberStore store = applyMemberLists.get(publishId);

        if (store != null) {
            loadMore = store.getName() != null;
        }

        return loadMore;
    }

    /**
     * Sends the listed members to the server through ActivityRequest.removeMember; on success they
     * are dropped from the cached store and two events fire.
     */
    public void approveMembers(final long publishId, final List<ActivityMemberInfo> members, String reason) {

        SuccessCallback callback = new SuccessCallback() {

            @Override
            public void onSuccess() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        ActivityMemberStore store = applyMemberLists.get(publishId);
                        if (store != null) {
                            // The count drops by the number sent, so 10 members with 3 removed
                            // leaves 7, then each is removed by id. The store event fires only
                            // when a store exists, while the second event always fires with the
                            // requested publish id.
                            store.setMode(store.getMode() - members.size());
                            for (ActivityMemberInfo member : members) {
                                store.removeMember(member.getId());
                            }

                            Bundle data = new Bundle();
                            data.putLong("publish_id", store.getActivityId());
                            notifyListeners(300020, data);
                        }
                        Bundle data = new Bundle();
                        data.putLong("publish_id", publishId);
                        notifyListeners(300103, data);

                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putLong("publish_id", publishId);
                data.putInt("publish_error", errorCode);
                notifyListeners(300104, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.removeMember(context, publishId, members, reason, callback);
        handler.post(task);
    }

    /**
     * Returns false for a null publish. A refresh always fetches from the first page; otherwise a
     * request is made only if the store still has a cursor, and the return value says whether a
     * request was sent.
     */
    public boolean loadApplyMembers(PublishInfo publish, boolean refresh) {

        ActivityMemberStore store = null;
        boolean loadFlag = false;

        if (publish == null) {
            return false;
        }

        store = applyMemberLists.get(publish.getId());
        if (null == store) {
            store = createMemberCache(publish);
        }

        if (refresh) {
            fetchApplyMembers(publish, store, true);
            loadFlag = true;
        } else if (!TextUtils.isEmpty(store.getName())) {
            fetchApplyMembers(publish, store, false);
            loadFlag = true;
        }

        return loadFlag;
    }

    /**
     * Loads every page of members as a chain: a new store starts with a refresh, an existing store
     * with a cursor continues from it, and a store with no cursor counts as complete and returns
     * false.
     */
    public boolean loadPublishDetailAndUpdate(PublishInfo publish) {

        ActivityMemberStore store = null;
        boolean loadFlag = false;

        if (publish == null) {
            return false;
        }

        store = applyMemberLists.get(publish.getId());
        if (null == store) {
            store = createMemberCache(publish);
            fetchApplyMembersPage(publish, store, true, true);
            loadFlag = true;
        } else if (!TextUtils.isEmpty(store.getName())) {
            fetchApplyMembersPage(publish, store, false, true);
            loadFlag = true;
        }

        return loadFlag;
    }

    /**
     * The store is an ActivityMemberMap keyed by publish id, replacing any existing entry for that
     * id.
     */
    private ActivityMemberStore createMemberCache(PublishInfo publish) {
        ActivityMemberStore store = new ActivityMemberMap(publish.getId());
        applyMemberLists.put(publish.getId(), store);
        return store;
    }

    private void fetchApplyMembers(PublishInfo publish, ActivityMemberStore store, boolean refresh) {
        fetchApplyMembersPage(publish, store, refresh, false);
    }

    /**
     * One page request for the member store; refresh sends a null cursor so the reply clears the
     * store, and updateDetail makes onMembersFetched keep requesting pages until the cursor runs
     * out.
     */
    private void fetchApplyMembersPage(final PublishInfo publish, final ActivityMemberStore store, final boolean refresh, final boolean updateDetail) {

        MembersCallback callback = new MembersCallback() {

            @Override
            public void onMembers(final List<ActivityMember> members, final int count, final String nextPage) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onMembersFetched(publish, store, members, count, nextPage, refresh, updateDetail);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                // The error event carries the store's activity id and the code; in a chain of
                // pages the first error ends the chain with no loaded event.
                Bundle data = new Bundle();
                data.putLong("publish_id", store.getActivityId());
                data.putInt("publish_error", errorCode);
                notifyListeners(300021, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.getActivityMember(context, store.getActivityId(), refresh ? null : store.getName(), callback);
        handler.post(task);
    }

    /**
     * Applies one page to the store. With pages of 20 and a total of 45, a refresh clears the
     * store, sets 45 and adds 20 with a cursor; in updateDetail mode the second and third pages
     * follow automatically and only the third, with an empty cursor, fires the loaded event.
     */
    public void onMembersFetched(PublishInfo publish, ActivityMemberStore store, List<ActivityMember> members, int count, String nextPage,
                                 boolean refresh, boolean updateDetail) {

        if (refresh) {
            store.clearMembers();
            store.setMode(count);
        }

        // The cursor is stored even when members is null, so an empty page still ends or advances
        // the paging.
        store.setName(nextPage);

        List<ActivityMemberInfo> memberList = new ArrayList<ActivityMemberInfo>();
        if (null != members) {
            for (ActivityMember member : members) {
                memberList.add(new ActivityMemberInfo(member, publish));
            }
            store.addMembers(memberList);
        }

        if (updateDetail && !TextUtils.isEmpty(nextPage)) {
            fetchApplyMembersPage(publish, store, false, updateDetail);
        } else {
            Bundle data = new Bundle();
            data.putLong("publish_id", store.getActivityId());
            notifyListeners(300020, data);
        }
    }

    /**
     * Returns null when no cache exists or the list is empty; the map is keyed by the vote option
     * id passed to loadVoteUserList.
     */
    public List<VoteUser> getVoteUserList(long activityId, Long lastUserId, int count) {

        VoteCache cache = voteLists.get(activityId);
        List<VoteUser> result = null;

        if (cache != null && !cache.voteMemberList.isEmpty()) {
            result = cache.voteMemberList.getVoteUsers(lastUserId, count);
        }
        return result;
    }

    /**
     * Returns the stored total whenever a cache exists, even if its list is empty, unlike the
     * ticket and signup totals which require cached entries.
     */
    public int getVoteTotal(long voteOptionId) {
        VoteCache cache = voteLists.get(voteOptionId);
        int result = 0;
        if (cache != null) {
            result = cache.voteMemberList.getTotal();
        }
        return result;
    }

    /**
     * Returns false with no cache; otherwise the same cached-entries-then-cursor rule as
     * hasMorePublish.
     */
    public boolean hasMoreVoteUser(long voteOptionId, Long lastId) {

        boolean result = false;

        VoteCache cache = voteLists.get(voteOptionId);
        if (null != cache) {
            if (lastId == null) {
                result = !cache.voteMemberList.isEmpty();
            } else {
                result = cache.voteMemberList.hasMemberAfter(lastId);
                if (!result) {
                    result = !TextUtils.isEmpty(cache.voteMemberList.getNextPage());
                }
            }
        }
        return result;
    }

    /**
     * Same rules as the other keyed loaders: create on first use, return true while loading, start
     * over on refresh or when empty, continue from the cursor otherwise.
     */
    public boolean loadVoteUserList(long voteOptionId, boolean refresh) {

        boolean isLoading = true;
        VoteCache cache = voteLists.get(voteOptionId);

        if (null == cache) {
            cache = createVoteCache(voteOptionId);
        } else if (cache != null && cache.loading) {
            return true;
        }

        if (refresh || cache.voteMemberList.isEmpty()) {
            fetchVoteMembers(cache, null);
        } else if (!TextUtils.isEmpty(cache.voteMemberList.getNextPage())) {
            fetchVoteMembers(cache, cache.voteMemberList.getNextPage());
        } else {
            LogManager.verbose(LOG_TAG, "No more can load");
            isLoading = false;
        }

        return isLoading;
    }

    /**
     * Registers a new empty vote cache under the given id, replacing any existing entry.
     */
    private VoteCache createVoteCache(long activityId) {

        VoteCache checkVote = null;
        checkVote = new VoteCache(activityId);
        voteLists.put(activityId, checkVote);
        return checkVote;
    }

    /**
     * The loading flag is set before sending and cleared inside the callback itself, before the
     * list update is posted to the handler.
     */
    private void fetchVoteMembers(final VoteCache cache, final String cursor) {
        cache.loading = true;

        VotedMembersCallback callback = new VotedMembersCallback() {

            @Override
            public void onComplete() {
                // onComplete goes through onFailure with code 10000001, which also clears the
                // loading flag and sends the failure event.
                onFailure(10000001);
            }

            @Override
            public void onMembersLoaded(final List<VoteMember> members, final int count, final String nextPage) {
                cache.loading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // A null cursor marks the first page, so the list is reset and the total
                        // taken from this reply; later pages only append.
                        if (null == cursor) {
                            cache.voteMemberList.reset();
                            cache.voteMemberList.setTotal(count);
                        }

                        List<VoteUser> userList = new ArrayList<VoteUser>();
                        if (null != members) {
                            for (VoteMember member : members) {
                                userList.add(new VoteUser(member));
                            }
                            cache.voteMemberList.appendMembers(userList);
                        }

                        cache.voteMemberList.setNextPage(nextPage);

                        Bundle data = new Bundle();
                        data.putBoolean("list_refresh", null == cursor);
                        data.putLong("vote_option_id", cache.activityId);
                        notifyListeners(300089, data);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode) {
                cache.loading = false;
                Bundle data = new Bundle();
                data.putLong("vote_option_id", cache.activityId);
                data.putInt("publish_error", errorCode);
                notifyListeners(300090, data);
            }
        };

        VoteTask task = VoteTask.newGetVotedMembers(context, cache.activityId, cursor, callback);
        handler.post(task);
    }

    /**
     * Submits the chosen options for a vote; the usage event is tracked before the request is
     * built.
     */
    public void sendVote(final PublishInfo publish, ArrayList<WZVoteOption> publishList) {

        EventTracker.trackFunctionUse(context, EventTracker.FunctionType.JOIN_VOTE);

        LogManager.info(LOG_TAG, "Send vote: " + publish.getId());

        SendVoteCallback callback = new SendVoteCallback() {
            @Override
            public void onVoteSent(final PublishInfo publishInfo) {
                // Clearing the current user's vote-list time makes isUserActivityExpiredById
                // report expired, so the next check reloads that list with the new vote.
                PublishListCache list = userVoteLists.get(userId);
                if (null != list) {
                    list.lastUpdateTime = null;
                }
                notifyListeners(300026, publishInfo);
            }

            @Override
            public void onFailure(int errorCode) {
                Bundle data = new Bundle();
                data.putSerializable("publish", publish);
                data.putInt("publish_error", errorCode);
                notifyListeners(300027, data);
            }

            @Override
            public void onComplete() {
                onFailure(10000001);
            }
        };

        VoteTask task = VoteTask.newSendVote(context, publish, publishList, DeviceIdHelper.getDeviceId(context), callback);
        handler.post(task);
    }

    /**
     * Requests a share URL; the success bundle carries the URL with the publish, and failures
     * carry the code with the publish.
     */
    public void getShareUrl(final PublishInfo publish) {

        LogManager.info(LOG_TAG, "Get ShareUrl: " + publish.getId());

        ShareUrlCallback callback = new ShareUrlCallback() {

            @Override
            public void onShareUrl(String url) {
                Bundle data = new Bundle();
                data.putString("publish_share_url", url);
                data.putSerializable("publish", publish);

                notifyListeners(300028, data);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putSerializable("publish", publish);

                notifyListeners(300029, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.getShareUrl(context, publish, callback);
        handler.post(task);
    }

    /**
     * Reports a publish with a reason; success sends the publish id as a Long, failure a bundle
     * with the id and code.
     */
    public void reportPublish(String reason, final long publishId) {

        DeleteCallback callback = new DeleteCallback() {

            @Override
            public void onSuccess() {
                notifyListeners(300041, Long.valueOf(publishId));
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putLong("publish_id", publishId);
                notifyListeners(300042, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.reportPublish(context, publishId, reason, callback);
        handler.post(task);
    }

    /**
     * Fetches the joined members as a map of user id to UserInfo and passes that map straight to
     * listeners.
     */
    public void getJoinedMembers(PublishInfo publishInfo) {

        JoinedMemberIdsCallback callback = new JoinedMemberIdsCallback() {

            public void onJoinedMemberIds(final HashMap<Long, UserInfo> members) {
                notifyListeners(300031, members);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                notifyListeners(300032, data);
            }

            @Override
            public void onComplete() {
                // onComplete sends the same event as an error but with no payload, instead of an
                // error code.
                notifyEmpty(300032);
            }
        };

        ActivityRequest request = ActivityRequest.getJoinedMemberIds(context, publishInfo, callback);
        handler.post(request);
    }

    /**
     * Status 4 and a new create time are set on the caller's object at once, while the save runs
     * later on the handler; sendingPublishes and the lists are not changed.
     */
    public void markPublishSent(final PublishInfo publish) {
        publish.setCreateTime(DateUtils.getCurrentIsoTime());
        publish.setStatus(4);

        handler.post(new Runnable() {

            @Override
            public void run() {
                PublishDao.savePublish(publish, userId);
            }
        });
    }

    /**
     * Deletes the finished publishes of the current user from the database only; in-memory lists
     * keep their entries.
     */
    public void clearPublishCache() {
        PublishDao.deleteFinishedPublishes(userId);
    }

    /**
     * Reads PublishDao.getFinishedPublishes from the database; the in-memory sendingPublishes list
     * is not consulted.
     */
    public ArrayList<PublishInfo> getSendingPublishes() {
        return PublishDao.getFinishedPublishes(userId);
    }

    /**
     * Applies to join an activity; on success the local join state is updated and the activity
     * reloaded, and certain error codes adjust the local activity before the failure is announced.
     */
    public void applyActivity(final PublishInfo publish, String greet, List<ActivityEnrollInfo> enrollInfos) {

        EventTracker.trackFunctionUse(context, EventTracker.FunctionType.JOIN_ACTIVITY);

        LogManager.info(LOG_TAG, "Apply activity: " + publish.getTitle());

        SuccessCallback callback = new SuccessCallback() {

            @Override
            public void onSuccess() {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ActivityInfo info = publish.getActivityInfo();

                        // A reviewed activity whose apply status is not 1 moves to status 2 and
                        // keeps its joined count; otherwise status becomes 0, joined is set and
                        // the count rises by one, for example 5 becomes 6.
                        if (info.isReview() && info.getApplyStatus() != 1) {
                            info.setApplyStatus(2);
                        } else {
                            info.setApplyStatus(0);
                            info.setJoined(true);
                            info.setJoinedCount(info.getJoinedCount() + 1);
                        }

                        // Clearing the current user's activity-list time marks it expired, so the
                        // joined activity shows up after the next load.
                        PublishListCache list = userActivityLists.get(userId);

                        if (null != list) {
                            list.lastUpdateTime = null;
                        }

                        // The detail reload saves the server's version, and listeners are told of
                        // the join with the locally updated publish before that reload answers.
                        getPublishDetail(publish);
                        notifyListeners(300014, publish);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                LogManager.info(LOG_TAG, "apply activity failed --- " + errorCode);
                // The three codes adjust the local activity before the event: 2010002 sets the
                // joined count equal to the max count, 2010005 sets status 1 and 2010006 sets
                // status 3; other codes change nothing.
                if (errorCode == 2010002) {
                    publish.getActivityInfo().setJoinedCount(publish.getActivityInfo().getMaxCount());
                } else if (errorCode == 2010005) {
                    publish.getActivityInfo().setStatus(1);
                } else if (errorCode == 2010006) {
                    publish.getActivityInfo().setStatus(3);
                }

                Bundle data = new Bundle();
                data.putSerializable("publish", publish);
                data.putInt("publish_error", errorCode);
                notifyListeners(300015, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.applyActivity(context, publish, greet, enrollInfos, DeviceIdHelper.getDeviceId(context), callback);
        handler.post(task);
    }

    /**
     * Approves an apply alert by id; success fires an event with no payload from the handler, and
     * failure a bundle with only the code.
     */
    public void approveActivityAlert(final long alertId) {

        LogManager.info(LOG_TAG, "activity approve alertId : " + alertId);

        SuccessCallback callback = new SuccessCallback() {

            public void onSuccess() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyEmpty(300046);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                LogManager.info(LOG_TAG, "activity approve failed --- " + errorCode);

                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                notifyListeners(300047, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.approveActivity(context, alertId, callback);
        handler.post(task);
    }

    /**
     * Loads the comments attached to an apply remind; both the success and failure bundles carry
     * the remind so listeners can match the answer.
     */
    public void getApplyComments(final ActivityRemind remind) {

        LogManager.info(LOG_TAG, "Get activity apply comments alertId : " + remind.getId());

        ApplyCommentsCallback callback = new ApplyCommentsCallback() {

            @Override
            public void onApplyComments(ActivityApplyCommentResponse response) {

                final ActivityApplyCommentResponse result = response;
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        Bundle data = new Bundle();
                        // A null response still produces the success event, only without the
                        // comments entry in the bundle.
                        if (null != result) {
                            data.putSerializable("activity_apply_comments", result);
                        }
                        data.putSerializable("activity_apply_remind", remind);
                        notifyListeners(300049, data);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putSerializable("activity_apply_remind", remind);
                notifyListeners(300048, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.getApplyComments(context, remind.getId(), callback);
        handler.post(task);
    }

    /**
     * Posts a reply to an apply alert; success sends the alert id, while the failure bundle
     * carries only the code.
     */
    public void replyApplyAlert(final long alertId, String content) {

        LogManager.info(LOG_TAG, "Reply activity apply alertId : " + alertId);

        SuccessCallback callback = new SuccessCallback() {

            public void onSuccess() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyListeners(300050, Long.valueOf(alertId));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                notifyListeners(300051, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.replyApplyComment(context, alertId, content, callback);
        handler.post(task);
    }

    /**
     * Passes the raw apply-member response to listeners without caching it; an empty or null
     * cursor marks the reply as a refresh. cursor is read inside the callback, so it must stay
     * effectively final.
     */
    public void getApplyMembersPage(final PublishInfo publish, String cursor) {

        LogManager.info(LOG_TAG, "Get activity apply members ");

        ActivityRequest.RemindResponseCallback callback = new ActivityRequest.RemindResponseCallback() {

            @Override
            public void onRemind(ActivityRemindRespones respones) {
                Bundle data = new Bundle();
                data.putSerializable("publish", publish);
                data.putSerializable("activity_member_response", respones);
                data.putBoolean("activity_member_refresh", TextUtils.isEmpty(cursor));
                notifyListeners(300052, data);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putSerializable("publish", publish);
                data.putInt("publish_error", errorCode);
                notifyListeners(300053, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest task = ActivityRequest.getApplyMembers(context, publish.getId(), cursor, callback);
        handler.post(task);
    }

    public List<PublishInfo> getUserShowList(long userId, Long lastId, int count) {

        PublishListCache list = userActivityLists.get(userId);
        List<PublishInfo> result = null;

        if (list != null && list.publishList != null) {
            result = list.publishList.getPublishInfos(lastId, count);
        }
        return result;
    }

    /**
     * Returns false when the user has no cache; otherwise the same cached-entries-then-cursor rule
     * as hasMorePublish.
     */
    public boolean hasMoreUserShow(long userId, Long lastId) {

        boolean result = false;

        PublishListCache list = userActivityLists.get(userId);
        if (list != null) {
            if (lastId == null) {
                result = !list.publishList.isEmpty();
            } else {
                result = list.publishList.hasPublishAfter(lastId);
                if (!result) {
                    result = !TextUtils.isEmpty(list.publishList.getNextPage());
                }
            }
        }
        return result;
    }

    /**
     * A missing cache or a null lastUpdateTime counts as expired, otherwise the 15-minute rule
     * applies; applyActivity sets this time back to null after a successful join.
     */
    public boolean isUserShowExpired(long userId) {

        PublishListCache list = userActivityLists.get(userId);
        boolean result = true;

        if (list != null && list.lastUpdateTime != null) {
            result = (list.lastUpdateTime == null || (list.lastUpdateTime != null && ((new Date()).getTime() - list.lastUpdateTime.getTime()) > 900000L));
        }
        return result;
    }

    /**
     * Same loading rules as loadUserActivity, with its own cache map and fetch: create on first
     * use, return true while loading, and return false only when there is nothing more to fetch.
     */
    public boolean loadUserShowList(long userId, boolean refresh) {

        boolean isLoading = true;
        PublishListCache list = userActivityLists.get(userId);

        if (null == list) {
            list = createUserActivityCache(userId);
        } else if (list != null && list.loading) {
            return true;
        }

        LogManager.info(LOG_TAG, "list.isLoading: " + refresh);
        if (refresh || list.publishList.isEmpty()) {
            fetchUserActivities(list, null);
        } else if (!TextUtils.isEmpty(list.publishList.getNextPage())) {
            fetchUserActivities(list, list.publishList.getNextPage());
        } else {
            LogManager.verbose(LOG_TAG, "No more can load");
            isLoading = false;
        }

        return isLoading;
    }

    /**
     * Registers a new empty cache under the user id, replacing any existing entry;
     * addPublishToCache also creates one for the signed-in user when a type 4 publish is added.
     */
    private PublishListCache createUserActivityCache(long userId) {

        PublishListCache list = null;
        list = new PublishListCache(userId);
        userActivityLists.put(userId, list);
        return list;
    }

    /**
     * Returns null when the user has no vote-list cache; otherwise a page from PublishList.
     */
    public List<PublishInfo> getUserVoteList(long userId, Long lastId, int count) {

        PublishListCache list = userVoteLists.get(userId);
        List<PublishInfo> result = null;

        if (list != null && list.publishList != null) {
            result = list.publishList.getPublishInfos(lastId, count);
        }
        return result;
    }

    /**
     * Returns false with no cache; otherwise the same cached-entries-then-cursor rule as
     * hasMorePublish.
     */
    public boolean hasMoreUserVote(long userId, Long lastId) {

        boolean result = false;

        PublishListCache list = userVoteLists.get(userId);
        if (list != null) {
            if (lastId == null) {
                result = !list.publishList.isEmpty();
            } else {
                result = list.publishList.hasPublishAfter(lastId);
                if (!result) {
                    result = !TextUtils.isEmpty(list.publishList.getNextPage());
                }
            }
        }
        return result;
    }

    /**
     * Checks the vote-list cache of the user: missing cache or null time means expired, otherwise
     * the 15-minute rule; sendVote clears the signed-in user's time.
     */
    public boolean isUserActivityExpiredById(long userId) {

        PublishListCache list = userVoteLists.get(userId);
        boolean result = true;

        if (list != null && list.lastUpdateTime != null) {
            result = (list.lastUpdateTime == null || (list.lastUpdateTime != null && ((new Date()).getTime() - list.lastUpdateTime.getTime()) > 900000L));
        }
        return result;
    }

    /**
     * Same loading rules as the other per-user loaders, using the vote-list cache and
     * fetchUserVotes.
     */
    public boolean loadUserVoteList(long userId, boolean refresh) {

        boolean isLoading = true;
        PublishListCache list = userVoteLists.get(userId);

        if (null == list) {
            list = createUserVoteCache(userId);
        } else if (list != null && list.loading) {
            return true;
        }

        LogManager.info(LOG_TAG, "list.isLoading: " + refresh);
        if (refresh || list.publishList.isEmpty()) {
            fetchUserVotes(list, null);
        } else if (!TextUtils.isEmpty(list.publishList.getNextPage())) {
            fetchUserVotes(list, list.publishList.getNextPage());
        } else {
            LogManager.verbose(LOG_TAG, "No more can load");
            isLoading = false;
        }

        return isLoading;
    }

    /**
     * Registers a new empty vote-list cache under the user id, replacing any existing entry.
     */
    private PublishListCache createUserVoteCache(long userId) {

        PublishListCache list = null;
        list = new PublishListCache(userId);
        userVoteLists.put(userId, list);
        return list;
    }

    public List<PublishInfo> getDiscoverVoteList(Long lastId, int count) {
        return discoverVoteList.getPublishInfos(lastId, count);
    }

    /**
     * Same decision as hasMorePublish applied to discoverVoteList.
     */
    public boolean hasMoreDiscoverVote(Long lastId) {

        boolean result = false;

        if (lastId == null) {
            result = !discoverVoteList.isEmpty();
        } else {
            result = discoverVoteList.hasPublishAfter(lastId);
            if (!result) {
                result = !TextUtils.isEmpty(discoverVoteList.getNextPage());
            }
        }
        return result;
    }

    /**
     * Expired when discoverVoteLoadTime is null or older than 15 minutes; setVoteCount clears this
     * time when a positive count arrives.
     */
    public boolean isDiscoverVoteExpired() {
        return discoverVoteLoadTime == null
                || (discoverVoteLoadTime != null && ((new Date()).getTime() - discoverVoteLoadTime.getTime()) > 900000L);
    }

    /**
     * Same rules as loadPublishList with discoverVoteLoading as the guard; a refresh re-seeds
     * local vote publishes before the server page.
     */
    public boolean loadDiscoverVoteList(boolean refresh) {

        boolean isLoading = true;

        if (!discoverVoteLoading) {
            LogManager.info(LOG_TAG, "loadDiscoverVoteFromServer: " + refresh);
            if (refresh || discoverVoteList.isEmpty()) {
                fetchDiscoverVotes(null);
            } else if (!TextUtils.isEmpty(discoverVoteList.getNextPage())) {
                fetchDiscoverVotes(discoverVoteList.getNextPage());
            } else {
                LogManager.verbose(LOG_TAG, "No more can load");
                isLoading = false;
            }
        }
        return isLoading;
    }

    /**
     * Puts a new local publish at the front of every list that should show it and records it in
     * sendingPublishes; a uuid already present stops everything, so nothing is inserted twice.
     */
    private void addPublishToCache(PublishInfo publishInfo) {

        // a publish already being sent is not cached twice
        for (PublishInfo tmp : sendingPublishes) {
            if (tmp.getUuid().equals(publishInfo.getUuid())) {
                return;
            }
        }

        sendingPublishes.add(publishInfo);

        PublishList currentList = null;

        PublishListCache userCache = null;
        ActivityShowCache activityCache = null;

        // Types 4, 2 and 3 select the discover list and the signed-in user's cache of the matching
        // map, created if absent; any other type gets neither, though it still joins
        // sendingPublishes and, if it has one, its parent activity's list.
        switch (publishInfo.getType()) {
            case 4:
                currentList = discoverList;
                userCache = userActivityLists.get(userId);
                if (null == userCache) {
                    userCache = createUserActivityCache(userId);
                }
                break;
            case 2:
                currentList = discoverShowList;
                userCache = userShowLists.get(userId);
                if (null == userCache) {
                    userCache = createUserShowCache(userId);
                }
                break;
            case 3:
                currentList = discoverVoteList;
                userCache = userVoteLists.get(userId);
                if (null == userCache) {
                    userCache = createUserVoteCache(userId);
                }
                break;
        }

        if (currentList != null) {
            currentList.addFront(publishInfo);
        }

        if (userCache != null) {
            userCache.publishList.addFront(publishInfo);
            // Clearing the time marks the user's list as expired, so the next check triggers a
            // server reload that re-seeds the local item ahead of server data.
            userCache.lastUpdateTime = null;
        }

        // A publish with a parent activity is also put first in that activity's show list,
        // creating the cache when none exists; for a type 2 publish under activity 77 it lands in
        // discoverShowList, the user's show list and activity 77's list.
        if (publishInfo.getParentActivity() != null) {
            activityCache = activityShowLists.get(publishInfo.getParentActivity().getId());
            if (null == activityCache) {
                activityCache = createActivityShowCache(publishInfo.getParentActivity().getId());
            }

            ((ActivityShowCache) activityCache).publishList.addFront(publishInfo);
        }
    }

    /**
     * Uses the same type routing as addPublishToCache but creates nothing; only lists that already
     * exist lose the entry, and PublishList decides how the entry is matched.
     */
    private void removePublishFromCache(PublishInfo publishInfo) {

        PublishList currentList = null;
        PublishListCache userCache = null;

        switch (publishInfo.getType()) {
            case 4:
                currentList = discoverList;
                userCache = userActivityLists.get(userId);
                break;
            case 2:
                currentList = discoverShowList;
                userCache = userShowLists.get(userId);
                break;
            case 3:
                currentList = discoverVoteList;
                userCache = userVoteLists.get(userId);
                break;
        }

        if (currentList != null) {
            currentList.removePublish(publishInfo);
        }

        if (userCache != null) {
            userCache.publishList.removePublish(publishInfo);
        }
    }

    /**
     * Same type routing as addPublishToCache; user caches are not created here, while a missing
     * parent activity cache is created before the publish is replaced in it.
     */
    private void replacePublishInCache(PublishInfo publishInfo) {

        PublishList currentList = null;
        PublishListCache userCache = null;
        ActivityShowCache activityCache = null;

        switch (publishInfo.getType()) {
            case 4:
                currentList = discoverList;
                userCache = userActivityLists.get(userId);
                break;
            case 2:
                currentList = discoverShowList;
                userCache = userShowLists.get(userId);
                break;
            case 3:
                currentList = discoverVoteList;
                userCache = userVoteLists.get(userId);
                break;
        }

        if (currentList != null) {
            currentList.replacePublish(publishInfo);
        }

        if (userCache != null) {
            userCache.publishList.replacePublish(publishInfo);
        }

        if (publishInfo.getParentActivity() != null) {
            activityCache = activityShowLists.get(publishInfo.getParentActivity().getId());
            if (null == activityCache) {
                activityCache = createActivityShowCache(publishInfo.getParentActivity().getId());
            }

            ((ActivityShowCache) activityCache).publishList.replacePublish(publishInfo);
        }
    }

    /**
     * Runs once from start on the handler. Closed publishes are added first, then pending ones,
     * and the three discover lists are seeded by type so local items appear before any server
     * load.
     */
    private void loadLocalPublishes() {

        List<PublishInfo> pendingPublishes = PublishDao.getPendingPublishes(userId);
        List<PublishInfo> sentPublishes = PublishDao.getClosedPublishes(userId);

        if (sentPublishes != null && !sentPublishes.isEmpty()) {
            sendingPublishes.addAll(sentPublishes);
        }

        if (pendingPublishes != null && !pendingPublishes.isEmpty()) {
            sendingPublishes.addAll(pendingPublishes);
        }

        if (!sendingPublishes.isEmpty()) {
            // Seeding happens only when something local exists; each filter scans sendingPublishes
            // again, keeping its order.
            discoverList.appendPublishs(filterActivityPublishes());
            discoverVoteList.appendPublishs(filterVotePublishes());
            discoverShowList.appendPublishs(filterShowPublishes());
        }
    }

    /**
     * Collects the local publishes of type 4 in sendingPublishes order; used for seeding
     * discoverList and the signed-in user's activity list on refresh.
     */
    private List<PublishInfo> filterActivityPublishes() {

        List<PublishInfo> activityPublishes = new ArrayList<PublishInfo>();
        for (PublishInfo publish : sendingPublishes) {
            if (publish.getType() == 4) {
                activityPublishes.add(publish);
            }
        }
        return activityPublishes;
    }

    /**
     * Collects the local publishes of type 3 in sendingPublishes order; used for seeding
     * discoverVoteList and the signed-in user's vote list on refresh.
     */
    private List<PublishInfo> filterVotePublishes() {

        List<PublishInfo> votePublishes = new ArrayList<PublishInfo>();
        for (PublishInfo publish : sendingPublishes) {
            if (publish.getType() == 3) {
                votePublishes.add(publish);
            }
        }
        return votePublishes;
    }

    /**
     * Collects the local publishes of type 2 in sendingPublishes order; used for seeding
     * discoverShowList and the signed-in user's show list on refresh.
     */
    private List<PublishInfo> filterShowPublishes() {

        List<PublishInfo> showPublishes = new ArrayList<PublishInfo>();
        for (PublishInfo publish : sendingPublishes) {
            if (publish.getType() == 2) {
                showPublishes.add(publish);
            }
        }
        return showPublishes;
    }

    /**
     * Collects local publishes whose parent activity has the given id; a publish without a parent
     * never matches.
     */
    private List<PublishInfo> filterPublishesByActivity(long activityId) {

        List<PublishInfo> activityPublishes = new ArrayList<PublishInfo>();
        for (PublishInfo publish : sendingPublishes) {
            if (publish.getParentActivity() != null && publish.getParentActivity().getId() == activityId) {
                activityPublishes.add(publish);
            }
        }
        return activityPublishes;
    }

    /**
     * type is a bit mask: 1 ads, 2 started activities, 4 shows, 8 friend activities and 0x10 the
     * like section. Only sections whose bit is set are cleared and rebuilt, so a reply for type 2
     * leaves the other sections untouched.
     */
    private void loadHomePageContent(final int type) {

        MainPageCallback callback = new MainPageCallback() {

            @Override
            public void onMainPageData(final MainPageContentResponse.MainPageData data) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A null payload changes nothing but still fires the same event as a
                        // successful load, so listeners redraw from the existing data.
                        if (data == null) {
                            notifyEmpty(300054);
                        } else {
                            // Each ad's activity is forced to type 4 and status 2; an ad without
                            // an activity is still added to adActivities but is neither saved nor
                            // recorded by id, so restoreHomePage cannot bring it back.
                            if ((type & 1) != 0) {
                                homePage.adActivities.clear();
                                homePageCache.clearAdIds();

                                if (data.advertise_activity != null && !data.advertise_activity.isEmpty()) {
                                    List<PublishInfo> activities = new ArrayList<PublishInfo>();
                                    for (AdActivity adActivity : data.advertise_activity) {
                                        if (adActivity.activity != null) {
                                            adActivity.activity.setType(4);
                                        }
                                        AdActivityInfo adActivityInfo = new AdActivityInfo(adActivity);
                                        if (adActivityInfo.getActivity() != null) {
                                            adActivityInfo.getActivity().setStatus(2);
                                            activities.add(adActivityInfo.getActivity());
                                            homePageCache.addAdId(adActivityInfo.getActivity().getId());
                                        }
                                        homePage.adActivities.add(adActivityInfo);
                                    }

                                    // Saving the activities lets restoreHomePage rebuild this
                                    // section from the database by the ids recorded in
                                    // homePageCache.
                                    PublishDao.savePublishes(activities, userId);
                                }
                            }

                            // Started activities are forced to type 4 and status 2, recorded by id
                            // for restore, and saved in one batch.
                            if ((type & 2) != 0) {
                                homePage.startActivities.clear();
                                homePageCache.clearStartIds();

                                if (data.start_activity != null && !data.start_activity.isEmpty()) {
                                    List<PublishInfo> activities = new ArrayList<PublishInfo>();
                                    for (Publish activity : data.start_activity) {
                                        activity.setType(4);
                                        PublishInfo publishInfo = new PublishInfo(activity);
                                        publishInfo.setStatus(2);
                                        activities.add(publishInfo);
                                        homePageCache.addStartId(publishInfo.getId());
                                        homePage.startActivities.add(publishInfo);
                                    }

                                    PublishDao.savePublishes(activities, userId);
                                }
                            }

                            // Shows keep the type the server sent, while the other sections force
                            // type 4; they are still recorded by id and saved for restore.
                            if ((type & 4) != 0) {
                                homePage.showActivities.clear();
                                homePageCache.clearShowIds();

                                if (data.activity_show != null && !data.activity_show.isEmpty()) {
                                    List<PublishInfo> activities = new ArrayList<PublishInfo>();
                                    for (Publish show : data.activity_show) {
                                        PublishInfo publishInfo = new PublishInfo(show);
                                        publishInfo.setStatus(2);
                                        activities.add(publishInfo);
                                        homePageCache.addShowId(publishInfo.getId());
                                        homePage.showActivities.add(publishInfo);
                                    }

                                    PublishDao.savePublishes(activities, userId);
                                }
                            }

                            // Friend activities follow the same pattern as started activities:
                            // type 4, status 2, ids recorded and saved.
                            if ((type & 8) != 0) {
                                homePage.friendActivities.clear();
                                homePageCache.clearFriendIds();

                                if (data.friend_joined_activity != null && !data.friend_joined_activity.isEmpty()) {
                                    List<PublishInfo> activities = new ArrayList<PublishInfo>();
                                    for (Publish activity : data.friend_joined_activity) {
                                        activity.setType(4);
                                        PublishInfo publishInfo = new PublishInfo(activity);
                                        publishInfo.setStatus(2);
                                        activities.add(publishInfo);
                                        homePageCache.addFriendId(publishInfo.getId());
                                        homePage.friendActivities.add(publishInfo);
                                    }

                                    PublishDao.savePublishes(activities, userId);
                                }
                            }

                            // The like section is rebuilt from the reply only, with no id
                            // recording and no database save.
                            if ((type & 0x10) != 0) {
                                homePage.likeActivities.clear();

                                if (data.activity_you_like != null && !data.activity_you_like.isEmpty()) {
                                    for (Publish activity : data.activity_you_like) {
                                        activity.setType(4);
                                        PublishInfo publishInfo = new PublishInfo(activity);
                                        publishInfo.setStatus(2);
                                        homePage.likeActivities.add(publishInfo);
                                    }
                                }
                            }

                            // The id lists are persisted once after all selected sections are
                            // rebuilt, then the event fires with no payload.
                            cacheHomePage();
                            notifyEmpty(300054);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                // Only a full load of type 15 reports an error; partial loads fail without an
                // event.
                if (type == 15) {
                    notifyListeners(300055, Integer.valueOf(errorCode));
                }
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.refreshMainPage(context, type, callback);
        handler.post(task);
    }

    /**
     * Fetches one page of started activities; a null cursor is a refresh, which resets publishList
     * and stamps publishListLoadTime when the reply arrives.
     */
    private void fetchStartActivities(final String cursor) {
        publishListLoading = true;

        PublishListCallback callback = new PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> publishes, final String nextPage) {
                // The flag is cleared inside the callback before the list update is posted, so
                // loadPublishList can accept a new request before this update runs.
                publishListLoading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Only a first-page reply resets the list and stamps the time, so paging
                        // never clears already loaded entries.
                        if (null == cursor) {
                            publishList.reset();
                            publishListLoadTime = new Date();
                        }

                        List<PublishInfo> activities = new ArrayList<PublishInfo>();
                        if (null != publishes) {
                            for (Publish activity : publishes) {
                                // Each item is forced to type 4 before wrapping; these items are
                                // not saved to the database.
                                activity.setType(4);
                                activities.add(new PublishInfo(activity));
                            }

                            publishList.appendPublishs(activities);
                        }

                        publishList.setNextPage(nextPage);
                        // The payload is true for a refresh and false for a later page, so
                        // listeners know whether to rebuild or append.
                        notifyListeners(300056, Boolean.valueOf(null == cursor));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                publishListLoading = false;
                notifyListeners(300057, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.getStartActivities(context, cursor, callback);
        handler.post(task);
    }

    /**
     * Fetches a page of activities joined by friends; same refresh rules as fetchStartActivities,
     * with every item set to type 4 and status 2.
     */
    private void fetchFriendJoined(final String cursor) {
        friendJoinedLoading = true;

        PublishTask2.PublishListCallback callback = new PublishTask2.PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> publishes, final String nextPage) {
                friendJoinedLoading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == cursor) {
                            friendJoinedList.reset();
                            friendJoinedLoadTime = new Date();
                        }

                        List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
                        if (null != publishes) {
                            for (Publish public2 : publishes) {
                                public2.setType(4);
                                PublishInfo publishInfo = new PublishInfo(public2);
                                publishInfo.setStatus(2);
                                publishInfos.add(publishInfo);
                            }

                            friendJoinedList.appendPublishs(publishInfos);
                        }

                        friendJoinedList.setNextPage(nextPage);
                        notifyListeners(300058, Boolean.valueOf(null == cursor));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                friendJoinedLoading = false;
                notifyListeners(300059, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.getFriendJoinedActivities(context, cursor, callback);
        handler.post(task);
    }

    /**
     * Fetches a page of recommendations and mirrors their ids and cursor into homePageCache, which
     * is persisted so restoreHomePage can refill recommendList after a restart.
     */
    private void fetchRecommend(final String cursor) {
        recommendLoading = true;

        PublishTask2.PublishListCallback callback = new PublishTask2.PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> publishes, final String nextPage) {
                recommendLoading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // A refresh also clears the recorded recommend ids, so the persisted list
                        // tracks what the list now holds.
                        if (null == cursor) {
                            recommendList.reset();
                            recommendLoadTime = new Date();
                            homePageCache.clearRecommendIds();
                        }

                        if (null != publishes && !publishes.isEmpty()) {
                            List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
                            for (Publish public2 : publishes) {
                                public2.setType(4);
                                PublishInfo publishInfo = new PublishInfo(public2);
                                publishInfo.setStatus(2);
                                publishInfos.add(publishInfo);
                                // Ids are recorded through addRecommendId, which fills
                                // likeActivityIds; restoreHomePage reads that list back into
                                // recommendList.
                                homePageCache.addRecommendId(publishInfo.getId());
                            }

                            // The items are saved so the ids recorded above can be turned back
                            // into publishes by restoreHomePage.
                            PublishDao.savePublishes(publishInfos, userId);
                            recommendList.appendPublishs(publishInfos);
                        }

                        // The cursor is persisted with the ids, so a restored list continues
                        // paging where it left off.
                        homePageCache.nextPage = nextPage;
                        cacheHomePage();
                        recommendList.setNextPage(nextPage);
                        notifyListeners(300060, Boolean.valueOf(cursor == null));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                recommendLoading = false;
                notifyListeners(300061, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.getRecommendActivities(context, cursor, callback);
        handler.post(task);
    }

    /**
     * Fetches a page of type 4 publishes for discoverList. On a refresh reply the list is reset,
     * re-seeded with local activity publishes and stamped, so unsent local items stay above the
     * server page.
     */
    private void fetchDiscover(final String cursor) {
        discoverLoading = true;

        PublishTask2.PublishListCallback callback = new PublishTask2.PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> publishes, final String nextPage) {
                discoverLoading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == cursor) {
                            discoverList.reset();
                            discoverList.appendPublishs(filterActivityPublishes());
                            discoverLoadTime = new Date();
                        }

                        List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
                        if (null != publishes) {
                            for (Publish public2 : publishes) {
                                PublishInfo publishInfo = new PublishInfo(public2);
                                publishInfo.setStatus(2);
                                publishInfos.add(publishInfo);
                            }

                            // Server items get status 2 and keep the type they came with; they are
                            // appended after any local items and are not saved.
                            discoverList.appendPublishs(publishInfos);
                        }

                        discoverList.setNextPage(nextPage);
                        notifyListeners(300062, Boolean.valueOf(null == cursor));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                discoverLoading = false;
                notifyListeners(300063, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.getPublishList(context, 4, cursor, callback);
        handler.post(task);
    }

    /**
     * Fetches a page of type 2 publishes for discoverShowList; a refresh reply resets the list,
     * re-seeds local shows first and stamps discoverShowLoadTime.
     */
    private void fetchDiscoverShows(final String cursor) {
        discoverShowLoading = true;

        PublishTask2.PublishListCallback callback = new PublishTask2.PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> publishes, final String nextPage) {
                discoverShowLoading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == cursor) {
                            discoverShowList.reset();
                            discoverShowList.appendPublishs(filterShowPublishes());
                            discoverShowLoadTime = new Date();
                        }

                        List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
                        if (null != publishes) {
                            for (Publish public2 : publishes) {
                                PublishInfo publishInfo = new PublishInfo(public2);
                                publishInfo.setStatus(2);
                                publishInfos.add(publishInfo);
                            }

                            discoverShowList.appendPublishs(publishInfos);
                        }

                        discoverShowList.setNextPage(nextPage);
                        notifyListeners(300070, Boolean.valueOf(null == cursor));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                discoverShowLoading = false;
                notifyListeners(300071, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.getPublishList(context, 2, cursor, callback);
        handler.post(task);
    }

    /**
     * Here the parameter nextPage is the cursor sent with the request, and the callback's cursor
     * argument is the next page returned by the server; a null nextPage marks a refresh.
     */
    private void fetchDiscoverVotes(final String nextPage) {
        discoverVoteLoading = true;

        PublishTask2.PublishListCallback callback = new PublishTask2.PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> list, final String cursor) {
                discoverVoteLoading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // A refresh reply resets the list, re-seeds local vote publishes first and
                        // stamps discoverVoteLoadTime before appending server items.
                        if (null == nextPage) {
                            discoverVoteList.reset();
                            discoverVoteList.appendPublishs(filterVotePublishes());
                            discoverVoteLoadTime = new Date();
                        }

                        List<PublishInfo> publishes = new ArrayList<PublishInfo>();
                        if (null != list) {
                            for (Publish public2 : list) {
                                PublishInfo publishInfo = new PublishInfo(public2);
                                publishInfo.setStatus(2);
                                publishes.add(publishInfo);
                            }

                            discoverVoteList.appendPublishs(publishes);
                        }

                        discoverVoteList.setNextPage(cursor);
                        notifyListeners(300068, Boolean.valueOf(null == nextPage));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                discoverVoteLoading = false;
                notifyListeners(300069, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.getPublishList(context, 3, nextPage, callback);
        handler.post(task);
    }

    /**
     * Fetches a page of activities for the user whose id is stored in the cache's activityId
     * field; the signed-in user's own list uses the activity history request and is seeded with
     * local activities on refresh.
     */
    private void fetchUserActivities(final PublishListCache list, final String nextPage) {

        LogManager.info(LOG_TAG, "Get user activity list");

        list.loading = true;
        PublishListCallback callback = new PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> publishes, final String cursor) {
                list.loading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == nextPage) {
                            list.publishList.reset();
                            // Only the signed-in user's list gets the local activity publishes on
                            // refresh; other users' lists contain server items only.
                            if (list.activityId == userId) {
                                list.publishList.appendPublishs(filterActivityPublishes());
                            }
                            list.lastUpdateTime = new Date();
                        }

                        List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
                        if (null != publishes) {
                            for (Publish public2 : publishes) {
                                PublishInfo publishInfo = new PublishInfo(public2);
                                publishInfo.setStatus(2);
                                publishInfos.add(publishInfo);
                            }

                            list.publishList.appendPublishs(publishInfos);
                        }

                        list.publishList.setNextPage(cursor);
                        notifyListeners(300064, Boolean.valueOf(null == nextPage));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                list.loading = false;
                notifyListeners(300065, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        // The signed-in user is served by PublishTask2.getActivityHistory, other users by
        // getPublishListForUser with type 4.
        PublishTask2 task;
        if (list.activityId == userId) {
            task = PublishTask2.getActivityHistory(context, nextPage, callback);
        } else {
            task = PublishTask2.getPublishListForUser(context, list.activityId, 4, nextPage, callback);
        }
        handler.post(task);
    }

    /**
     * Fetches a page of type 2 publishes for the user in the cache; the signed-in user's list is
     * seeded with local shows on refresh, and both cases use getPublishListForUser.
     */
    private void fetchUserShows(final PublishListCache list, final String nextPage) {

        LogManager.info(LOG_TAG, "Get user show list");

        list.loading = true;
        PublishListCallback callback = new PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> publishes, final String cursor) {
                list.loading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == nextPage) {
                            list.publishList.reset();
                            if (list.activityId == userId) {
                                list.publishList.appendPublishs(filterShowPublishes());
                            }
                            list.lastUpdateTime = new Date();
                        }

                        List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
                        if (null != publishes) {
                            for (Publish public2 : publishes) {
                                PublishInfo publishInfo = new PublishInfo(public2);
                                publishInfo.setStatus(2);
                                publishInfos.add(publishInfo);
                            }

                            list.publishList.appendPublishs(publishInfos);
                        }

                        list.publishList.setNextPage(cursor);
                        notifyListeners(300072, Boolean.valueOf(null == nextPage));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                list.loading = false;
                notifyListeners(300073, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.getPublishListForUser(context, list.activityId, 2, nextPage, callback);
        handler.post(task);
    }

    /**
     * Fetches a page of votes for the user in the cache; the signed-in user uses getVoteHistory
     * and gets local votes seeded on refresh, others use getPublishListForUser with type 3.
     */
    private void fetchUserVotes(final PublishListCache list, final String nextPage) {

        LogManager.info(LOG_TAG, "Get user vote list");

        list.loading = true;
        PublishListCallback callback = new PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> publishes, final String cursor) {
                list.loading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == nextPage) {
                            list.publishList.reset();
                            if (list.activityId == userId) {
                                list.publishList.appendPublishs(filterVotePublishes());
                            }
                            list.lastUpdateTime = new Date();
                        }

                        List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
                        if (null != publishes) {
                            for (Publish public2 : publishes) {
                                PublishInfo publishInfo = new PublishInfo(public2);
                                publishInfo.setStatus(2);
                                publishInfos.add(publishInfo);
                            }

                            list.publishList.appendPublishs(publishInfos);
                        }

                        list.publishList.setNextPage(cursor);
                        notifyListeners(300066, Boolean.valueOf(null == nextPage));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                list.loading = false;
                notifyListeners(300067, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task;
        if (list.activityId == userId) {
            task = PublishTask2.getVoteHistory(context, nextPage, callback);
        } else {
            task = PublishTask2.getPublishListForUser(context, list.activityId, 3, nextPage, callback);
        }
        handler.post(task);
    }

    /**
     * Fetches a page of shows under one activity; a refresh reply seeds local publishes whose
     * parent is that activity, and both events carry the activity id in a bundle.
     */
    private void fetchActivityShows(final ActivityShowCache list, final String nextPage) {

        LogManager.info(LOG_TAG, "Get activity show list");

        list.loading = true;
        PublishListCallback callback = new PublishListCallback() {

            @Override
            public void onPublishList(final List<Publish> publishes, final String cursor) {
                list.loading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == nextPage) {
                            list.publishList.reset();
                            list.publishList.appendPublishs(filterPublishesByActivity(list.activityId));
                            list.lastUpdateTime = new Date();
                        }

                        List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
                        if (null != publishes) {
                            for (Publish public2 : publishes) {
                                PublishInfo publishInfo = new PublishInfo(public2);
                                publishInfo.setStatus(2);
                                publishInfos.add(publishInfo);
                            }
                            list.publishList.appendPublishs(publishInfos);
                        }

                        list.publishList.setNextPage(cursor);

                        Bundle data = new Bundle();
                        data.putLong("publish_id", list.activityId);
                        data.putBoolean("activity_show_list_refresh", null == nextPage);
                        notifyListeners(300036, data);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                list.loading = false;

                Bundle data = new Bundle();
                data.putLong("publish_id", list.activityId);
                data.putInt("publish_error", errorCode);
                notifyListeners(300037, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        PublishTask2 task = PublishTask2.getActivityShowList(context, list.activityId, nextPage, callback);
        handler.post(task);
    }

    /**
     * Fetches a page of reminds; a null nextPage is a refresh that resets the list. nextPage is
     * read inside the callback, so it must stay effectively final.
     */
    private void fetchReminds(String nextPage) {

        LogManager.info(LOG_TAG, "Get activity reminds");

        remindLoading = true;
        RemindCallback callback = new RemindCallback() {

            @Override
            public void onRemindInfos(final ArrayList<ActivityRemindInfo> reminds, final String cursor) {
                remindLoading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == nextPage) {
                            remindList.reset();
                        }

                        // This local list shadows the remindList field, which is why the field is
                        // reached through PublishManager.this below.
                        ArrayList<ActivityRemind> remindList = new ArrayList<ActivityRemind>();
                        if (null != reminds) {
                            for (ActivityRemindInfo public2 : reminds) {
                                remindList.add(new ActivityRemind(public2));
                            }

                            PublishManager.this.remindList.appendReminds(remindList);
                        }

                        PublishManager.this.remindList.setNextPage(cursor);
                        notifyListeners(300024, Boolean.valueOf(null == nextPage));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                remindLoading = false;
                notifyListeners(300025, Integer.valueOf(errorCode));
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest request = ActivityRequest.getActivityRemind(context, nextPage, callback);
        handler.post(request);
    }

    /**
     * Fetches a page of check-ins for an activity; the cache's loading flag is cleared in the
     * callback before the list update is posted.
     */
    private void fetchCheckIns(final CheckInCache cache, final String nextPage) {
        cache.loading = true;

        CheckInListCallback callback = new CheckInListCallback() {

            @Override
            public void onCheckInsLoaded(final List<ActivityCheckIn> checkIns, final String cursor) {
                cache.loading = false;
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == nextPage) {
                            cache.checkInList.reset();
                        }

                        List<WZActivityCheckIn> checks = new ArrayList<WZActivityCheckIn>();
                        if (null != checkIns) {
                            for (ActivityCheckIn check : checkIns) {
                                // The activity id is written into each raw check-in before
                                // wrapping, so every cached entry knows its activity;
                                // cancelCheckIn later relies on it to find the right cache.
                                check.activity_id = cache.activityId;
                                checks.add(new WZActivityCheckIn(check));
                            }

                            cache.checkInList.appendCheckIns(checks);
                        }

                        cache.checkInList.setNextPage(cursor);

                        Bundle data = new Bundle();
                        data.putBoolean("activity_check_in_list_refresh", null == nextPage);
                        data.putLong("publish_id", cache.activityId);
                        notifyListeners(300079, data);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                cache.loading = false;

                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putLong("publish_id", cache.activityId);
                notifyListeners(300080, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest request = ActivityRequest.getCheckInList(context, cache.activityId, nextPage, callback);
        handler.post(request);
    }

    /**
     * Single-page signup fetch; the reply fires the page event instead of continuing to later
     * pages.
     */
    private void fetchSignupUsers(final SignupCache cache, final String nextPage) {
        fetchSignupUsersPage(cache, nextPage, false);
    }

    /**
     * Fetches signup records for a check-in. With fetchAll the reply keeps requesting the next
     * cursor until none is left and then fires the done event; otherwise each page fires the page
     * event.
     */
    private void fetchSignupUsersPage(final SignupCache cache, final String nextPage, final boolean fetchAll) {
        cache.loading = true;

        SignUpUserListCallback callback = new SignUpUserListCallback() {

            @Override
            public void onSignUpUsers(final List<SignUpUser> signupUsers, final String cursor, final int count) {
                cache.loading = false;
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // A null nextPage is the first page, so the list is reset and the total
                        // taken from this reply; later pages only append.
                        if (null == nextPage) {
                            cache.signupUserList.reset();
                            cache.signupUserList.setTotal(count);
                        }

                        List<WZSignupUser> users = new ArrayList<WZSignupUser>();
                        if (null != signupUsers) {
                            for (SignUpUser user : signupUsers) {
                                users.add(new WZSignupUser(user));
                            }

                            cache.signupUserList.appendUsers(users);
                        }

                        cache.signupUserList.setNextPage(cursor);

                        // With fetchAll an empty cursor ends the chain with the done event, and
                        // any other cursor requests the next page; without fetchAll the page event
                        // fires with a refresh flag.
                        if (fetchAll && TextUtils.isEmpty(cursor)) {
                            notifyListeners(300095, Long.valueOf(cache.activityId));
                        } else if (fetchAll) {
                            fetchSignupUsersPage(cache, cursor, fetchAll);
                        } else {

                            Bundle data = new Bundle();
                            data.putBoolean("activity_sign_up_list_refresh", null == nextPage);
                            data.putLong("activity_check_id", cache.activityId);
                            notifyListeners(300083, data);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                cache.loading = false;

                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putLong("activity_check_id", cache.activityId);
                // The error code differs by mode, so a failed full load and a failed page load
                // reach different listeners.
                notifyListeners((fetchAll ? 300096 : 300084), data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest request = ActivityRequest.getCheckInRecord(context, cache.activityId, nextPage, callback);
        handler.post(request);
    }

    /**
     * Looks up one ticket by activity and ticket id; success sends the detail object itself, and
     * failure a bundle whose ticket-code key holds the ticket id.
     */
    public void getTicketDetailByCode(final long publishId, final long ticketId) {

        TicketDetailCallback callback = new TicketDetailCallback() {

            @Override
            public void onTicketDetail(ActivityTicketDeatilInfo info) {
                notifyListeners(300097, info);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putLong("activity_ticket_code", ticketId);
                notifyListeners(300098, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest request = ActivityRequest.getTicketDetail(context, publishId, ticketId, callback);
        handler.post(request);
    }

    /**
     * Looks up a ticket by uuid; it shares the success and failure events with
     * getTicketDetailByCode, the failure bundle carrying the uuid instead.
     */
    public void getTicketDetailByUuid(final String uuid) {

        TicketDetailCallback callback = new TicketDetailCallback() {

            @Override
            public void onTicketDetail(ActivityTicketDeatilInfo info) {
                notifyListeners(300097, info);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putString("activity_ticket_uuid", uuid);
                notifyListeners(300098, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest request = ActivityRequest.getTicketDetailByUuid(context, uuid, callback);
        handler.post(request);
    }

    /**
     * Confirms a ticket by uuid; success sends the uuid, and failures use the same error event as
     * the ticket lookups with the uuid in the bundle.
     */
    public void verifyTicket(final String ticketUuid) {

        SuccessCallback callback = new SuccessCallback() {

            @Override
            public void onSuccess() {
                notifyListeners(300099, ticketUuid);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putString("activity_ticket_uuid", ticketUuid);
                notifyListeners(300098, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest request = ActivityRequest.confirmTicket(context, ticketUuid, callback);
        handler.post(request);
    }

    /**
     * Fetches a page of tickets; the reply carries totals, tickets and a page object, and a null
     * nextPage marks a refresh.
     */
    private void fetchTickets(final TicketCache ticketCache, final String nextPage) {
        ticketCache.loading = true;

        TicketListCallback callback = new TicketListCallback() {

            @Override
            public void onTicketList(final ActivityTicketListResponse ticketListResponse) {
                ticketCache.loading = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (null == nextPage) {
                            ticketCache.ticketList.reset();
                            // Missing counts are stored as 0, so getTicketTotal and
                            // getTicketUsedCount return 0 rather than failing on a null.
                            ticketCache.ticketList.setTotal(ticketListResponse.count == null ? 0 : ticketListResponse.count);
                            ticketCache.ticketList.setUsedCount(ticketListResponse.usedCount == null ? 0 : ticketListResponse.usedCount);
                        }

                        List<ActivityTicketInfo> users = new ArrayList<ActivityTicketInfo>();
                        if (null != ticketListResponse.activityTickets) {
                            for (ActivityTicket ticket : ticketListResponse.activityTickets) {
                                users.add(new ActivityTicketInfo(ticket));
                            }

                            ticketCache.ticketList.appendTicket(users);
                        }

                        // The cursor is updated only when the reply includes a page object;
                        // otherwise setNextPage is not called.
                        if (null != ticketListResponse.page) {
                            ticketCache.ticketList.setNextPage(ticketListResponse.page.getNext());
                        }

                        Bundle data = new Bundle();
                        data.putBoolean("list_refresh", null == nextPage);
                        data.putLong("publish_id", ticketCache.activityId);
                        notifyListeners(300101, data);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                ticketCache.loading = false;

                Bundle data = new Bundle();
                data.putInt("publish_error", errorCode);
                data.putLong("publish_id", ticketCache.activityId);
                notifyListeners(300102, data);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }
        };

        ActivityRequest request = ActivityRequest.getTicketList(context, ticketCache.activityId, nextPage, callback);
        handler.post(request);
    }

    /**
     * Adapts a publish to the MediaFileSource that MediaDownloader accepts, and lets the download
     * callbacks recover which publish finished.
     */
    private class MediaDownloadTask implements MediaFileSource {

        private PublishInfo publishInfo;

        public MediaDownloadTask(PublishInfo publish) {
            publishInfo = publish;
        }

        /**
         * Offers only the publish's audio file, with its local target set to the application's
         * audio path before it is returned.
         */
        @Override
        public ArrayList<WZMediaFile> getMediaFiles() {
            ArrayList<WZMediaFile> files = new ArrayList<WZMediaFile>();

            WZMediaFile audio = publishInfo.getAudio();
            audio.setLocalUrl(WooApplication.getInstance().getAudioPath());

            files.add(audio);
            return files;
        }
    }

    private Map<Long, PublishListCache> userActivityLists;
    private Map<Long, PublishListCache> userVoteLists;
    private Map<Long, PublishListCache> userShowLists;

    private Map<Long, ActivityShowCache> activityShowLists;

    /**
     * Check-in caches are keyed by activity id, while signup caches are keyed by check-in id.
     */
    private Map<Long, CheckInCache> checkInLists;
    private Map<Long, SignupCache> signupLists;
    /**
     * Member stores keyed by publish id, filled by onMembersFetched and trimmed by approveMembers.
     */
    private Map<Long, ActivityMemberStore> applyMemberLists;

    private Map<Long, VoteCache> voteLists;
    private Map<Long, TicketCache> ticketLists;

    /**
     * The signed-in user the manager was built for; it keys every PublishDao call and the home
     * page cache key, and tells the signed-in user's own lists apart from other users'.
     */
    private long userId;

    private List<PublishInfo> sendingPublishes;

    /**
     * Manager-wide lists; each has a loading flag and, for most, a load time below that drive the
     * load and expiry methods.
     */
    private PublishList publishList;
    private ActivityRemindList remindList;

    private PublishList friendJoinedList;
    private PublishList recommendList;
    private PublishList discoverList;
    private PublishList discoverShowList;
    private PublishList discoverVoteList;

    /**
     * Set when a request is sent and cleared in the callback, on success or error; while set, the
     * matching load method returns true without a new request.
     */
    private boolean remindLoading;
    private boolean publishListLoading;
    private boolean friendJoinedLoading;
    private boolean recommendLoading;
    private boolean discoverLoading;
    private boolean discoverShowLoading;
    private boolean discoverVoteLoading;

    /**
     * Stamped only by refresh replies; null means never loaded or invalidated by a count setter,
     * which the expiry checks treat as expired.
     */
    private Date publishListLoadTime;
    private Date friendJoinedLoadTime;
    private Date recommendLoadTime;
    private Date discoverLoadTime;
    private Date discoverShowLoadTime;
    private Date discoverVoteLoadTime;

    private HomePageCache homePageCache;
    /**
     * Counters raised by the EventBus handlers; each setter fires an event with no payload.
     */
    private int remindCount;
    private int friendJoinedCount;
    private int recommendCount;
    private int voteCount;

    private HomePageData homePage;

    /**
     * Cache for one user's list; despite the field name, activityId holds the user id, which the
     * fetch methods compare with the signed-in user id.
     */
    private class PublishListCache {

        private long activityId;
        private PublishList publishList;
        private Date lastUpdateTime;
        /**
         * Set while a request for this list is in flight; the load methods return true without
         * sending another request while it is set.
         */
        private boolean loading;

        public PublishListCache(long activityId) {
            this.activityId = activityId;
            this.publishList = new PublishList();
            loading = false;
        }
    }

    /**
     * Cache for the shows under one parent activity; lastUpdateTime is stamped on refresh replies,
     * and loading blocks duplicate requests.
     */
    private class ActivityShowCache {
        private long activityId;
        private PublishList publishList;
        private Date lastUpdateTime;
        private boolean loading;

        public ActivityShowCache(long activityId) {
            this.activityId = activityId;
            this.publishList = new PublishList();
            loading = false;
        }
    }

    /**
     * Cache for the check-ins of one activity; loading blocks duplicate requests in
     * loadCheckInList.
     */
    private class CheckInCache {

        private long activityId;
        private ActivityCheckInList checkInList;
        private boolean loading;

        public CheckInCache(long activityId) {
            this.activityId = activityId;
            this.checkInList = new ActivityCheckInList();
            loading = false;
        }
    }

    /**
     * Cache for the signup records of one check-in, keyed and labelled by the check-in id despite
     * the activityId name.
     */
    private class SignupCache {

        private long activityId;
        private SignupUserList signupUserList;
        private boolean loading;

        public SignupCache(long activityId) {
            this.activityId = activityId;
            this.signupUserList = new SignupUserList();
            loading = false;
        }
    }

    /**
     * Cache for the tickets of one activity, holding the totals from the last refresh reply along
     * with the pages.
     */
    private class TicketCache {

        private long activityId;
        private ActivityTicketList ticketList;
        private boolean loading;

        public TicketCache(long activityId) {
            this.activityId = activityId;
            this.ticketList = new ActivityTicketList();
            loading = false;
        }
    }

    /**
     * Cache for the voters of one vote option; activityId holds the option id passed to
     * loadVoteUserList.
     */
    private class VoteCache {

        private long activityId;
        private VoteMemberList voteMemberList;
        private boolean loading;

        public VoteCache(long activityId) {
            this.activityId = activityId;
            this.voteMemberList = new VoteMemberList();
            loading = false;
        }
    }

    /**
     * Serialized with Gson into PreferenceStore: the ids of each home page section and the
     * recommend cursor, enough to rebuild the lists from the database at start. Its lists stay
     * null until the first id is added.
     */
    private class HomePageCache {

        List<Long> adActivityIds;
        List<Long> startActivityIds;
        List<Long> showActivityIds;
        List<Long> friendActivityIds;
        List<Long> likeActivityIds;
        /**
         * Next-page cursor of the recommend list, written by fetchRecommend and read back into
         * recommendList by restoreHomePage.
         */
        String nextPage;

        /**
         * Null-safe because a freshly built or deserialized cache may not have created this list
         * yet.
         */
        public void clearAdIds() {
            if (null != adActivityIds) {
                adActivityIds.clear();
            }
        }

        /**
         * Creates the list on first use, so an empty section serializes as null rather than as an
         * empty array.
         */
        public void addAdId(long id) {
            if (null == adActivityIds) {
                adActivityIds = new ArrayList<Long>();
            }
            adActivityIds.add(id);
        }

        public void clearStartIds() {
            if (null != startActivityIds) {
                startActivityIds.clear();
            }
        }

        public void addStartId(long id) {
            if (null == startActivityIds) {
                startActivityIds = new ArrayList<Long>();
            }
            startActivityIds.add(id);
        }

        public void clearShowIds() {
            if (null != showActivityIds) {
                showActivityIds.clear();
            }
        }

        public void addShowId(long id) {
            if (null == showActivityIds) {
                showActivityIds = new ArrayList<Long>();
            }
            showActivityIds.add(id);
        }

        public void clearFriendIds() {
            if (null != friendActivityIds) {
                friendActivityIds.clear();
            }
        }

        public void addFriendId(long id) {
            if (null == friendActivityIds) {
                friendActivityIds = new ArrayList<Long>();
            }
            friendActivityIds.add(id);
        }

        /**
         * Recommend ids live in likeActivityIds; restoreHomePage reads them into recommendList,
         * not into the home page's like section.
         */
        public void clearRecommendIds() {
            if (null != likeActivityIds) {
                likeActivityIds.clear();
            }
        }

        public void addRecommendId(long id) {
            if (null == likeActivityIds) {
                likeActivityIds = new ArrayList<Long>();
            }
            likeActivityIds.add(id);
        }
    }

    /**
     * Persists the id lists under a key built from the user id, so each account restores only its
     * own home page.
     */
    private void cacheHomePage() {
        PreferenceStore.putString(String.format("home_page_chache_data_%d", userId), new Gson().toJson(homePageCache));
    }

    /**
     * Rebuilds the home page sections and the recommend list from the stored id lists by reading
     * each publish back from PublishDao; ids whose publish is no longer stored are skipped.
     */
    private void restoreHomePage() {

        String homePageContent = PreferenceStore.getString2(String.format("home_page_chache_data_%d", userId));
        if (!TextUtils.isEmpty(homePageContent)) {
            try {
                HomePageCache obj = new Gson().fromJson(homePageContent, HomePageCache.class);
                if (null != obj) {
                    // The parsed cache replaces the empty one built in the constructor, so later
                    // loads keep adding to the restored id lists.
                    this.homePageCache = obj;

                    if (this.homePageCache.adActivityIds != null && !this.homePageCache.adActivityIds.isEmpty()) {
                        List<AdActivityInfo> adActivities = new ArrayList<AdActivityInfo>();
                        for (Long id : this.homePageCache.adActivityIds) {
                            PublishInfo publishInfo = PublishDao.getPublishByContentId(id, userId);
                            if (publishInfo != null) {
                                // The restored ad wrapper holds only the activity, so any other ad
                                // fields from the server are not present until the next load.
                                AdActivityInfo adActivityInfo = new AdActivityInfo();
                                adActivityInfo.setActivity(publishInfo);
                                adActivities.add(adActivityInfo);
                            }
                        }

                        homePage.adActivities.addAll(adActivities);
                    }

                    if (this.homePageCache.startActivityIds != null && !this.homePageCache.startActivityIds.isEmpty()) {
                        List<PublishInfo> startActivities = new ArrayList<PublishInfo>();
                        for (Long id : this.homePageCache.startActivityIds) {
                            PublishInfo publishInfo = PublishDao.getPublishByContentId(id, userId);
                            if (publishInfo != null) {
                                startActivities.add(publishInfo);
                            }
                        }

                        homePage.startActivities.addAll(startActivities);
                    }

                    if (this.homePageCache.showActivityIds != null && !this.homePageCache.showActivityIds.isEmpty()) {
                        List<PublishInfo> showActivities = new ArrayList<PublishInfo>();
                        for (Long id : this.homePageCache.showActivityIds) {
                            PublishInfo publishInfo = PublishDao.getPublishByContentId(id, userId);
                            if (publishInfo != null) {
                                showActivities.add(publishInfo);
                            }
                        }

                        homePage.showActivities.addAll(showActivities);
                    }

                    if (this.homePageCache.friendActivityIds != null && !this.homePageCache.friendActivityIds.isEmpty()) {
                        List<PublishInfo> friendActivities = new ArrayList<PublishInfo>();
                        for (Long id : this.homePageCache.friendActivityIds) {
                            PublishInfo publishInfo = PublishDao.getPublishByContentId(id, userId);
                            if (publishInfo != null) {
                                friendActivities.add(publishInfo);
                            }
                        }

                        homePage.friendActivities.addAll(friendActivities);
                    }

                    if (this.homePageCache.likeActivityIds != null && !this.homePageCache.likeActivityIds.isEmpty()) {
                        List<PublishInfo> recommendActivities = new ArrayList<PublishInfo>();
                        for (Long id : this.homePageCache.likeActivityIds) {
                            PublishInfo publishInfo = PublishDao.getPublishByContentId(id, userId);
                            if (publishInfo != null) {
                                recommendActivities.add(publishInfo);
                            }
                        }

                        // Recommended ids fill recommendList rather than a home page section,
                        // matching where fetchRecommend recorded them.
                        recommendList.appendPublishs(recommendActivities);
                    }

                    // Restores the stored cursor so paging can continue from it; recommendLoadTime
                    // stays null, so the list still counts as expired.
                    recommendList.setNextPage(this.homePageCache.nextPage);

                    // The restore event fires only after a successful parse of a non-empty stored
                    // value.
                    notifyEmpty(300001);
                }
            } catch (JsonSyntaxException e) {
                // A malformed stored value is only logged through the stack trace; homePageCache
                // keeps its empty constructor value and no restore event fires.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads a publish's detail, saves it, removes its chat group locally when the detail has
     * one, and notifies with the same event as onPublishDetailLoaded.
     */
    private void fetchPublishAndRefresh(final PublishInfo publish) {

        PublishDetailCallback callback = new PublishDetailCallback() {

            @Override
            public void onPublishDetail(final PublishInfo publishInfo) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        PublishDao.savePublish(publishInfo, userId);
                        if (publishInfo.getActivityInfo() != null && publishInfo.getActivityInfo().getChatGroup() != null) {
                            GroupManager.getInstance().removeGroupLocally(publishInfo.getActivityInfo().getChatGroup());
                        }
                        notifyListeners(300012, publishInfo);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onPublishDeleted(PublishInfo publish) {

            }
        };

        PublishTask2 task = PublishTask2.getDetail(context, publish, callback);
        handler.post(task);
    }
}
