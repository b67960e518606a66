/*
 * Opens the ActiveAndroid database woozai.db at schema version 32 and moves rows from an older
 * schema into the current tables. The static synchronized methods share the initialized flag: init
 * does its work once until dispose clears the flag, and migrate acts only after init. init probes
 * for the old user table and registers the old Migrate tables beside the current DB tables only
 * when that probe succeeds. It then makes sure the wallet table exists, and migrateData copies
 * each old table into its current counterpart and empties the old one.
 */
package com.sysato.me.dao;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.sysato.me.model.persistence.DBFriendShip;
import com.sysato.me.model.persistence.DBGroupInfo;
import com.sysato.me.model.persistence.DBGroupMemberInfo;
import com.sysato.me.model.persistence.DBMessage;
import com.sysato.me.model.persistence.DBNewFriend;
import com.sysato.me.model.persistence.DBPublish;
import com.sysato.me.model.persistence.DBRemoteMediaFile;
import com.sysato.me.model.persistence.DBUserInfo;
import com.sysato.me.model.persistence.DBUserSettings;
import com.sysato.me.model.persistence.DBUserWallet;
import com.sysato.me.model.persistence.DBVoteOption;
import com.sysato.me.model.persistence.MigrateFriendShip;
import com.sysato.me.model.persistence.MigrateGroupInfo;
import com.sysato.me.model.persistence.MigrateMediaFile;
import com.sysato.me.model.persistence.MigrateMessage;
import com.sysato.me.model.persistence.MigrateUserInfo;
import com.sysato.me.util.log.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

	private static boolean initialized = false;
	
	/**
	 * Calls made while already initialized return at once. The flag is set only at the very end,
	 * so an exception thrown earlier leaves it false and the next call starts over.
	 */
	public static synchronized void init(Context context) {
		if (!initialized) {
			// Both flags start true and are cleared below: migrate when there is no database file
			// yet, and migrateSucc when the old user table cannot be read.
			boolean migrate = true;
	        boolean migrateSucc = true;
	        File file = context.getDatabasePath("woozai.db");

	        Configuration.Builder builder = new Configuration.Builder(context)
	        .setDatabaseName("woozai.db")
	        .setDatabaseVersion(32);
	        
	        // With no file on disk there is nothing to migrate, so the probe is skipped and only
	        // the current tables are registered.
	        if (!file.exists()) {
	        	migrate = false;
	        }

	        // Probe the old schema; the migration tables are only registered if it can be read
	        if (migrate) {
	    		builder.setModelClasses(MigrateUserInfo.class);
	    		// This temporary setup holds just the old user model and is used only for the
	    		// probing select.
	    		ActiveAndroid.initialize(builder.create(), true);
	    		 
	            try {
	                new Select().from(MigrateUserInfo.class).execute();
	            } catch (Exception e) {
	                e.printStackTrace();
	                // A throwing select is taken to mean the old schema is absent, so the old
	                // tables will not be registered.
	                migrateSucc = false;
	            }

	    		// The probe setup is torn down so the real configuration below can be passed to
	    		// initialize afresh.
	    		ActiveAndroid.dispose();
	        }

	        // A new builder is made so the final set of model classes is chosen apart from the
	        // probing setup.
	        builder = new Configuration.Builder(context)
	        .setDatabaseName("woozai.db")
	        .setDatabaseVersion(32);
	        
	        if (!migrate || !migrateSucc) {
	    		builder.setModelClasses(DBUserInfo.class, 
	    	    		DBUserSettings.class, 
	    	    		DBFriendShip.class, 
	    	    		DBNewFriend.class, 
	    	    		DBGroupInfo.class, 
	    	    		DBPublish.class, 
	    	    		DBRemoteMediaFile.class,
	    	    		DBVoteOption.class,
	    	    		DBGroupMemberInfo.class,
	    	    		DBMessage.class,
	    	    		DBUserWallet.class);
	        } else {
	    		// The old Migrate tables are also registered, but only in this branch, where the
	    		// file existed and the probe read the old user table, so that migrateData can
	    		// select and delete from them.
	    		builder.setModelClasses(DBUserInfo.class, 
	    	            DBUserSettings.class, 
	    	            DBFriendShip.class, 
	    	            DBNewFriend.class,         
	    	            DBGroupInfo.class, 
	    	            DBPublish.class,
	    	            DBRemoteMediaFile.class,
	    	            DBVoteOption.class,
	    	            DBGroupMemberInfo.class,
	    	            DBMessage.class,
	    	            DBUserWallet.class,
	    	            MigrateFriendShip.class,
	    	            MigrateGroupInfo.class,
	    	            MigrateMediaFile.class,
	    	            MigrateMessage.class,
	    	            MigrateUserInfo.class);
	        }
	        ActiveAndroid.initialize(builder.create(), true);

            // This runs after initialize because it issues queries through the configured
            // database.
            ensureWalletTable();
	    	
	    	initialized = true;
			LogManager.info("WZDatabase", "DB inited.");
		}
	}

    // Creates the wallet table when an existing database does not have it yet
    private static void ensureWalletTable() {
        // If the select on DBUserWallet throws, the table is created with raw SQL. An error from
        // that CREATE is not caught here, so it propagates out of init before initialized is set.
        try {
            new Select().from(DBUserWallet.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
            ActiveAndroid.execSQL("CREATE TABLE user_wallet (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, pay_pwd_inited INTEGER, amount INTEGER, withdraw_min INTEGER, withdraw_max INTEGER, withdraw_times INTEGER);");
        }
    }

	/**
	 * Does nothing unless init has completed; clearing the flag lets a later init configure the
	 * database again.
	 */
	public static synchronized void dispose() {
		if (initialized) {
			ActiveAndroid.dispose();
			initialized = false;
			LogManager.info("WZDatabase", "DB de-inited.");
		}
	}
	
	/**
	 * Does nothing before init. migrateData relies on the Migrate tables, which init registers
	 * only when the old schema was found.
	 */
	public static synchronized void migrate() {
		if (initialized) {
			migrateData();
		}
	}
	
	/**
	 * Handles users, messages, friendships, groups and media files in that order, using the same
	 * steps for each: read all old rows, convert them, then save the converted rows and delete the
	 * old ones in one transaction. For example, three old user rows become three saved DBUserInfo
	 * rows, and the old user table is emptied in the same commit. An exception inside a section
	 * rolls back only that section and, as it escapes the method, stops the later ones, while
	 * earlier sections stay committed.
	 */
	private static void migrateData() {
        LogManager.debug("WZDatabase", "Migrate DB to version 2.");

		List<MigrateUserInfo> migrateUserList = null;
		try {
            // A failed read leaves the list null, so this section is skipped instead of aborting
            // the whole migration.
            migrateUserList = new Select().from(MigrateUserInfo.class).execute();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        if (null != migrateUserList && !migrateUserList.isEmpty()) {
            List<DBUserInfo> userList = new ArrayList<DBUserInfo>();

            // All rows are converted before the transaction opens, so a conversion error leaves
            // both tables untouched.
            for (MigrateUserInfo migrateUser : migrateUserList) {
            	userList.add(migrateUser.convertUserInfo());
            }

            ActiveAndroid.beginTransaction();
            try {
                for (DBUserInfo user : userList) {
                	user.save();
                }

                new Delete()
                .from(MigrateUserInfo.class)
                .execute();
                // This is reached only if every save and the delete succeeded. Otherwise
                // endTransaction in the finally block rolls back, keeping the old rows for a later
                // run.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        List<MigrateMessage> migrateMessageList = null;
        try {
        	migrateMessageList = new Select().from(MigrateMessage.class).execute();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        // An empty or unreadable old message table means nothing is written or deleted for
        // messages.
        if (null != migrateMessageList && !migrateMessageList.isEmpty()) {
            List<DBMessage> messageList = new ArrayList<DBMessage>();

            for (MigrateMessage migrateMessage : migrateMessageList) {
            	messageList.add(migrateMessage.convertDbMessage());
            }

            ActiveAndroid.beginTransaction();
            try {
                for (DBMessage message : messageList) {
                	message.save();
                }

                new Delete()
                .from(MigrateMessage.class)
                .execute();
                
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        List<MigrateFriendShip> migrateFriendShipList = null;
		try {
            migrateFriendShipList = new Select().from(MigrateFriendShip.class).execute();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        if (null != migrateFriendShipList && !migrateFriendShipList.isEmpty()) {
            List<DBFriendShip> friendShipList = new ArrayList<DBFriendShip>();

            for (MigrateFriendShip migrateFriendShip : migrateFriendShipList) {
            	friendShipList.add(migrateFriendShip.convertFriendShip());
            }

            ActiveAndroid.beginTransaction();
            try {
                for (DBFriendShip friendShip : friendShipList) {
                	friendShip.save();
                }

                // The old rows are deleted in the same transaction as the saves, so once this
                // commits a later run cannot copy them twice.
                new Delete()
                .from(MigrateFriendShip.class)
                .execute();
                
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        List<MigrateGroupInfo> migrateGroupList = null;
		try {
			migrateGroupList = new Select().from(MigrateGroupInfo.class).execute();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        if (null != migrateGroupList && !migrateGroupList.isEmpty()) {
            List<DBGroupInfo> groupList = new ArrayList<DBGroupInfo>();

            for (MigrateGroupInfo migrateGroup: migrateGroupList) {
            	groupList.add(migrateGroup.convertGroupInfo());
            }

            ActiveAndroid.beginTransaction();
            try {
                for (DBGroupInfo group : groupList) {
                	group.save();
                }

                new Delete()
                .from(MigrateGroupInfo.class)
                .execute();
                
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        List<MigrateMediaFile> migrateFileList = null;
		try {
			migrateFileList = new Select().from(MigrateMediaFile.class).execute();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        if (null != migrateFileList && !migrateFileList.isEmpty()) {
            List<DBRemoteMediaFile> mediaFileList = new ArrayList<DBRemoteMediaFile>();

            for (MigrateMediaFile migrateFile: migrateFileList) {
            	mediaFileList.add(migrateFile.convertMediaFile());
            }

            ActiveAndroid.beginTransaction();
            try {
                for (DBRemoteMediaFile mediaFile : mediaFileList) {
                	mediaFile.save();
                }

                new Delete()
                .from(MigrateMediaFile.class)
                .execute();
                
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
	}
}
