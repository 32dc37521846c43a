/*
 * Maps each protocol command to the numeric id that getValue returns. The ids are grouped by area
 * in tens: session commands 1 to 4, user messages 10 to 12, files 20 and 21, user info in the 30s,
 * photos in the 40s, relations in the 50s, groups in the 60s, the around list at 70, and server
 * pushes from 100.
 */
package app.im.command;

/**
 * The commands of the wire protocol. A request carries its command id, a reply carries the
 * request's sequence number, and a push carries one of the IM_PUSH_CMD ids.
 */
public enum CommandType {
	IM_CMD_REGISTER(1),
	IM_CMD_LOGIN(2),
	IM_CMD_HEARTBEAT(3),
	IM_CMD_EXTRA_INFO(4),
	IM_CMD_SEND_USER_MSG(10),
	IM_CMD_FETCH_USER_MSG(11),
	IM_CMD_REPORT_USER_MSG(12),
	IM_CMD_UPLOAD_FILE(20),
	IM_CMD_DOWNLOAD_FILE(21),
	IM_CMD_GET_CUSTOM_USER_INFO(30),
	IM_CMD_SET_CUSTOM_USER_INFO(31),
	IM_CMD_SET_MAIN_PHOTO(40),
	IM_CMD_GET_MAIN_PHOTO(41),
	IM_CMD_LOAD_LIST(50),
	IM_CMD_FRIEND_REQUEST(51),
	IM_CMD_AGREE_FRIEND_REQUEST(52),
	IM_CMD_REJECT_FRIEND_REQUEST(53),
	IM_CMD_REMOVE_FRIEND(54),
	IM_CMD_MOVE_TO_BLACKLIST(55),
	IM_CMD_REMOVE_FROM_BLACKLIST(56),
	IM_CMD_GROUP_LIST(60),
	IM_CMD_SEND_TEAM_MSG(61),
	IM_CMD_AROUND_LIST(70),
	IM_PUSH_CMD_IM_USER_MSG(100),
	IM_PUSH_CMD_IM_TEAM_MSG(101),
	IM_PUSH_CMD_SYSTEM_MSG(102),
	IM_PUSH_CMD_LOGIN_CONFLICT(103);

	/**
	 * The numeric id; every constant has a different one, so an id names exactly one command.
	 */
	private final int value;

	CommandType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
