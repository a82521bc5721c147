/*
 * Callbacks reporting VK connection results, logout outcomes and intermediate progress.
 */
package ru.gartador.social.vkontakte;

public interface VKConnectListener {

	void connectFinish(VKInfo info);
	
	void logoutComplete();

	void logoutError(String message);

	void partDone();

}
