/*
 * Turns one JSON payload plus an integer type code into an ActivityRemind view object. The caller
 * builds a parser with the payload and code, then calls parse(), which switches on the code and
 * hands off to one private builder. Each builder reads the keyed parts it needs (mostly
 * "activity", and also "member", "inviter", "user", "sign", "publish" or a "comment" string) with
 * a fresh Gson instance. It wraps them in view types such as PublishInfo and UserInfo and stamps a
 * display type number on the result. A JsonSyntaxException in any builder is printed and turns
 * into a null result.
 */
package com.sysato.me.receiver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.model.response.ActivityCheckIn;
import com.sysato.me.model.response.ActivityMember;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.response.UserProfile;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;

public class ActivityRemindParser {

    /**
     * Payload and code are fixed at construction and read by parse() and every builder, so one
     * parser instance always picks the same builder.
     */
    private JsonObject json;
    private int type;


    /**
     * Stores the inputs without checking them; a null payload is accepted and simply makes parse()
     * return null.
     */
    public ActivityRemindParser(JsonObject json, int type) {
        this.json = json;
        this.type = type;
    }

    /**
     * Returns null when the payload is null or the code has no case; otherwise returns whatever
     * the chosen builder returns, which is itself null after a JSON syntax error.
     */
    public ActivityRemind parse() {
        ActivityRemind ret = null;
        if ( null != json ) {
            // Codes map to display types as follows: 201 gives type 0 and so on up to 206, which
            // gives 5; 207 gives 7; 210, 211 and 215 all give 10; 214 gives 12; 216 gives 14.
            // Codes without a case, such as 213 or 217, match nothing and leave ret null.
            switch ( type ) {
                case 201:
                    ret = buildMemberRemind();
                    break;
                case 202:
                    ret = buildInviteRemind();
                    break;
                case 203:
                    ret = buildCommentRemind();
                    break;
                case 204:
                    ret = buildMemberJoinRemind();
                    break;
                case 205:
                    ret = buildReplyRemind();
                    break;
                case 206:
                    ret = buildActivityRemind();
                    break;
                case 207:
                    ret = buildCommentLikeRemind();
                    break;
                case 208:
                    ret = buildJoinCodeRemind();
                    break;
                case 209:
                    ret = buildPublishRemind();
                    break;
                case 210:
                    ret = buildApprovedRemind();
                    break;
                case 211:
                    ret = buildRejectedRemind();
                    break;
                case 212:
                    ret = buildCheckInRemind();
                    break;
                case 214:
                    ret = buildCheckOutRemind();
                    break;
                case 215:
                    ret = buildApprovedCommentRemind();
                    break;
                case 216:
                    ret = buildInviteCodeRemind();
                    break;
                case 218:
                    ret = buildParentRemind();
                    break;
            }
        }
        return ret;
    }


    /**
     * Used for code 201; reads the activity and a member entry and stamps type 0 with the member's
     * user as sender.
     */
    private ActivityRemind buildMemberRemind() {
        Publish publishObject = null;
        ActivityMember member = null;
        try {
            // Both parts are read inside one try, so a syntax error in either drops the whole
            // remind rather than producing a partial one.
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            member = new Gson().fromJson(json.getAsJsonObject("member"), ActivityMember.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }
        ActivityRemind remind = new ActivityRemind();
        remind.setType(0);
        remind.setActivity(new PublishInfo(publishObject));
        // The sender is the user nested inside the ActivityMember, not the member wrapper itself.
        remind.setSender(new UserInfo(member.getMember()));

        return remind;
    }

    /**
     * Unlike the member-based builders, the "inviter" key holds a user profile directly, so it is
     * wrapped as is.
     */
    private ActivityRemind buildInviteRemind() {
        Publish publishObject = null;
        UserProfile inviter = null;
        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            inviter = new Gson().fromJson(json.getAsJsonObject("inviter"), UserProfile.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }

        ActivityRemind remind = new ActivityRemind();
        remind.setType(1);
        remind.setActivity(new PublishInfo(publishObject));
        remind.setSender(new UserInfo(inviter));
        return remind;
    }

    /**
     * Shares its shape with buildReplyRemind and buildCommentLikeRemind; only the stamped type
     * differs (2, 4 and 7).
     */
    private ActivityRemind buildCommentRemind() {
        Publish publishObject = null;
        String comment = null;

        ActivityRemind remind = null;
        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            JsonElement jsonElement = json.get("comment");
            // The comment is optional: a missing key or a JSON null leaves comment null, and the
            // remind is still built with just the activity.
            if(jsonElement != null && !jsonElement.isJsonNull()) {
                comment = jsonElement.getAsString();
            }
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            // remind is still null at this point, so this returns null just as the builders that
            // return null explicitly do.
            return remind;
        }

        remind = new ActivityRemind();
        remind.setType(2);
        remind.setActivity(new PublishInfo(publishObject));
        remind.setComment(comment);
        return remind;
    }

    /**
     * Same reads as buildMemberRemind; only the stamped type differs (3 instead of 0).
     */
    private ActivityRemind buildMemberJoinRemind() {
        Publish publishObject = null;
        ActivityMember member = null;
        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            member = new Gson().fromJson(json.getAsJsonObject("member"), ActivityMember.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }
        ActivityRemind ret = new ActivityRemind();
        ret.setType(3);
        ret.setActivity(new PublishInfo(publishObject));
        ret.setSender(new UserInfo(member.getMember()));

        return ret;
    }

    private ActivityRemind buildReplyRemind() {
        Publish publishObject = null;
        String comment = null;

        ActivityRemind remind = null;
        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            JsonElement jsonElement = json.get("comment");
            if(jsonElement != null && !jsonElement.isJsonNull()) {
                comment = jsonElement.getAsString();
            }
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return remind;
        }

        remind = new ActivityRemind();
        remind.setType(4);
        remind.setActivity(new PublishInfo(publishObject));
        remind.setComment(comment);

        return remind;
    }

    /**
     * Needs only the activity; no sender, comment or join code is set.
     */
    private ActivityRemind buildActivityRemind() {
        Publish publishObject = null;
        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }

        ActivityRemind remind = new ActivityRemind();
        remind.setType(5);
        remind.setActivity(new PublishInfo(publishObject));
        return remind;
    }

    /**
     * Stamped with type 7; no builder in this parser produces type 6.
     */
    private ActivityRemind buildCommentLikeRemind() {
        Publish publishObject = null;
        String comment = null;

        ActivityRemind remind = null;
        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            JsonElement jsonElement = json.get("comment");
            if(jsonElement != null && !jsonElement.isJsonNull()) {
                comment = jsonElement.getAsString();
            }
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return remind;
        }

        remind = new ActivityRemind();
        remind.setType(7);
        remind.setActivity(new PublishInfo(publishObject));
        remind.setComment(comment);

        return remind;
    }

    /**
     * Reads the member only for its join code and, unlike the other member builders, sets no
     * sender.
     */
    private ActivityRemind buildJoinCodeRemind() {
        Publish publishObject = null;
        ActivityMember member = null;
        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            member = new Gson().fromJson(json.getAsJsonObject("member"), ActivityMember.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }

        ActivityRemind remind = new ActivityRemind();
        remind.setType(8);
        remind.setActivity(new PublishInfo(publishObject));
        remind.setJoinCode(member.getJoinCode());

        return remind;
    }

    /**
     * Same activity-only shape as buildActivityRemind, stamped with type 9.
     */
    private ActivityRemind buildPublishRemind() {
        Publish publishObject = null;
        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }

        ActivityRemind remind = new ActivityRemind();
        remind.setType(9);
        remind.setActivity(new PublishInfo(publishObject));
        return remind;
    }

    /**
     * The acting user comes from the "user" key, and the approval is recorded by writing apply
     * status 2 into the wrapped activity info.
     */
    private ActivityRemind buildApprovedRemind() {
        Publish publishObject = null;
        UserProfile manager = null;

        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            manager = new Gson().fromJson(json.getAsJsonObject("user"), UserProfile.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }

        ActivityRemind remind = new ActivityRemind();
        remind.setType(10);
        remind.setActivity(new PublishInfo(publishObject));
        // Must run after setActivity, because getActivity() reads back the PublishInfo just
        // stored; the status is written into that object and travels with the remind.
        remind.getActivity().getActivityInfo().setApplyStatus(2);
        remind.setSender(new UserInfo(manager));

        return remind;
    }

    private ActivityRemind buildRejectedRemind() {
        Publish publishObject = null;
        UserProfile manager = null;

        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            manager = new Gson().fromJson(json.getAsJsonObject("user"), UserProfile.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }

        ActivityRemind remind = new ActivityRemind();
        // Shares type 10 with buildApprovedRemind; the only difference between the two is the
        // apply status written below (0 here, 2 there).
        remind.setType(10);
        remind.setActivity(new PublishInfo(publishObject));
        remind.getActivity().getActivityInfo().setApplyStatus(0);
        remind.setSender(new UserInfo(manager));

        return remind;
    }

    /**
     * Combines buildApprovedRemind with an optional comment: type 10, apply status 2, sender from
     * "user", plus the comment when that key holds a non-null value.
     */
    private ActivityRemind buildApprovedCommentRemind() {
        Publish publishObject = null;
        UserProfile manager = null;
        String comment = null;

        ActivityRemind remind = null;
        try {
            publishObject = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            manager = new Gson().fromJson(json.getAsJsonObject("user"), UserProfile.class);
            if(json.get("comment") != null && !json.get("comment").isJsonNull()) {
                comment = json.get("comment").getAsString();
            }
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return remind;
        }

        remind = new ActivityRemind();
        remind.setType(10);
        remind.setActivity(new PublishInfo(publishObject));
        remind.getActivity().getActivityInfo().setApplyStatus(2);
        remind.setSender(new UserInfo(manager));
        remind.setComment(comment);

        return remind;
    }

    /**
     * Check-in data sits under the "sign" key and is wrapped in WZActivityCheckIn;
     * buildCheckOutRemind reads the same keys and differs only in type (11 here, 12 there).
     */
    private ActivityRemind buildCheckInRemind() {
        Publish publish = null;
        ActivityCheckIn checkIn = null;
        try {
            publish = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            checkIn = new Gson().fromJson(json.getAsJsonObject("sign"), ActivityCheckIn.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }
        ActivityRemind remind = new ActivityRemind();
        remind.setType(11);
        remind.setActivity(new PublishInfo(publish));
        remind.setCheckIn(new WZActivityCheckIn(checkIn));
        return remind;
    }

    private ActivityRemind buildCheckOutRemind() {
        Publish publish = null;
        ActivityCheckIn checkIn = null;
        try {
            publish = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
            checkIn = new Gson().fromJson(json.getAsJsonObject("sign"), ActivityCheckIn.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }
        ActivityRemind remind = new ActivityRemind();
        remind.setType(12);
        remind.setActivity(new PublishInfo(publish));
        remind.setCheckIn(new WZActivityCheckIn(checkIn));
        return remind;
    }

    /**
     * The only builder that reads the activity from the "publish" key instead of "activity".
     */
    private ActivityRemind buildParentRemind() {
        Publish publish = null;
        String comment = null;
        try {
            publish = new Gson().fromJson(json.getAsJsonObject("publish"), Publish.class);
            if (json.get("comment") != null && !json.get("comment").isJsonNull()) {
                comment = json.get("comment").getAsString();
            }
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }

        ActivityRemind remind = new ActivityRemind();
        remind.setType(13);
        // The remind carries the parent activity taken from the wrapped publish, not the publish
        // itself.
        remind.setActivity(new PublishInfo(publish).getParentActivity());
        remind.setComment(comment);
        return remind;
    }

    /**
     * Activity-only like buildPublishRemind, stamped with type 14 for code 216.
     */
    private ActivityRemind buildInviteCodeRemind() {
        Publish publish = null;
        try {
            publish = new Gson().fromJson(json.getAsJsonObject("activity"), Publish.class);
        } catch ( JsonSyntaxException e ) {
            e.printStackTrace();
            return null;
        }

        ActivityRemind remind = new ActivityRemind();
        remind.setType(14);
        remind.setActivity(new PublishInfo(publish));
        return remind;
    }
}
