/*
 * Holds one paged, ordered list of signup entries with a total and a next-page cursor. Entries are
 * unique by getId because both add methods skip ids already present. Lookups and additions lock on
 * the list object.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;
import java.util.List;

public class SignupUserList {

	private int                    total;
	private String                 nextPage;
	private List<WZSignupUser>     signupUsers = new ArrayList<WZSignupUser>();

	/**
	 * Keeps total; only the entries and the cursor are cleared.
	 */
	public void reset() {
		synchronized ( signupUsers ) {
			signupUsers.clear();
		}
		nextPage = null;
	}

	public void setTotal( int total ) {
		this.total = total;
	}

	public int getTotal() {
		return this.total;
	}

	public int getCount() {
		return signupUsers.size();
	}

	public String getNextPage() {
		return nextPage;
	}

	public void setNextPage( String nextPage ) {
		this.nextPage = nextPage;
	}

	public boolean isEmpty() {
		return this.signupUsers.isEmpty();
	}

	/**
	 * Returns up to count entries after the one whose id is startUserId, or from the start when
	 * that is null. With ids 10, 20, 30, 40, a start of 20 and a count of 5, startPos is 2 and
	 * endPos is clipped to 4, giving 30 and 40. An empty list, an unknown id or a start at the
	 * last entry returns null.
	 */
	public List<WZSignupUser> getSignupUsers( Long startUserId,
	        int count ) {
		if ( !signupUsers.isEmpty() ) {
			List<WZSignupUser> result = new ArrayList<WZSignupUser>();

			synchronized ( signupUsers ) {
				int startPos = 0;
				if ( startUserId != null ) {
					startPos = indexAfterSignupUser( startUserId );
					if ( startPos < 0 ) return null;
				}

				if ( startPos != signupUsers.size() ) {

					int endPos = startPos + count;
					if ( endPos > signupUsers.size() ) endPos = signupUsers
					        .size();
					for ( int i = startPos; i < endPos; i++ ) {
						result.add( signupUsers.get( i ) );
					}

					return result;
				}
			}
		}
		return null;
	}

	public WZSignupUser getCheckIn( long checkInId ) {
		synchronized ( signupUsers ) {

			for ( WZSignupUser user : signupUsers ) {
				if ( user.getId() == checkInId ) {
					return user;
				}
			}

			return null;
		}
	}

	public WZSignupUser getCheckInByUserId( long userId ) {
		synchronized ( signupUsers ) {

			for ( WZSignupUser user : signupUsers ) {
				if ( user.getUser() != null && user.getUser().getUserId() == userId ) {
					return user;
				}
			}

			return null;
		}
	}

	public void addFront( WZSignupUser user ) {
		if ( user != null ) {
			synchronized ( signupUsers ) {
				if ( indexAfterSignupUser( user.getId() ) < 0 ) {
					signupUsers.add( 0, user );
				}
			}
		}
	}

	public void appendUsers( List<WZSignupUser> users ) {
		if ( users != null && !users.isEmpty() ) {
			synchronized ( signupUsers ) {
				for ( WZSignupUser user : users ) {
					// Entries added earlier in the same loop are checked too, so duplicates inside
					// the batch are dropped.
					if ( indexAfterSignupUser( user.getId() ) < 0 ) {
						signupUsers.add( user );
					}
				}
			}
		}
	}

	public boolean hasCheckInAfter( long userId ) {
		synchronized ( signupUsers ) {
			int pos = indexAfterSignupUser( userId );
			// True only when the matched entry exists and is not the last one.
			return ( pos < 0 || pos >= signupUsers.size() ) ? false : true;
		}
	}

	// returns the position just after the matching entry, or -1 if none matches
	private int indexAfterSignupUser( long userId ) {
		int i = 0;
		for ( WZSignupUser user : signupUsers ) {
			i++;
			if ( user.getId() == userId ) {
				return i;
			}
		}
		return -1;
	}
	
	public List<WZSignupUser> getSignupUsers() {
		// Returns the list itself, not a copy.
		return signupUsers;
	}

	public void setSignupUsers(List<WZSignupUser> signupUsers) {
		this.signupUsers = signupUsers;
	}
}
