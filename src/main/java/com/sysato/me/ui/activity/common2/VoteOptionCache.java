/*
 * Process-wide static cache of vote options, grouped first by activity id and then by the id each
 * option reports from getId. LinkedHashMap keeps insertion order at both levels. An activity's
 * inner map is created on its first addOption and dropped once removeOption empties it, so
 * countOptions returns 0 for both unknown and emptied activities.
 */
package com.sysato.me.ui.activity.common2;

import com.sysato.me.model.vo.WZVoteOption;

import java.util.LinkedHashMap;

public class VoteOptionCache {

    private static LinkedHashMap<Long, LinkedHashMap<Long, WZVoteOption>> optionsByActivity
            = new LinkedHashMap<Long, LinkedHashMap<Long, WZVoteOption>>();

    /**
     * The userId argument is looked up among the inner map's keys, which addOption fills with
     * option ids.
     */
    public static boolean containsOption(long userId, long activityId) {
        if (!optionsByActivity.containsKey(activityId))
            return false;

        LinkedHashMap<Long, WZVoteOption> options = optionsByActivity.get(activityId);
        return options.containsKey(userId);
    }

    public static int countOptions(long activityId) {
        if (!optionsByActivity.containsKey(activityId))
            return 0;

        return optionsByActivity.get(activityId).size();
    }

    public static void addOption(WZVoteOption option, long activityId) {
        if (option == null)
            return;

        LinkedHashMap<Long, WZVoteOption> options = optionsByActivity.get(activityId);
        if (options == null) {
            options = new LinkedHashMap<Long, WZVoteOption>();
            optionsByActivity.put(activityId, options);
        }

        // Adding an option whose id is already present replaces the earlier entry and keeps its
        // original position.
        options.put(option.getId(), option);
    }

    public static void removeOption(long userId, long activityId) {
        LinkedHashMap<Long, WZVoteOption> options = optionsByActivity.get(activityId);
        if (options == null)
            return;

        options.remove(userId);

        if (options.isEmpty())
            optionsByActivity.remove(activityId);
    }

    public static void removeOptions(long activityId) {
        optionsByActivity.remove(activityId);
    }

    public static void clearAll() {
        optionsByActivity.clear();
    }
}
