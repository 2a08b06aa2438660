package com.lanralor.base.lib;

/**
 * Channel entry points a game reaches through its messages; each takes the whole message text.
 */
public interface IGDPluginChannel {

	/**
	 * GDGameService finds these methods by name through reflection, so renaming one breaks
	 * routing.
	 */
	void login(String msg);

	void logout(String msg);

	void pay(String msg);

	void exit(String msg);

	void openUserCenter(String msg);

	void updateUserInfo(String msg);

	void setToolBarVisible(String msg);
}
