/*
 * Holds the logged-in user's session as a replaceable singleton that extends PrivateUserInfo and
 * loads its saved state on creation. A login calls reset, which starts four asynchronous init
 * tasks (custom user info, groups, relations, extra info). When a task ends, with success or
 * failure, it sets a ready flag; it sets an initialized flag only on success; then it calls
 * checkAllInitialized. When all four ready flags are set, the session is saved once and a
 * heartbeat runs. Later beats, while logged in with groups and relations ready, re-run the steps
 * whose initialized flag is still false, the main photo included. reinit swaps in a fresh instance
 * and resets the dependent caches, and the old object stops beating because heartbeat checks that
 * it is still the singleton.
 */
package app.session;

import app.storage.NotificationCenter;
import app.base.core.comm.request.callback.CommonError;
import app.base.core.comm.request.callback.CommonFailedListener;
import app.base.core.comm.request.callback.RecvEndListener;
import app.core.AppContext;
import app.im.action.CustomUserInfoTask;
import am.sdk.action.LoginAction;
import app.im.action.SessionRegistry;
import am.sdk.action.TaskCallbacks;
import app.im.action.group.GroupInitTask;
import app.im.action.relation.RelationsInitTask;
import app.im.session.api.MainPhotoRequestApi;
import im.history.session.HistoryManager;
import im.history.session.RecentContactsCache;
import app.cache.lists.BlacklistCache;
import app.cache.lists.FriendsListCache;
import app.team.info.PrivateTeamInfo;
import app.team.info.TeamInfoManager;
import app.chat.team.TeamChatMessageCache;
import im.history.team.RecentTeamsCache;
import app.team.msg.TeamMsgHistoryManager;
import app.user.info.PrivateUserInfo;
import app.user.info.UserInfoManager;
import app.chat.user.UserChatMessageCache;
import app.debug.ErrorReporter;
import app.im.net.request.ExtraInfoRequest;
import app.im.net.request.HeartbeatRequest;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImSession extends PrivateUserInfo
{
	/**
	 * Volatile so the unlocked first check in getInstance sees a fully built object;
	 * recreateInstance replaces it under the same class lock.
	 */
	private static volatile ImSession instance;

	/**
	 * Holds the value given to setPassword; getPassword turns a null here into an empty string.
	 */
	private String avatarUrl = "";

	// contactIds includes groupIds
	private ArrayList<Long> contactIds = new ArrayList<Long>();
	/**
	 * Holds the ids from contactIds whose team type in TeamInfoManager is Group; addContactId,
	 * setContactIds and removeContactId keep it a subset of contactIds without duplicates.
	 */
	private ArrayList<Long> groupIds = new ArrayList<Long>();

	/**
	 * Changed through setLoginStatus, which notifies listeners; reinitKeepingLoginStatus writes it
	 * directly on the new instance.
	 */
	private IMMyself.LoginStatus loginStatus = IMMyself.LoginStatus.None;

	private boolean heartbeatEnabled = true;

	/**
	 * A ready flag means a login step has ended, successfully or not; checkAllInitialized waits
	 * for all four.
	 */
	private boolean basicInfoReady;
	private boolean groupInfoReady;
	private boolean relationInfoReady;
	private boolean userInfoReady;

	/**
	 * Initialized flags are set only when a step succeeds; while one is false, retryPendingInits
	 * starts that step again on heartbeats.
	 */
	private boolean customUserInfoInitialized;

	private boolean groupInitialized;
	private boolean relationsInitialized;
	private boolean extraInfoInitialized;
	/**
	 * Package-private so MainPhotoProgressListener can set it when the photo request succeeds.
	 */
	boolean mainPhotoInitialized;

	/**
	 * Makes checkAllInitialized save and beat only once per reset; only reset clears it.
	 */
	private boolean sessionSaved;

	private Observer heartbeatObserver;

	private ImSession()
	{
		super();
		mLevel = 2;

		// Puts the runtime-only state, under these exact field names, on the list kept by the
		// inherited addIgnoreField.
		this.addIgnoreField("loginStatus");
		this.addIgnoreField("customUserInfoInitialized");
		this.addIgnoreField("groupInitialized");
		this.addIgnoreField("relationsInitialized");
		this.addIgnoreField("sessionSaved");
		this.addIgnoreField("heartbeatRunnable");
		this.addIgnoreField("heartbeatObserver");

		if (IMMyself.getCustomUserID() != null && IMMyself.getCustomUserID().length() > 0)
		{
			// The user id is looked up from the SDK's custom user name; a non-positive id skips
			// loading saved state.
			userId = UserInfoManager.getInstance().getUserIdByName(IMMyself.getCustomUserID());
			if (userId > 0)
			{
				long tempUserId = userId;
				this.readFromFile();
				// readFromFile may overwrite userId; if the stored id differs from the looked-up
				// one, this is reported and the loaded value is kept.
				if (userId != tempUserId)
				{
					ErrorReporter.reportError();
				}
			}
		}

		// Starts the periodic heartbeat loop once the constructor has returned, since a beat reads
		// the singleton. The "heartbeat" notification triggers an extra beat, and each beat
		// replaces any pending one.
		AppContext.postDelayed(0, heartbeatRunnable);

		NotificationCenter.getInstance().subscribe("heartbeat", heartbeatObserver = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				heartbeat();
			}
		});
	}

	public void setPassword(String password)
	{
		this.avatarUrl = password;
	}

	public String getPassword()
	{
		if (this.avatarUrl == null)
		{
			this.avatarUrl = "";
		}

		return this.avatarUrl;
	}

	private void setHeartbeatEnabled(boolean flag)
	{
		this.heartbeatEnabled = flag;
	}

	private boolean isHeartbeatEnabled()
	{
		return this.heartbeatEnabled;
	}

	public boolean isCustomUserInfoInitialized()
	{
		return customUserInfoInitialized;
	}

	private boolean isBasicInfoReadyLoggedIn()
	{
		// Reads the ready flag from this object but the login status from the current singleton.
		if (basicInfoReady && ImSession.getInstance().loginStatus == IMMyself.LoginStatus.Logined)
		{
			return true;
		}
		return false;
	}

	private boolean isUserInfoReadyLoggedIn()
	{
		if (userInfoReady && ImSession.getInstance().loginStatus == IMMyself.LoginStatus.Logined)
		{
			return true;
		}
		return false;
	}

	public boolean isExtraInfoReadyLoggedIn()
	{
		if (extraInfoInitialized && ImSession.getInstance().loginStatus == IMMyself.LoginStatus.Logined)
		{
			return true;
		}
		return false;
	}

	public void setUserInfoReady(boolean flag)
	{
		userInfoReady = flag;
	}

	public void setExtraInfoInitialized(boolean flag)
	{
		extraInfoInitialized = flag;
	}

	public boolean isRelationInfoReadyLoggedIn()
	{
		if (relationInfoReady && ImSession.getInstance().loginStatus == IMMyself.LoginStatus.Logined)
		{
			return true;
		}
		return false;
	}

	public void setBasicInfoReady(boolean flag)
	{
		basicInfoReady = flag;
	}

	public void setCustomUserInfoInitialized(boolean flag)
	{
		// Notifies only on a change from false to true; setting the same value or clearing the
		// flag sends nothing.
		boolean oldValue = customUserInfoInitialized;
		customUserInfoInitialized = flag;
		if (oldValue == customUserInfoInitialized)
		{
			return;
		}
		if (customUserInfoInitialized)
		{
			NotificationCenter.getInstance().notify("CustomUserInfoInitialized");
		}
	}

	public void setRelationInfoReady(boolean flag)
	{
		relationInfoReady = flag;
	}

	public void clearRelationsInitialized(boolean isSucc)
	{
		this.relationsInitialized = false;
	}

	private boolean isGroupAndRelationReady()
	{
		if (groupInfoReady && relationInfoReady)
		{
			return true;
		}
		return false;
	}

	private boolean isAllInfoReady()
	{
		if (basicInfoReady && groupInfoReady && relationInfoReady && userInfoReady)
		{
			return true;
		}
		return false;
	}

	public void reinit()
	{
		ErrorReporter.log("reinit");
		if (IMMyself.getCustomUserID() == null || IMMyself.getCustomUserID().length() == 0)
		{
			return;
		}
		// Everything after this still runs on the old object, so the userId registered below is
		// this object's field, not the new instance's.
		recreateInstance();
		LoginAction.reset();
		AroundManager.reset();

		FriendsListCache.reset();
		BlacklistCache.reset();

		UserChatMessageCache.resetInstance();
		RecentContactsCache.resetInstance();
		RecentTeamsCache.resetInstance();
		TeamChatMessageCache.resetInstance();
		HistoryManager.resetInstance();
		TeamMsgHistoryManager.reset();
		SessionRegistry.getInstance().register(userId);
	}

	/** As reinit, for the user that a login has just found: the new session keeps the login status. */
	public void reinitKeepingLoginStatus()
	{
		reinit();
		// instance is now the new session, while loginStatus is this old object's field; assigning
		// directly skips setLoginStatus, so no IMLoginStatusUpdated is posted.
		instance.loginStatus = loginStatus;
	}

	private void initCustomUserInfo()
	{
		// The step may start only while it has not succeeded; a call after success is reported and
		// ignored.
		if (customUserInfoInitialized)
		{
			ErrorReporter.reportError();
			return;
		}
		CustomUserInfoTask realAction = new CustomUserInfoTask();
		realAction.failureCallback = new TaskCallbacks.FailureCallback()
		{
			@Override
			public void onActionFailed(String userData)
			{
				// A failure still marks the step as ended so checkAllInitialized is not blocked;
				// customUserInfoInitialized stays false and a later heartbeat retries.
				basicInfoReady = true;
				checkAllInitialized();
			}
		};
		realAction.doneCallback = new TaskCallbacks.DoneCallback()
		{
			@Override
			public void onActionDoneEnd()
			{
				basicInfoReady = true;
				// Saves and notifies only on the first success, so a retry that succeeds again
				// sends no second CustomUserInfoInitialized.
				if (customUserInfoInitialized == false)
				{
					customUserInfoInitialized = true;
					saveFile();
					NotificationCenter.getInstance().notify("CustomUserInfoInitialized");
				}
				checkAllInitialized();
			}
		};
		realAction.userName = getUserName();
		realAction.start();
	}

	private void initGroups()
	{
		if (groupInitialized)
		{
			ErrorReporter.reportError();
			return;
		}
		GroupInitTask realAction = new GroupInitTask();
		realAction.failureCallback = new TaskCallbacks.FailureCallback()
		{
			@Override
			public void onActionFailed(String userData)
			{
				// Same pattern as custom user info: a failure ends the step without setting
				// groupInitialized.
				groupInfoReady = true;
				checkAllInitialized();
			}
		};
		realAction.doneCallback = new TaskCallbacks.DoneCallback()
		{
			@Override
			public void onActionDoneEnd()
			{
				groupInfoReady = true;
				if (groupInitialized == false)
				{
					groupInitialized = true;
					saveFile();
					NotificationCenter.getInstance().notify("GroupInitialized");
				}
				checkAllInitialized();
			}
		};
		realAction.start();
	}

	private void initRelations()
	{
		if (relationsInitialized)
		{
			ErrorReporter.reportError();
			return;
		}
		RelationsInitTask realAction = new RelationsInitTask();
		realAction.failureCallback = new TaskCallbacks.FailureCallback()
		{
			@Override
			public void onActionFailed(String userData)
			{
				relationInfoReady = true;
				checkAllInitialized();
			}
		};
		realAction.doneCallback = new TaskCallbacks.DoneCallback()
		{
			@Override
			public void onActionDoneEnd()
			{
				relationInfoReady = true;
				if (relationsInitialized == false)
				{
					relationsInitialized = true;
					saveFile();
					NotificationCenter.getInstance().notify("RelationsInitialzed");
				}
				checkAllInitialized();
			}
		};
		realAction.start();
	}

	public void reset()
	{
		basicInfoReady = false;
		groupInfoReady = false;
		relationInfoReady = false;
		this.userInfoReady = false;

		this.customUserInfoInitialized = false;
		this.groupInitialized = false;
		this.relationsInitialized = false;
		this.extraInfoInitialized = false;
		this.mainPhotoInitialized = false;
		this.sessionSaved = false;

		// Persists the cleared flags before the tasks start, so state saved during login shows
		// these steps as not done.
		this.saveFile();

		// The main photo is not started here, because initMainPhoto needs basicInfoReady; it first
		// runs from retryPendingInits on a later heartbeat.
		initCustomUserInfo();
		initGroups();
		initRelations();
		initExtraInfo();
	}

	public void markAllInitialized()
	{
		// Skips the network steps; checkAllInitialized then saves again and starts a heartbeat
		// unless sessionSaved is already set.
		basicInfoReady = true;
		groupInfoReady = true;
		relationInfoReady = true;
		this.userInfoReady = true;

		this.customUserInfoInitialized = true;
		this.groupInitialized = true;
		this.relationsInitialized = true;
		this.extraInfoInitialized = true;
		this.mainPhotoInitialized = true;

		this.saveFile();
		checkAllInitialized();
	}

	public void markPartialInitialized()
	{
		// Lets the login count as complete now, while retryPendingInits restarts each step whose
		// initialized flag is false; the main photo is included because basicInfoReady is now
		// true.
		basicInfoReady = true;
		groupInfoReady = true;
		relationInfoReady = true;
		this.userInfoReady = true;

		retryPendingInits();
		checkAllInitialized();
	}

	private void retryPendingInits()
	{
		if (!customUserInfoInitialized)
		{
			initCustomUserInfo();
		}
		if (!groupInitialized)
		{
			initGroups();
		}
		if (!relationsInitialized)
		{
			initRelations();
		}
		if (!extraInfoInitialized)
		{
			initExtraInfo();
		}
		if (!mainPhotoInitialized)
		{
			initMainPhoto();
		}
	}

	private void initMainPhoto()
	{
		if (mainPhotoInitialized)
		{
			ErrorReporter.reportError();
			return;
		}
		// Returns quietly until the custom user info step has ended; the next heartbeat calls this
		// method again.
		if (basicInfoReady == false)
		{
			return;
		}
		if (!isLoggedIn())
		{
			ErrorReporter.reportError();
			return;
		}
		// With an empty payload the module is marked done at once, but the request below still
		// runs, and its listener then finds the flag set and does nothing.
		if (ImSession.getInstance().getPayload().length() == 0)
		{
			if (mainPhotoInitialized)
			{
				return;
			}
			mainPhotoInitialized = true;
			ImSession.getInstance().saveFile();
			NotificationCenter.getInstance().notify("MainPhotoModuleInitialized");
		}

		// The listener holds this object, while saves go through the singleton.
		MainPhotoRequestApi.requestMainPhoto(ImSession.getInstance().getUserName(), 20L, new MainPhotoProgressListener(this));
	}

	private void initExtraInfo()
	{
		if (extraInfoInitialized)
		{
			ErrorReporter.reportError();
			return;
		}

		ExtraInfoRequest request = new ExtraInfoRequest();
		request.failureListener = new CommonFailedListener()
		{
			@Override
			public void onCommonFailed(CommonError errorType, long errno, JSONObject data)
			{
				// A failure ends the step but leaves extraInfoInitialized false, so heartbeats
				// retry it.
				userInfoReady = true;
				checkAllInitialized();
			}
		};

		request.successListener = new RecvEndListener()
		{
			@Override
			public void onRecvEnd(JSONObject data)
			{
				userInfoReady = true;
				extraInfoInitialized = true;
				// Saves the current singleton, which is this object unless reinit has replaced it
				// meanwhile.
				ImSession.getInstance().saveFile();
				checkAllInitialized();
			}
		};
		request.start();
	}

	/**
	 * Once every step of a login has ended, the session is saved and one heartbeat retries the
	 * steps that failed; a step that fails again waits for the next beat.
	 */
	public void checkAllInitialized()
	{
		// Example: after reset, sessionSaved is false. When the last of the four tasks ends, this
		// saves and beats once; later task callbacks fall through because sessionSaved is now
		// true.
		if (!sessionSaved && basicInfoReady && groupInfoReady && relationInfoReady
				&& userInfoReady)
		{
			sessionSaved = true;
			saveFile();
			heartbeat();
		}
	}

	public boolean isGroupInfoReadyLoggedIn()
	{
		if (groupInfoReady && loginStatus == IMMyself.LoginStatus.Logined)
		{
			return true;
		}
		return false;
	}

	public boolean isGroupInitializedLoggedIn()
	{
		if (groupInitialized && loginStatus == IMMyself.LoginStatus.Logined)
		{
			return true;
		}
		return false;
	}

	public void setGroupInfoReady(boolean flag)
	{
		groupInfoReady = flag;
	}

	public void clearGroupInitialized(boolean isSucc)
	{
		this.groupInitialized = false;
	}

	private void setPayload(String payload)
	{
		if (payload == null)
		{
			payload = "";
		}
		// A null payload counts as empty, and an unchanged value returns without touching json or
		// rawJson.
		if (payload.equals(this.getPayload()))
		{
			return;
		}
		this.payload = payload;
		try
		{
			// Keeps the payload under key p in json, then rebuilds rawJson from it so both hold
			// the new value.
			json.put("p", this.payload);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			ErrorReporter.reportError();
			return;
		}
		rawJson = json.toString();
	}

	public void setLoginStatus(IMMyself.LoginStatus loginStatus)
	{
		// A repeated status is ignored; listeners receive the previous status as the notification
		// argument.
		if (this.loginStatus == loginStatus)
		{
			return;
		}

		IMMyself.LoginStatus oldLoginStatus = this.loginStatus;
		this.loginStatus = loginStatus;
		NotificationCenter.getInstance().postNotification("IMLoginStatusUpdated", oldLoginStatus);
		ErrorReporter.log("newLoginStatus:" + loginStatus);
	}

	public IMMyself.LoginStatus getLoginStatus()
	{
		return loginStatus;
	}

	public boolean isLoggedIn()
	{
		if (this.loginStatus == IMMyself.LoginStatus.Logined)
		{
			return true;
		}
		return false;
	}

	private Runnable heartbeatRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			heartbeat();
		}
	};

	/**
	 * The heartbeat request and the retries run only when the user is logged in and groups and
	 * relations are ready. The next beat is always rescheduled, until the session is replaced.
	 */
	private void heartbeat()
	{
		ErrorReporter.log("heartbeat");
		ImSession appSession = ImSession.getInstance();
		// A replaced session returns before rescheduling, which ends its beat loop.
		if (this != appSession)
		{
			return;
		}

		if (this.loginStatus == IMMyself.LoginStatus.Logined
				&& appSession.isGroupAndRelationReady())
		{
			HeartbeatRequest request = new HeartbeatRequest();
			request.start();

			// Each beat restarts every step that has not yet succeeded, so a failing step is
			// retried once per beat.
			retryPendingInits();
		}

		// reschedule the next heartbeat
		AppContext.removeCallbacks(heartbeatRunnable);
		AppContext.postDelayed(8 * 10, heartbeatRunnable);
	}

	public boolean removeContactId(long id)
	{
		// Both calls box id to a Long, so remove works by value, not by index.
		if (contactIds.contains(id) == false)
		{
			// An id found only in groupIds breaks the subset rule, so it is dropped and reported,
			// and false is returned.
			if (groupIds.contains(id))
			{
				groupIds.remove(id);
				ErrorReporter.reportError();
			}
			return false;
		}

		contactIds.remove(id);
		groupIds.remove(id);
		return true;
	}

	private ArrayList getContactIds()
	{
		return contactIds;
	}

	public ArrayList getGroupIds()
	{
		return groupIds;
	}

	public void addContactId(long id)
	{
		if (contactIds.contains(id))
		{
			return;
		}
		this.contactIds.add(id);
		// Group membership follows the team type that TeamInfoManager currently reports for the
		// id.
		PrivateTeamInfo teamInfo = TeamInfoManager.getInstance().getTeamInfo(id);

		if (teamInfo.teamType == PrivateTeamInfo.TeamType.Group)
		{
			if (groupIds.contains(id))
			{
				return;
			}
			groupIds.add(id);
		}
	}

	public static void warmUp()
	{
	}

	public void setContactIds(ArrayList ids)
	{
		// Replaces both lists. Every element of ids must be a Long, or the cast below throws.
		// Duplicates in ids stay in contactIds but go into groupIds only once; for example, [5, 5]
		// with 5 a group gives contactIds [5, 5] and groupIds [5].
		contactIds.clear();
		contactIds.addAll(ids);
		groupIds.clear();

		for (Object id : contactIds)
		{
			long longIdTmp = (Long) id;
			PrivateTeamInfo teamInfo = TeamInfoManager.getInstance().getTeamInfo(longIdTmp);

			if (teamInfo.teamType == PrivateTeamInfo.TeamType.Group)
			{
				if (groupIds.contains(longIdTmp))
				{
					continue;
				}
				groupIds.add(longIdTmp);
			}
		}
	}

	public static ImSession getInstance()
	{
		// Double-checked creation under the class lock; the constructor reads saved state and
		// posts the first beat.
		if (instance == null)
		{
			synchronized (ImSession.class)
			{
				if (instance == null)
				{
					instance = new ImSession();
				}
			}
		}
		if (instance == null)
		{
			ErrorReporter.reportError();
		}
		return instance;
	}

	/**
	 * Replaces the singleton unconditionally; the old object no longer hears "heartbeat". Callers
	 * that still hold the old object keep its old flags and lists.
	 */
	private static void recreateInstance()
	{
		synchronized (ImSession.class)
		{
			if (instance != null)
			{
				NotificationCenter.getInstance().unsubscribe("heartbeat", instance.heartbeatObserver);
			}
			instance = new ImSession();
		}
	}
}
