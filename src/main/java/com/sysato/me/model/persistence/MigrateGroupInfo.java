/*
 * Maps the group table of the older database and converts each row into a new, unsaved
 * DBGroupInfo, with all eleven columns copied one to one.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Group table of the version 1 database, read only by DatabaseManager.migrate.
 */
@Table(id = "_id", name = "woo_group")
public class MigrateGroupInfo extends Model {
	@Column(name = "group_id")
	public Long _group_id;
	@Column(name = "owner_id")
	public Long _owner_id;
	@Column(name = "group_owner_id")
	public Long _group_owner_id;
	@Column(name = "name")
	public String _name;
	@Column(name = "type")
	public Integer _type;
	@Column(name = "icon")
	public String _icon;
	@Column(name = "description")
	public String _description;
	@Column(name = "max_member")
	public Integer _max_member;
	@Column(name = "member_count")
	public Integer _member_count;
	@Column(name = "create_time")
	public String _create_time;
	@Column(name = "update_time")
	public String _update_time;

	/**
	 * Only the columns are copied, not the old row id. The new row is therefore matched to the old
	 * one by _group_id rather than by _id.
	 */
	public DBGroupInfo convertGroupInfo() {
		DBGroupInfo group = new DBGroupInfo();
		group._group_id = _group_id;
		group._owner_id = _owner_id;
		group._group_owner_id = _group_owner_id;
		group._name = _name;
		group._type = _type;
		group._icon = _icon;
		group._description = _description;
		group._max_member = _max_member;
		group._member_count = _member_count;
		group._create_time = _create_time;
		group._update_time = _update_time;
		return group;
	}
}
