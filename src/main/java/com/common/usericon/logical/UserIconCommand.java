package com.common.usericon.logical;

/**
 * Values shared by the screens that pick and crop a user icon.
 */
public class UserIconCommand {

	/**
	 * Request code of the camera intent.
	 */
	public static final int TAKE_PICTURE = 1;

	/**
	 * Cache file name of the icon cropped during sign-up, uploaded once the account exists.
	 */
	public static final String REG_FILE_NAME = "register_user_icon.jpg";
}
