/*
 * Runs one of two vote requests as a Runnable. newSendVote submits the chosen options for a
 * published vote, and newGetVotedMembers loads a page of members who voted. Each factory stores
 * the context, a typed params holder, the callback and an Action, and run dispatches on that
 * Action. On a successful send the task updates the caller's PublishInfo in place, raising each
 * chosen option's count by one and marking it voted, before passing it to onVoteSent. The member
 * query hands the list, a total count and a next-page token to onMembersLoaded, and failures reach
 * onFailure with a server meta code or a network error code.
 */
package com.sysato.me.publish.task;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.VoteMember;
import com.sysato.me.model.response.VotedMemberResponse;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.api.PublishApi;
import com.sysato.me.callback.CompletionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoteTask implements Runnable {

    public enum Action {
        SEND_VOTE,
        GET_OPTION_VOTED_USER
    }

    /**
     * Shared failure hook for both actions. code is a server meta code, a network-derived code, or
     * 30000000 for an empty member response.
     */
    public static interface VoteCallback extends CompletionCallback {
        void onFailure(int code);
    }

    public static interface SendVoteCallback extends VoteCallback {
        void onVoteSent(PublishInfo publishInfo);
    }

    public static interface VotedMembersCallback extends VoteCallback {
        /**
         * count is the server's total, which is 0 when absent. nextToken is null when the response
         * has no paging info.
         */
        void onMembersLoaded(List<VoteMember> members, int count, String nextToken);
    }

    private VoteCallback callback;
    private Context context;
    private Object params;
    private Action action;


    /**
     * The callback must be a SendVoteCallback because sendVote casts it on every outcome.
     */
    public static VoteTask newSendVote(
            Context context,
            PublishInfo voteInfo,
            ArrayList<WZVoteOption> options,
            String message,
            SendVoteCallback callback
    ) {
        VoteTask task = new VoteTask();
        task.context = context;
        task.params = new VoteParams(voteInfo, options, message);
        task.callback = callback;
        task.action = Action.SEND_VOTE;

        return task;
    }

    /**
     * pageToken is passed through unchanged to select which page of voters to load.
     */
    public static VoteTask newGetVotedMembers(
            Context context,
            long voteInfoId,
            String pageToken,
            VotedMembersCallback callback
    ) {
        VoteTask task = new VoteTask();
        task.context = context;
        task.params = new VotedMembersParams(voteInfoId, pageToken);
        task.callback = callback;
        task.action = Action.GET_OPTION_VOTED_USER;

        return task;
    }

    @Override
    public void run() {
        // Only the two Action values are handled; the default branch calls onComplete without
        // sending a request.
        switch (action) {
            case SEND_VOTE:
                sendVote();
                break;

            case GET_OPTION_VOTED_USER:
                getVotedMembers();
                break;

            default:
                callback.onComplete();
                break;
        }
    }

    private void sendVote() {
        final VoteParams voteParams = (VoteParams)params;

        PublishApi.submitVote(
                voteParams.publishInfo,
                voteParams.options,
                voteParams.message,
                new Response.Listener<SimpleResponse>() {
                    @Override
                    public void onResponse(SimpleResponse response) {
                        // 2100001 is treated like success here
                        if (response.getMeta().isSuccessed() ||
                                response.getMeta().getCode() == 2100001) {
                            // Builds the set of submitted option ids in a map. Duplicate ids
                            // collapse to one key, so each option is counted at most once.
                            Map<Object, WZVoteOption> optionMap = new HashMap<Object, WZVoteOption>();
                            for (WZVoteOption option : voteParams.options) {
                                optionMap.put(option.getId(), option);
                            }

                            ArrayList<WZVoteOption> voteOptions = voteParams.publishInfo.getVoteOptions();
                            if (voteOptions != null) {
                                // Matches options by id equality, not by object identity. For
                                // example, with ids 3 and 5 chosen and stored counts 3→2, 4→0 and
                                // 5→7, the counts become 2+1=3, 0, and 7+1=8.
                                for (WZVoteOption option : voteOptions) {
                                    if (optionMap.containsKey(option.getId())) {
                                        option.setCount(option.getCount() + 1);
                                    }
                                }
                            }
                            // The vote is marked as cast even when the PublishInfo had no option
                            // list to update.
                            voteParams.publishInfo.setVoted(true);

                            ((SendVoteCallback)callback).onVoteSent(voteParams.publishInfo);
                        } else {
                            ((SendVoteCallback)callback).onFailure(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            ((SendVoteCallback)callback).onFailure(NetworkErrorHelper.getErrorCode(error));
                        }
                    }
                });
    }

    private void getVotedMembers() {
        VotedMembersParams votedParams = (VotedMembersParams)params;

        Response.Listener<VotedMemberResponse> listener = new Response.Listener<VotedMemberResponse>() {
            @Override
            public void onResponse(VotedMemberResponse response) {
                // A missing response or meta is reported as 30000000 instead of being
                // dereferenced.
                if (response == null || response.getMeta() == null) {
                    callback.onFailure(30000000);
                    return;
                }

                if (response.getMeta().isSuccessed()) {
                    // Missing count or page data falls back to 0 and null rather than failing the
                    // whole load.
                    int count = response.count != null ? response.count.intValue() : 0;
                    String nextToken = response.page != null ? response.page.getNext() : null;
                    ((VotedMembersCallback)callback).onMembersLoaded(response.voteMembers, count, nextToken);
                } else {
                    callback.onFailure(response.getMeta().getCode());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When handleServerError handles the error, the callback is not called.
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    callback.onFailure(NetworkErrorHelper.getErrorCode(error));
                }
            }
        };

        PublishApi.getVotedMembers(
                votedParams.voteId,
                votedParams.pageToken,
                listener,
                errorListener);
    }


    /**
     * Holds the send arguments; options is the list from newSendVote and is only read here, while
     * publishInfo is changed in place on success.
     */
    private static class VoteParams {
        PublishInfo publishInfo;
        List<WZVoteOption> options;
        String message;

        public VoteParams(PublishInfo publishInfo, List<WZVoteOption> options, String message) {
            this.publishInfo = publishInfo;
            this.options = options;
            this.message = message;
        }
    }

    /**
     * Holds the vote id and the optional page token for the member query.
     */
    private static class VotedMembersParams {
        long voteId;
        String pageToken;

        public VotedMembersParams(long voteId, String pageToken) {
            this.voteId = voteId;
            this.pageToken = pageToken;
        }
    }


}
