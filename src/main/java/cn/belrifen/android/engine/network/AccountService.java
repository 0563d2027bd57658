package cn.belrifen.android.engine.network;

import android.util.Log;

import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.api.client.exception.BelrifenServerException;
import cn.belrifen.android.manager.AppManager;
import cn.belrifen.android.util.Utils;

/**
 *用户信息
 *
 *
 */
public class AccountService {
	/**
	 * 获取用户信息
	 * 
	 * @return
	 * 
	 * @throws BelrifenException
	 */
	public static BelrifenAPI.Account getAccount() throws BelrifenException {
		BelrifenAPI.Account account = null;
		try {
			// Server errors are rethrown as a new BelrifenServerException with the same error, and
			// other errors are wrapped, so callers can tell the two apart with instanceof.
			account = 
					AppManager.getInstance().getApi().accountInfo();
		} catch (BelrifenException e) {
			Log.w(Utils.class.getName(), e.getMessage(),e);
			if (e instanceof BelrifenServerException) {
				BelrifenServerException httpError = (BelrifenServerException) e;
				throw new BelrifenServerException(httpError.error);
			} else {
				throw new BelrifenException(e);
			}			
		}
		return account;
	}
}
