/*
 * Selects a sync action from a command subtype and hands both parsing and execution to it.
 * parseArgs takes the subtype from the second "_"-separated field of from, or from the first
 * event's command type, then creates a ContactSyncAction for 200 or a GroupSyncAction for 201 and
 * calls parse. executeSync passes the callback to that action, so parseArgs must run first.
 */
package cn.jpush.im.android.helpers.notify;

import cn.jpush.im.android.helpers.notify.action.ContactSyncAction;
import cn.jpush.im.android.helpers.notify.action.GroupSyncAction;
import cn.jpush.im.android.helpers.notify.action.SyncAction;
import cn.jpush.im.android.proto.im.JPushProtocol;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

/**
 * 根据事件类型生成相应的handler来处理后续工作
 */
public class SyncCommandHelper extends BaseEventHandler {
	private static final String[] strings;
	private static final String tag = SyncCommandHelper.class.getSimpleName();
	/**
	 * Set by parseArgs and used by executeSync; while it is null, executeSync does nothing.
	 */
	private SyncAction handler = null;

	static {
		//解码字符串常量
		String[] encoded = new String[] {"|FG\003:~F\014\016:dEM\0031)\\U\03503\010", "kIHM6fEA\014;m\010X\024%l\010E\003uoZC\000"};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 40;
				break;
			case 2:
				key = 44;
				break;
			case 3:
				key = 109;
				break;
			default:
				key = 85;
				break;
			}
			chars[pos] = (char) (key ^ chars[pos]);
		}
		return new String(chars).intern();
	}

	@Override
	protected final void parseArgs(String from, List<JPushProtocol.EventNotification> evtList, int evtType, boolean parseFromCache) {
        // Stays 0 when from is null and there are no events, or when the field is not numeric. A
        // subtype of 0 ends in the warning branch.
        int subType = 0;
        try {
            if (from != null) {
            	subType = Integer.parseInt(from.split("_")[1]);
            } else if (evtList != null && !evtList.isEmpty()){
                subType = (int) evtList.get(0).getCommandType();
            }
        } catch (NumberFormatException e) {
        	Logger.error(tag, strings[1]);
        }
        switch (subType) {
		case 200:
			handler = new ContactSyncAction(evtList);
			break;
		case 201:
			handler = new GroupSyncAction(evtList);
			break;
		default:
			Logger.warn(tag, strings[0] + subType);
			break;
		}
        if (handler != null) {
        	handler.parse();
        }
	}

	@Override
	protected final void executeSync(List<JPushProtocol.EventNotification> events, boolean isFromCache, final BasicCallback callback) {
		if (handler != null) {
			handler.execute(callback);
		}
	}

	/**
	 * Only the two subtypes handled in parseArgs, 200 and 201, are valid.
	 */
	static boolean isValidCommandType(int evtType) {
        return evtType >= 200 &&
        		evtType <= 201;
    }
}
