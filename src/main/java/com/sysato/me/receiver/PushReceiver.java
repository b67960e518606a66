/*
 * Receives broadcasts from the push SDK, decodes chat and notification payloads, and routes each
 * one to a statically registered listener, to EventBus, to the notification UI, or to other
 * components through intents. onReceive switches on the bundle's "action" int, and only the
 * payload action does real work. It parses the JSON into a PushBody plus a raw "data" object and
 * drops account-bound pushes older than the current login. Chat messages go to handleMessage;
 * everything else goes to dispatchPush, which switches again on PushBody.action to a per-type
 * handler. Listeners are static fields shared by every receiver instance, each guarded by its own
 * lock, so handlers call a listener only while holding that lock.
 */
package com.sysato.me.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.account.AccountManager;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.model.response.ChatMessage;
import com.sysato.me.model.response.CommentObject;
import com.sysato.me.model.response.FriendShip;
import com.sysato.me.model.response.Group;
import com.sysato.me.model.response.GroupMember;
import com.sysato.me.model.response.GroupRequest;
import com.sysato.me.model.response.LikeObject;
import com.sysato.me.model.response.PushBody;
import com.sysato.me.model.response.UserProfile;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.service.PushKeeperService;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.NotificationHelper;
import com.sysato.me.util.log.LogManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

public class PushReceiver extends BroadcastReceiver
{
    /**
     * Each listener slot pairs with the lock object declared right after it. Setters and handlers
     * both synchronize on that lock, so a slot cannot change in the middle of a callback. A null
     * slot means nobody is listening, and the matching handlers then skip the callback without
     * error. Because the slots are static, a registration does not depend on which receiver
     * instance gets the broadcast.
     */
    private static NewMessageListener   messageListener    = null;
    private static Object               messageLock        = new Object();
    private static FriendListener       friendListener     = null;
    private static Object               friendLock         = new Object();
    private static GroupListener        groupListener      = null;
    private static Object               groupLock          = new Object();
    private static CommentLikeListener  evaluationListener = null;
    private static Object               evaluationLock     = new Object();
    private static StringCallback       clientIdListener   = null;
    private static Object               clientIdLock       = new Object();
    private static RemindCallback       recommendListener  = null;
    private static Object               recommendLock      = new Object();
    private static FlagCallback         upgradeListener  = null;
    private static Object               upgradeLock      = new Object();

    /**
     * Replaces the chat message listener, and passing null unregisters it. The call blocks while
     * handleMessage is inside onNewMessage because both hold messageLock. A listener may still
     * call this from inside its own callback, since Java monitors are reentrant on the same
     * thread.
     */
    public static void setMessageListener(NewMessageListener listener)
    {
        synchronized (messageLock)
        {
            PushReceiver.messageListener = listener;
        }
    }
    
    /**
     * Installs the single friend listener used by all the friend handlers; a new call replaces the
     * previous listener rather than adding to it.
     */
    public static void setFriendListener(FriendListener listener)
    {
        synchronized (friendLock)
        {
            PushReceiver.friendListener = listener;
        }
    }
    
    /**
     * Installs the single group listener shared by every group handler; passing null turns all
     * group callbacks into no-ops.
     */
    public static void setGroupListener(GroupListener listener)
    {
        synchronized (groupLock)
        {
            PushReceiver.groupListener = listener;
        }
    }
    
    /**
     * Installs the listener for like and comment pushes (codes 301 and 302).
     */
    public static void setEvaluationListener(CommentLikeListener listener)
    {
        synchronized (evaluationLock)
        {
            PushReceiver.evaluationListener = listener;
        }
    }
    
    /**
     * Installs the callback that receives the client id delivered by the SDK's client-id
     * broadcast.
     */
    public static void setClientIdListener(StringCallback listener)
    {
        synchronized (clientIdLock)
        {
            PushReceiver.clientIdListener = listener;
        }
    }
    
	/**
	 * Installs the callback for recommendation pushes (code 402); it receives the unparsed data
	 * object.
	 */
	public static void setRecommendListener(RemindCallback listener)
	{
		synchronized (recommendLock)
		{
			PushReceiver.recommendListener = listener;
		}
	}
	
	/**
	 * Installs the callback that is told a version upgrade push arrived (code 601).
	 */
	public static void setUpgradeListener(FlagCallback listener)
	{
		synchronized (upgradeLock)
		{
			PushReceiver.upgradeListener = listener;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AccountManager accountManager = AccountManager.getInstance();
		
		Bundle bundle = intent.getExtras();
		if (bundle == null)
		{
			return;
		}
		
		// Bundle.getInt returns 0 when "action" is missing, so such a broadcast falls into the
		// case 0 branch and is only logged.
		switch (bundle.getInt("action"))
		{
		// The only branch that decodes a server payload; its result goes either to handleMessage
		// or to dispatchPush.
		case 10001:
		{
		    LogManager.debug("PushReceiver", "onReceive GET_MSG_DATA");
		    LogManager.debug("PushReceiver", "Bundle: " + bundle);
		    
			byte[] payload = bundle.getByteArray("payload");
			if (payload == null)
			{
				return;
			}
			
			// Decodes with the platform default charset, which is UTF-8 on Android.
			String respString = new String(payload);
			
			LogManager.info("PushReceiver", "Got Payload:" + respString);
			
            JsonElement root = null;
            PushBody pushBody = null;
			// The JSON is parsed once into a tree so that the same root can serve both the Gson
			// mapping of the top level into PushBody and the later extraction of the raw "data"
			// object. Malformed JSON is printed and leaves pushBody null, which ends the branch
			// just below.
			try
			{
				root   = new JsonParser().parse(respString);
				pushBody = new Gson().fromJson(root, PushBody.class);
			}
			catch (JsonSyntaxException e)
			{
				e.printStackTrace();
			}
			
			if (pushBody == null)
			{
			    break;
			}
			
			JsonObject jsonData = null;
			// If the top level is not a JSON object, getAsJsonObject throws IllegalStateException,
			// and jsonData stays null. A missing "data" key also yields null. Only handleMessage
			// and handleWallet check jsonData for null themselves.
			try
			{
			    jsonData = root.getAsJsonObject().getAsJsonObject("data");
			}
			catch (IllegalStateException e)
			{
			    e.printStackTrace();
			}
			
			// Only pushes flagged as account-related go through the freshness check; all other
			// pushes are handled whether or not anyone is logged in.
			if (pushBody.isReferAccountPush())
			{
			    // 与账户相关的推送需不早于本次登录
			    if (!isPushFresh(pushBody))
			    {
			        break;
			    }
			}
			
	        // The message flag wins: when a body reports both message and notification, only
	        // handleMessage runs. A body that reports neither is dropped.
	        if (pushBody.isMessagePush())
	        {
	            handleMessage(jsonData);
	        }
	        else if (pushBody.isNotification())
            {
	            dispatchPush(pushBody, jsonData, context);
            }
			
			break;
		}
		
		case 10002:
		{
		    LogManager.debug("PushReceiver", "onReceive GET_CLIENTID");
		    LogManager.debug("PushReceiver", "Bundle: " + bundle);
		    
			// getString returns null when the extra is absent, and that null is passed to the
			// listener unchanged.
			String clientId = bundle.getString("clientid");
			LogManager.info("PushReceiver", "Got ClientID:" + clientId);
            
			// The callback runs while clientIdLock is held, so setClientIdListener waits until it
			// returns.
			synchronized (clientIdLock)
			{
			    if (clientIdListener != null)
			    {
			        clientIdListener.onIdReceived(clientId);
			    }
			}

			break;
		}
		
		// This action and the tag-result and feedback actions below are only logged; nothing else
		// reacts to them.
		case 10006:
		{
		    LogManager.debug("PushReceiver", "onReceive THIRDPART_FEEDBACK");
		    LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
		
	    case 10007:
	    {
            LogManager.debug("PushReceiver", "onReceive GET_SDKONLINESTATE");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
	        // A missing key reads as false, so an absent state is reported as offline and becomes
	        // command 5.
	        boolean onlineStatus = bundle.getBoolean("onlineState", false);
	        Log.i("PushReceiver", "onlineStatus=" + onlineStatus);
	        
	        // 4: 推送在线, 5: 推送离线
	        int commandId = onlineStatus ? 4 : 5;
	        
	        // The online state is handed on to PushKeeperService as a "command_id" extra through
	        // startService instead of being acted on here.
	        Intent cmdIntent = new Intent(context, PushKeeperService.class);
	        cmdIntent.putExtra("command_id", commandId);
	        context.startService(cmdIntent);
	        
	        break;
	    }
	    
		case 10008:
		{
		    LogManager.debug("PushReceiver", "onReceive GET_SDKSERVICEPID");
		    LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
        
		case 0:
		{
            LogManager.debug("PushReceiver", "onReceive SETTAG_SUCCESS");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
		case 20001:
		{
            LogManager.debug("PushReceiver", "onReceive SETTAG_ERROR_COUNT");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
		case 20002:
		{
            LogManager.debug("PushReceiver", "onReceive SETTAG_ERROR_FREQUENCY");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
		case 20003:
		{
            LogManager.debug("PushReceiver", "onReceive SETTAG_ERROR_REPEAT");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
		case 20004:
		{
            LogManager.debug("PushReceiver", "onReceive SETTAG_ERROR_UNBIND");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
		case 20005:
		{
            LogManager.debug("PushReceiver", "onReceive SETTAG_ERROR_EXCEPTION");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
		case 20006:
		{
            LogManager.debug("PushReceiver", "onReceive SETTAG_ERROR_NULL");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
        
		case 90001:
		{
            LogManager.debug("PushReceiver", "onReceive MIN_FEEDBACK_ACTION");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
		case 90999:
		{
            LogManager.debug("PushReceiver", "onReceive MAX_FEEDBACK_ACTION");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
			break;
		}
		
        case 10005:
        {
            LogManager.debug("PushReceiver", "onReceive CHECK_CLIENTID");
            LogManager.debug("PushReceiver", "Bundle: " + bundle);
            break;
        }
        
		// Any action code not listed above is ignored.
		default:
        {
			break;
        }
		}
	}
	
	/**
	 * Decides whether an account-related push postdates the current login. With no current user
	 * the result is false, so the push is dropped. With a user but a missing push time or login
	 * time it is true. Otherwise the push is stale only when its time is strictly before the login
	 * time. For example, a login at 10:00 with a push stamped 09:59 gives false, while a push
	 * stamped exactly 10:00 gives true, because Date.before is strict.
	 */
	private boolean isPushFresh(PushBody pushBody)
	{
	    boolean isFresh = false;
	    
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager.getCurrentUser() != null)
        {            
            Date    loginTime  = accountManager.getLoggedTime();
            isFresh = true;
            if (pushBody.pushTime != null && loginTime != null)
            {
                // pushTime is an ISO-format string on PushBody and is converted here so it can be
                // compared with the login Date.
                Date pushTime = DateUtils.parseIsoDate(pushBody.pushTime);
                
                // 退登/未登录之前的推送不进行处理
                if (pushTime.before(loginTime))
                {
                    isFresh = false;
                }
            }
        }
        
        return isFresh;
	}

	/**
	 * Maps PushBody.action codes onto handlers. Codes 1 to 14 go to the group handlers and 101 to
	 * 105 to the friend handlers. Codes 301 and 302 go to the evaluation handlers, and most 2xx
	 * codes go to the activity reminder parser. 401, 402 and 601 each have a dedicated handler,
	 * 501 to 503 become status commands, and 701 to 703 become wallet notices. Codes outside these
	 * sets are ignored.
	 */
	private void dispatchPush(PushBody body, JsonObject jsonData, Context context)
	{
		switch (body.action)
		{
		
		case 1:
			handleGroupCreated(jsonData);
			break;

		case 2:
			handleNewMembers(jsonData);
			break;

		case 3:
			handleMemberRemoved(jsonData);
			break;

		case 4:
			handleMemberQuit(jsonData);
			break;

		case 5:
			handleMemberJoined(jsonData);
			break;

		case 6:
			handleGroupDelete(jsonData);
			break;

		case 7:
			handleGroupUpdate(jsonData);
			break;

		case 8:
			handleGroupRemoveMembers(jsonData);
			break;

		case 9:
			handleGroupApplication(jsonData);
			break;
			
		case 10:
			handleGroupApproveResponse(jsonData);
			break;
			
		case 11:
			handleGroupOwnerChanged(jsonData);
			break;
			
		case 12:
			handleRemovedFromGroup(jsonData);
			break;
            
        case 13:
        	handleGroupApplyComment(jsonData);
            break;
            
        case 14:
        	handleMemberLeft(jsonData);
        	break;
            
        case 101:
            handleFriendApply(jsonData, context);
            break;
            
        case 102:
            handleFriendApprove(jsonData, context);
            break;
            
        case 103:
            handleFriendDelete(jsonData);
            break;
        
        case 104:
            handleFriendUpdate(jsonData);
            break;
        
        case 105:
            handleFriendFollowed(jsonData);
            break;
            
        case 301:
            handleEvaluationLike(jsonData);
            break;
            
        case 302:
            handleEvaluationComment(jsonData);
            break;
        
        // Codes 213 and 217 are not listed, so they fall to the default branch and are ignored.
        // The action code is passed along so that the parser can tell the reminder kinds apart.
        case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
		case 208:
		case 209:
		case 210:
		case 211:
		case 212:
		case 214:
		case 215:
		case 216:
		case 218:
        	handleActivityRemind(jsonData, body.action);
        	break;
        	
        // The error handler ignores the payload and only needs the context to broadcast.
        case 401:
        	handleAccountError(jsonData, context);
        	break;
        	
		case 402:
            handleUserRecommend(jsonData, body.action);
            break;
            
		case 601:
			handleVersionUpgrade(jsonData, context);
			break;
			
		// Only the action code matters for these; the payload is not passed on.
		case 501:
		case 502:
		case 503:
			handleCommand(body.action);
			break;
			
		// The wallet handler receives both the action code and the data object; the code travels
		// in the WalletNotice it posts.
		case 701:
		case 702:
		case 703:
			handleWallet(body.action, jsonData);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * A chat message reaches the listener only if all of these hold: jsonData is non-null, it maps
	 * to ChatMessage without a syntax error, msgId is non-empty, and the LocalMessage built from
	 * it reports content. A failure at any step drops the message without telling the listener.
	 */
	private void handleMessage(JsonObject jsonData)
	{
		if (jsonData != null)
		{
		    LogManager.info("PushReceiver", "Got A message:" + jsonData.toString());
		    
		    ChatMessage msg = null;
            
            try
            {
                msg = new Gson().fromJson(jsonData, ChatMessage.class);
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
                return;
            }
            
			if (!TextUtils.isEmpty(msg.msgId))
			{
			    LocalMessage localMsg = new LocalMessage(msg);
			    if (localMsg.hasContent())
			    {
			        synchronized (messageLock)
			        {
			            if (messageListener != null)
			            {
			                messageListener.onNewMessage(localMsg);
			            }
			        }
			    }
			}
		}
	}
	
	/**
	 * Maps data to PushBody.WalletData and posts a WalletNotice carrying the action code and trade
	 * number to the default EventBus. Nothing is posted when data is null, the mapping fails, or
	 * tradeNo is missing.
	 */
	private void handleWallet(int actionCode, JsonObject jsonData)
	{
		if (jsonData != null)
		{
			try
			{
				PushBody.WalletData data = new Gson().fromJson(jsonData, PushBody.WalletData.class);
				if (data != null && data.tradeNo != null)
				{
					EventBus.getDefault().post(new WalletNotice(actionCode, data.tradeNo));
				}
			}
			catch (JsonSyntaxException e)
			{
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * The notification is shown before the listener is checked, so it appears even when no friend
	 * listener is registered. The parsed FriendShip is then passed to onFriendAccepted. The return
	 * value tells whether a listener received it.
	 */
	private boolean handleFriendApply(JsonObject jsonData, Context context)
	{
		LogManager.info("PushReceiver", "Handle Friend Apply.");
		
        FriendShip friend = new Gson().fromJson(jsonData, FriendShip.class);
        
        UserInfo userInfo = new UserInfo(friend);
    			
		NotificationHelper.showFriendApplyNotification(userInfo, context);
		
		synchronized (friendLock)
		{
	        if (friendListener != null)
	        {
	            friendListener.onFriendAccepted(friend);
	            return true;
	        }
		}
	        
		return false;
	}
	
	/**
	 * "approved" is read as an int, and any nonzero value counts as approval; for example, 0 gives
	 * false and 2 gives true. The friend itself comes from the nested "friend" object, not from
	 * the top of data.
	 */
	private boolean handleFriendApprove(JsonObject jsonData, Context context)
	{
	    LogManager.info("PushReceiver", "Handle Friend Approve.");
	    
	    boolean approved = jsonData.get("approved").getAsInt() == 0 ? false : true;
	    
	    JsonObject friendJson = jsonData.getAsJsonObject("friend");
	    
	    FriendShip friend = new Gson().fromJson(friendJson, FriendShip.class);
	                
	    UserInfo userInfo = new UserInfo(friend);
	    	            
        NotificationHelper.showFriendApprovedNotification(userInfo, context);
        
        synchronized (friendLock)
        {
            if (friendListener != null)
            {
                friendListener.onFriendResult(approved, friend);
                return true;
            }
        }
        
        return false;
	}
	
	/**
	 * Maps the whole data object to a UserProfile and delivers it wrapped in a UserInfo through
	 * onUserUnblocked.
	 */
	private void handleFriendUpdate(JsonObject jsonData)
	{
		LogManager.info("PushReceiver", "Handle Frined update");
		
		UserProfile friend = new Gson().fromJson(jsonData, UserProfile.class);
		
		synchronized (friendLock)
    	{
			if (friendListener != null)
	        {
				friendListener.onUserUnblocked(new UserInfo(friend));
	        }
    	}
	}
	
	/**
	 * Maps the whole data object to a FriendShip and delivers it through onFriendDeleted.
	 */
	private void handleFriendFollowed(JsonObject jsonData) {
		LogManager.info("PushReceiver", "Handle Frined followed");
		
		FriendShip friend = new Gson().fromJson(jsonData, FriendShip.class);
		
		synchronized (friendLock)
    	{
			if (friendListener != null)
	        {
				friendListener.onFriendDeleted(friend);
	        }
    	}
	}
	
	/**
	 * Wraps the parsed FriendShip in a UserInfo and delivers it through onUserBlocked; it returns
	 * true only when a listener was present.
	 */
	private boolean handleFriendDelete(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle Friend Delete");
	    
	    FriendShip friend = new Gson().fromJson(jsonData, FriendShip.class);
	    
	    UserInfo userInfo = new UserInfo(friend);
	        
        synchronized (friendLock)
        {
            if (friendListener != null)
            {
                friendListener.onUserBlocked(userInfo);
                return true;
            }
        }
	    
	    return false;
	}
	
	/**
	 * For this code the data object itself is the group, unlike most group pushes, which nest it
	 * under "group". The listener gets it through onGroupUpdated.
	 */
	private boolean handleGroupCreated(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle Group Created");
	    
	    Group group = new Gson().fromJson(jsonData, Group.class);
	    
	    synchronized (groupLock)
	    {
	        if (groupListener != null && group != null)
	        {
	            groupListener.onGroupUpdated(group);
	            return true;
	        }	        
	    }
	    
	    return false;
	}
	
	/**
	 * Reads the nested "group" and "member" objects. The member is wrapped in a GroupMemberInfo
	 * and stamped with the group's id, as every member info in these handlers is, before
	 * onMemberAdded.
	 */
	private boolean handleMemberJoined(JsonObject jsonData)
	{
	    JsonObject groupJson  = jsonData.getAsJsonObject("group");
	    JsonObject memberJson = jsonData.getAsJsonObject("member");
	    
	    Gson gson = new Gson();
	    Group group   = gson.fromJson(groupJson, Group.class);
	    GroupMember member = gson.fromJson(memberJson, GroupMember.class);
	    
	    synchronized (groupLock)
	    {
	        if (groupListener != null && group != null && member != null)
	        {
	            GroupMemberInfo memberInfo = new GroupMemberInfo(member);
	            memberInfo.setGroupId(group.getId());
	            groupListener.onMemberAdded(group, memberInfo);
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Reads the group, the inviter and a "members" array. Every array entry is wrapped and stamped
	 * with the group id. An empty array still produces a call to onMembersChanged with an empty
	 * list, and the inviter is stamped the same way.
	 */
	private boolean handleNewMembers(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle New Members");
	    
	    JsonObject groupObj   = jsonData.getAsJsonObject("group");
	    JsonObject inviterObj = jsonData.getAsJsonObject("inviter");
	    JsonArray membersArray = jsonData.getAsJsonArray("members");
	    
	    Gson gson = new Gson();
	    
	    Group group = gson.fromJson(groupObj, Group.class);
	    GroupMember inviter = gson.fromJson(inviterObj, GroupMember.class);
	    
	    ArrayList<GroupMemberInfo> addedMembers = new ArrayList<GroupMemberInfo>();	    
	    for (JsonElement memberObject : membersArray)
	    {
	        GroupMember member = gson.fromJson(memberObject, GroupMember.class);
	        GroupMemberInfo memberInfo = new GroupMemberInfo(member);
	        memberInfo.setGroupId(group.getId());
	        addedMembers.add(memberInfo);
	    }
	    
	    synchronized (groupLock)
	    {
	        if (groupListener != null && group != null)
	        {
	            GroupMemberInfo inviterInfo = new GroupMemberInfo(inviter);
	            inviterInfo.setGroupId(group.getId());
	            groupListener.onMembersChanged(group, inviterInfo, addedMembers);
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Same group and member extraction as a join, delivered through onMemberRemoved.
	 */
	private boolean handleMemberRemoved(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle Remove Member");
	    
	    JsonObject groupJson  = jsonData.getAsJsonObject("group");
	    JsonObject memberJson = jsonData.getAsJsonObject("member");
	    
	    Group group   = new Gson().fromJson(groupJson, Group.class);
	    GroupMember member = new Gson().fromJson(memberJson, GroupMember.class);
	    
	    synchronized (groupLock)
	    {
	        if (groupListener != null && group != null && member != null)
	        {
	            GroupMemberInfo memberInfo = new GroupMemberInfo(member);
	            memberInfo.setGroupId(group.getId());
	            groupListener.onMemberRemoved(group, memberInfo);
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Same group and member extraction, delivered through onMemberRoleChanged.
	 */
	private boolean handleMemberQuit(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle Member Quit");
	    
	    JsonObject groupJson  = jsonData.getAsJsonObject("group");
	    JsonObject memberJson = jsonData.getAsJsonObject("member");
	    
	    Group group   = new Gson().fromJson(groupJson, Group.class);
	    GroupMember member = new Gson().fromJson(memberJson, GroupMember.class);
	    
	    synchronized (groupLock)
	    {
	        if (groupListener != null && group != null && member != null)
	        {
	            GroupMemberInfo memberInfo = new GroupMemberInfo(member);
	            memberInfo.setGroupId(group.getId());
	            groupListener.onMemberRoleChanged(group, memberInfo);
	            return true;
	        }
	    }
	    
        return false;
	}
	
	/**
	 * The group is nested under "group" here. It is delivered through onGroupDismissed when both
	 * it and a listener exist.
	 */
	private boolean handleGroupDelete(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle Group Delete");
	    
	    JsonObject groupJson = jsonData.getAsJsonObject("group");
	    
	    Group group = new Gson().fromJson(groupJson, Group.class);
	    
        synchronized (groupLock)
        {
            if (groupListener != null && group != null)
            {
                groupListener.onGroupDismissed(group);
                return true;
            }            
        }
        
        return false;
	}
	
	/**
	 * Maps the whole data object to a Group and delivers it through onGroupQuit.
	 */
	private void handleGroupUpdate(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle Group update");
	    
	    Group group = new Gson().fromJson(jsonData, Group.class);
	    
        synchronized (groupLock)
        {
            if (groupListener != null && group != null)
            {
            	groupListener.onGroupQuit(group);
            }            
        }
	}
	
	/**
	 * Returns early unless both "group" and "members" are present. It then builds one stamped
	 * GroupMemberInfo per array entry and delivers the list through onMembersAdded.
	 */
	private void handleGroupRemoveMembers(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle group remove members");
	    
	    JsonObject groupObj   = jsonData.getAsJsonObject("group");
	    JsonArray membersArray = jsonData.getAsJsonArray("members");
	    
	    if (groupObj == null || groupObj.isJsonNull() || membersArray == null
	        || membersArray.isJsonNull())
	    {
	        return;
	    }

	    Gson gson = new Gson();
	    
	    Group group = gson.fromJson(groupObj, Group.class);
	    
	    ArrayList<GroupMemberInfo> removedMembers = new ArrayList<GroupMemberInfo>();     
	    for (JsonElement memberObject : membersArray)
	    {
	        GroupMember member = gson.fromJson(memberObject, GroupMember.class);
	        GroupMemberInfo memberInfo = new GroupMemberInfo(member);
	        memberInfo.setGroupId(group.getId());
	        removedMembers.add(memberInfo);
	    }
	    
	    synchronized (groupLock)
	    {
	        if (groupListener != null && group != null)
	        {
	            groupListener.onMembersAdded(group, removedMembers);
	        }
	    }
	}
	
	/**
	 * Needs both "group" and "member". The applying member is stamped with the group id and
	 * delivered through onMemberMuted.
	 */
	private void handleGroupApplication(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle group application");
	    
	    JsonObject groupObj   = jsonData.getAsJsonObject("group");
	    JsonObject memberObj  = jsonData.getAsJsonObject("member");
	    
	    if (groupObj == null || groupObj.isJsonNull() || memberObj == null
	        || memberObj.isJsonNull())
	    {
	        return;
	    }

	    Gson gson = new Gson();
	    
	    Group group = gson.fromJson(groupObj, Group.class);
	    GroupMember member = gson.fromJson(memberObj, GroupMember.class);
	    
	    synchronized (groupLock)
	    {
	        if (groupListener != null && group != null && member != null)
	        {
	            GroupMemberInfo applyMember = new GroupMemberInfo(member);
	            applyMember.setGroupId(group.getId());
	            groupListener.onMemberMuted(group, applyMember);
	        }
	    }
	}
	
	/**
	 * Needs both "group" and "member". The member is stamped and delivered through
	 * onMemberUnmuted.
	 */
	private void handleGroupApproveResponse(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle group approve respones");
	    
        JsonObject groupObj   = jsonData.getAsJsonObject("group");
        JsonObject memberObj  = jsonData.getAsJsonObject("member");
        
        if (groupObj == null || groupObj.isJsonNull() || memberObj == null
            || memberObj.isJsonNull())
        {
            return;
        }

        Gson gson = new Gson();
        
        Group group = gson.fromJson(groupObj, Group.class);
        GroupMember member = gson.fromJson(memberObj, GroupMember.class);
	    
        synchronized (groupLock)
        {
            if (groupListener != null && group != null && member != null)
            {
                GroupMemberInfo applyMem = new GroupMemberInfo(member);
                applyMem.setGroupId(group.getId());
                groupListener.onMemberUnmuted(group, applyMem);
            }            
        }
	}
	
	/**
	 * All three objects ("group", "old_owner", "owner") must be present, or nothing happens. Both
	 * owners are stamped with the group id and passed in old, new order to onMemberReplaced.
	 */
	private void handleGroupOwnerChanged(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle group owner changed");
	    
        JsonObject groupObj     = jsonData.getAsJsonObject("group");
        JsonObject oldOwnerObj  = jsonData.getAsJsonObject("old_owner");
        JsonObject ownerObj     = jsonData.getAsJsonObject("owner");
        
        if (groupObj == null || groupObj.isJsonNull() || oldOwnerObj == null
            || oldOwnerObj.isJsonNull() || ownerObj == null || ownerObj.isJsonNull())
        {
            return;
        }

        Gson gson = new Gson();
        
        Group group = gson.fromJson(groupObj, Group.class);
        GroupMember oldOwner = gson.fromJson(oldOwnerObj, GroupMember.class);
        GroupMember owner    = gson.fromJson(ownerObj, GroupMember.class);
        
        synchronized (groupLock)
        {
            if (groupListener != null && group != null && oldOwner != null && owner != null)
            {
                GroupMemberInfo oldOwnerMem = new GroupMemberInfo(oldOwner);
                oldOwnerMem.setGroupId(group.getId());
                GroupMemberInfo ownerMem = new GroupMemberInfo(owner);
                ownerMem.setGroupId(group.getId());
                
                groupListener.onMemberReplaced(group, oldOwnerMem, ownerMem);
            }            
        }
	}
	
	/**
	 * Needs "group" and "admin". The admin, stamped with the group id, is delivered through
	 * onMemberInvited.
	 */
	private void handleRemovedFromGroup(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle removed from group");
	    
        JsonObject groupObj   = jsonData.getAsJsonObject("group");
        JsonObject adminObj   = jsonData.getAsJsonObject("admin");
        
        if (groupObj == null || groupObj.isJsonNull() || adminObj == null
            || adminObj.isJsonNull())
        {
            return;
        }

        Gson gson = new Gson();
        
        Group group = gson.fromJson(groupObj, Group.class);
        GroupMember admin = gson.fromJson(adminObj, GroupMember.class);
        
        synchronized (groupLock)
        {
            if (groupListener != null && group != null && admin != null)
            {
                GroupMemberInfo quitMem = new GroupMemberInfo(admin);
                quitMem.setGroupId(group.getId());
                groupListener.onMemberInvited(group, quitMem);
            }            
        }
	}
	
	/**
	 * Only the nested "request" object is used; it maps to a GroupRequest delivered through
	 * onGroupRequest.
	 */
	private void handleGroupApplyComment(JsonObject jsonData)
	{
        LogManager.info("PushReceiver", "Handle receive group apply comment");
        
        JsonObject requestObj = jsonData.getAsJsonObject("request");
        if (requestObj == null || requestObj.isJsonNull())
        {
            return;
        }
        
        GroupRequest request = new Gson().fromJson(requestObj, GroupRequest.class);
        
        synchronized (groupLock)
        {
            if (groupListener != null && request != null)
            {
            	groupListener.onGroupRequest(request);
            }
        }
	}
	
	/**
	 * Only "member" is checked up front. A missing "group" maps to null through Gson, which makes
	 * the listener check skip the callback. onMemberLeft receives just the member info, and the
	 * group reaches it only as the stamped group id.
	 */
	private void handleMemberLeft(JsonObject jsonData)
	{
		LogManager.info("PushReceiver", "Handle removed from group");
        
		JsonObject groupObj = jsonData.getAsJsonObject("group");
        JsonObject memberObj = jsonData.getAsJsonObject("member");
        
        if (memberObj == null || memberObj.isJsonNull())
        {
            return;
        }

        Gson gson = new Gson();
        
        Group group = gson.fromJson(groupObj, Group.class);
        GroupMember member = gson.fromJson(memberObj, GroupMember.class);
        
        synchronized (groupLock)
        {
            if (groupListener != null && member != null && group != null)
            {
            	GroupMemberInfo memberInfo = new GroupMemberInfo(member);
            	memberInfo.setGroupId(group.getId());
                groupListener.onMemberLeft(memberInfo);
            }
        }
	}
	
	/**
	 * Maps the whole data object to a LikeObject for onLike; the return value tells whether a
	 * listener existed.
	 */
	private boolean handleEvaluationLike(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle Evaluation Like");
	    
	    LikeObject like = new Gson().fromJson(jsonData, LikeObject.class);
	    
	    synchronized (evaluationLock)
	    {
	        if (evaluationListener != null)
	        {
	            evaluationListener.onLike(like);
	            return true;
	        }	        
	    }
	    
	    return false;
	}
	
	/**
	 * Maps the whole data object to a CommentObject for onComment, under the same lock as likes.
	 */
	private boolean handleEvaluationComment(JsonObject jsonData)
	{
	    LogManager.info("PushReceiver", "Handle Evaluation Comment");
	    
	    CommentObject comment = new Gson().fromJson(jsonData, CommentObject.class);
	    
	    synchronized (evaluationLock)
	    {
	        if (evaluationListener != null)
	        {
	            evaluationListener.onComment(comment);
	            return true;
	        }	        
	    }
	    
	    return false;
	}
	
	/**
	 * ActivityRemindParser builds the event from the data and the action code. A null result posts
	 * nothing; otherwise the ActivityRemind goes to the default EventBus.
	 */
	private void handleActivityRemind(JsonObject jsonData, int actonId)
	{
		ActivityRemind remind = new ActivityRemindParser(jsonData, actonId).parse();
		if (remind != null)
		{
			EventBus.getDefault().post(remind);
		}
	}
	
	/**
	 * The payload is ignored. An ordered broadcast with a fixed error code is sent, so receivers
	 * run one at a time in priority order and any of them can stop the rest. The null permission
	 * lets any matching receiver get it.
	 */
	private void handleAccountError(JsonObject jsonData, Context context)
	{
		Intent errorIntent = new Intent("com.sysato.me.broadcast.Account.ACCOUNT_ERROR");
		errorIntent.putExtra("account_error_code", 10000006);
		context.sendOrderedBroadcast(errorIntent, null);
	}
	
	/**
	 * The data object and action code reach the recommend callback unparsed; parsing is left to
	 * the callback.
	 */
	private void handleUserRecommend(JsonObject jsonData, int actonId)
	{
        LogManager.info("PushReceiver", "Handle account user recommend");
        
        synchronized (recommendLock)
        {
        	if (recommendListener != null)
        	{
        		recommendListener.onRemind(jsonData, actonId);
        	}
        }
	}
	
	/**
	 * The payload is ignored; the callback is only told that the flag is now true.
	 */
	private void handleVersionUpgrade(JsonObject jsonData, Context context)
	{
		LogManager.info("PushReceiver", "Handle version upgrade");
        		
        synchronized (upgradeLock)
        {
            if (upgradeListener != null)
            {
            	upgradeListener.onFlagChanged(true);
            }
        }
	}
	
	/**
	 * The command code is posted to the default EventBus wrapped in a StatusCodeChecker, so its
	 * subscribers decide what each of 501 to 503 means.
	 */
	private void handleCommand(int code)
	{
		EventBus.getDefault().post(new StatusCodeChecker(code));
	}
}
