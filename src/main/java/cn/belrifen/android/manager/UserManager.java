/*
 * Supplies the current user as a cached User. When the site is online it fetches the account,
 * saves the uid, switches the reader database to a per-user name while it still has the default
 * name, and writes name and space figures into OptionTable. When offline it rebuilds the User from
 * those stored figures, so an earlier online refresh is what makes offline data available.
 */
package cn.belrifen.android.manager;

import cn.belrifen.android.api.client.BelrifenAPI;
import cn.belrifen.android.api.client.exception.BelrifenException;
import cn.belrifen.android.datasets.OptionTable;
import cn.belrifen.android.datasets.ReaderDatabase;
import cn.belrifen.android.engine.network.AccountService;
import cn.belrifen.android.model.User;

/**
 * 用户管理类,该类负责用户相关信息的获取
 * 
 * 
 */
public class UserManager {

    private static UserManager sInstance;
    private User user;

    public static UserManager getInstance() {
        if (sInstance == null) {
            // Creation locks on this class, the same monitor AppManager and SiteManager use.
            synchronized (UserManager.class) {
                if (sInstance == null) {
                    sInstance = new UserManager();
                }
            }
        }
        return sInstance;
    }

    private UserManager() {
    }

    /**
     * 获取用户对象,用于获取用户当前信息
     * @see User
     * @return  用户当前信息
     * @throws BelrifenException
     */
    public User getUser() throws BelrifenException {
        if (user == null) {
            // Both branches of refresh assign a User, so the result is non-null unless refresh
            // throws.
            refresh();
        }
        return user;
    }

    /**
     * 刷新用户对象,该方法会跟新用户相关信息如：昵称，总空间，已使用空间
     * @throws BelrifenException
     */
    public void refresh() throws BelrifenException {
    	// getSite may itself contact the server on its first call.
    	if(!SiteManager.getInstance().getSite().isOnline()){
    	   user = initAccInfo4DB();
    	}else{
    	   user = account2User(AccountService.getAccount());
    	}
    }

    public User getUserForDB(){
    	return initAccInfo4DB();
    }
    
    /**
     * 将 Account 转换成 User
     * 
     * @param account
     * @return
     */
    public User account2User(BelrifenAPI.Account account) {
    	User user = new User();
        // A null account gives an empty User and stores nothing.
        if(account!=null){
    	MiniSharePre.setUid(account.uid);
    	// The switch applies only while DB_NAME equals _belrifen.db and the saved uid is
    	// non-empty; with uid 42, setDBName receives 42 and getDatabase is then called.
    	if(ReaderDatabase.DB_NAME.equals("_belrifen.db")&&!MiniSharePre.getUid().equals("")&&MiniSharePre.getUid()!=null){
    		ReaderDatabase.setDBName(MiniSharePre.getUid());
    		ReaderDatabase.getDatabase();
    	}
    	user.setUid(account.uid);
        user.setUserName(account.userName);
        user.setDisplayName(account.displayName);
        user.setUsedSpace(account.usedSpace);
        user.setSpace(account.space);
        OptionTable.addOrUpdate("userName", user.getUserName());
        OptionTable.addOrUpdate("displayName", user.getDisplayName());
        // Sizes are stored as decimal text and read back with Long.valueOf in initAccInfo4DB.
        OptionTable.addOrUpdate("usedSpace", String.valueOf(user.getUsedSpace()));
        OptionTable.addOrUpdate("space", String.valueOf(user.getSpace()));
        }
        return user;
    }
    
    public User initAccInfo4DB(){
        User user = new User();
    	String userName = OptionTable.getValue("userName");
	    String displayName = OptionTable.getValue("displayName");
	    String usedSpace = OptionTable.getValue("usedSpace");
	    String space = OptionTable.getValue("space");
	    
	    // Null or empty stored values leave the User's defaults in place; text that is not a whole
	    // number, such as 1.5, makes Long.valueOf throw NumberFormatException.
	    if(userName!=null&&!"".equals(userName)){
	    	user.setUserName(userName);
	    }
	    if(displayName!=null&&!"".equals(displayName)){
	    	user.setDisplayName(displayName);
	    }
	    if(usedSpace!=null&&!"".equals(usedSpace)){
	    	user.setUsedSpace(Long.valueOf(usedSpace));
	    }
	    if(space!=null&&!"".equals(space)){
	    	user.setSpace(Long.valueOf(space));
	    }
    	
    	return user;
    }
}
