package ru.gartador.social.facebook;

/**
 * Facebook connect listener.
 */
public interface FBConnectListener {
	
	/**
	 * Facebook connection finished.
	 * @param info
	 */
	void fbConnectFinish(FacebookInfo info);

	/**
	 * Part of processing connection done.
	 */
	void fbPartDone();
	
	/**
	 * Facebook logout completed.
	 */
	void fbLogoutComplete();
	
	/**
	 * Error occured when facebook logout executed.
	 * @param errorMessage
	 */
	void fbLogoutError(String errorMessage);
	
}
