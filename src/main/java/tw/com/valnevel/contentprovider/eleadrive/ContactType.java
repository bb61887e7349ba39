package tw.com.valnevel.contentprovider.eleadrive;

/**
 * Kind of a contact; a contact's "sub_type" is the ordinal.
 */
public enum ContactType {
	/** A contact that is an account user; its "user" holds the user. */
	USER,
	/** A contact from the phone book; its name is "phonecontact_display_name". */
	PHONE
}
