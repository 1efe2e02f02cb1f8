package com.torvevia.erps.psft.epm.securitybridge;

/**
 * The <CODE>BORepositoryUtils</CODE> class
 * 
 * This class contains constants for comparing names from the repository.
 */
public class BORepositoryUtils {

	/**
	 * The class holds no state; callers read the static constants through the class name. The
	 * constants are final, so Java inlines them and changing one means recompiling every class
	 * that reads it.
	 */
	public BORepositoryUtils() {
	}

	/**
	 * The {@link #IGNORE_CASE_USERNAME} constant identifies whether the case of
	 * the username is ignored.
	 * <p>
	 * 
	 * Note: This can be modified to suit the target environment.
	 */
	public static final boolean IGNORE_CASE_USERNAME = true;

	/**
	 * The {@link #IGNORE_CASE_TABLENAME} constant identifies whether the case of
	 * the table name is ignored.
	 * <p>
	 * 
	 * Note: This can be modified to suit the target environment.
	 */
	public static final boolean IGNORE_CASE_TABLENAME = true;

	/**
	 * The {@link #IGNORE_CASE_FIELDNAME} constant identifies whether the case of
	 * the field name is ignored.
	 * <p>
	 * 
	 * Note: This can be modified to suit the target environment.
	 */
	public static final boolean IGNORE_CASE_FIELDNAME = true;

}
