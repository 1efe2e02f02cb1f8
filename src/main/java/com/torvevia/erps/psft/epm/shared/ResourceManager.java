package com.torvevia.erps.psft.epm.shared;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

/**
 * Manages resource information by reading from a bundle. The bundle
 * is selected at runtime based on the stored user locale preference,
 * or the default locale when none is stored.
 */
public class ResourceManager
{
    /** Logger for this class */
    private static ILogger logger = LoggerManager.getLogger( ResourceManager.class );

    /** Resource bundle name **/
    private static final String RESOURCE_BUNDLE = "com.torvevia.erps.psft.epm.shared.EPMSecurityBridge";

    /**
     * Resource key for page description for roles page.
     */
    public static final String ROLES_PAGE_DESCRIPTION = "roles.page.description";
    /**
     * Resource key for role label next to the drop down for boe group.
     */
    public static final String ROLES_PAGE_BOE_ROLE = "roles.page.boe.role";
    /**
     * Resource key for role label next to the drop down for ps role
     */
    public static final String ROLES_PAGE_PEOPLESOFT_ROLE = "roles.page.peoplesoft.role";
    /**
     * Resource key for page description for BOE connection page.
     */
    public static final String BOE_CONNECTION_PAGE_DESCRIPTION = "BOE.connection.page.description";
    /**
     * Resource key for system label next to the text box for boe system.
     */
    public static final String BOE_CONNECTION_PAGE_SYSTEM = "BOE.connection.page.system";
    /**
     * Resource key for user name label next to the text box for boe user name.
     */
    public static final String BOE_CONNECTION_PAGE_USERNAME = "BOE.connection.page.username";
    /**
     * Resource key for password label next to the text box for boe password.
     */
    public static final String BOE_CONNECTION_PAGE_PASSWORD = "BOE.connection.page.password";
    /**
     * Resource key for authentication label next to the drop down for boe authentication.
     */
    public static final String BOE_CONNECTION_PAGE_AUTHENTICATION = "BOE.connection.page.authentication";
    /**
     * Resource key for title for error box for BOE connection page.
     */
    public static final String BOE_CONNECTION_PAGE_ERROR_TITLE = "BOE.connection.page.error.title";
    /**
     * Resource key for message for error box for BOE connection page.
     */
    public static final String BOE_CONNECTION_PAGE_ERROR_MESSAGE = "BOE.connection.page.error.message";
    /**
     * Resource key for common page description for open and new pages.
     */
    public static final String OPEN_NEW_PAGE_DESCRIPTION = "OpenNewPage.description";
    /**
     * Resource key for description for new radio button.
     */
    public static final String OPEN_NEW_PAGE_NEW = "OpenNewPage.new";
    /**
     * Resource key for description for open radio button.
     */
    public static final String OPEN_NEW_PAGE_OPEN = "OpenNewPage.open";
    /**
     * Resource key for browse button text.
     */
    public static final String BROWSE = "browse";
    /**
     * Resource key for message when no file is specified for open radio button.
     */
    public static final String OPEN_NEW_PAGE_ERROR_FILE_NOT_SPECIFIED_MESSAGE = "OpenNewPage.error.file.not.specified.message";
    /**
     * Resource key for title when no file is specified for open radio button.
     */
    public static final String OPEN_NEW_PAGE_ERROR_FILE_NOT_SPECIFIED_TITLE = "OpenNewPage.error.file.not.specified.title";
    /**
     * Resource key for title when file does not exist for open radio button.
     */
    public static final String OPEN_NEW_PAGE_ERROR_FILE_NOT_EXIST_TITLE = "OpenNewPage.error.file.not.exist.title";
    /**
     * Resource key for message when file does not exist for open radio button.
     */
    public static final String OPEN_NEW_PAGE_ERROR_FILE_NOT_EXIST_MESSAGE = "OpenNewPage.error.file.not.exist.message";
    /**
     * Resource key for title when file cannot be opened for open radio button.
     */
    public static final String OPEN_NEW_PAGE_ERROR_FILE_CANNOT_OPEN_TITLE = "OpenNewPage.error.file.cannot.open.title";
    /**
     * Resource key for message file cannot be opened for open radio button.
     */
    public static final String OPEN_NEW_PAGE_ERROR_FILE_CANNOT_OPEN_MESSAGE = "OpenNewPage.error.file.cannot.open.message";
    /**
     * Resource key for message when an existing purple ribbon is reopened with a different login id/pass.
     */
    public static final String OPEN_NEW_PAGE_WARNING_CHANGE_PL_MESSAGE = "OpenNewPage.warning.change.pl.message";
    /**
     * Resource key for title when an existing purple ribbon is reopened with a different login id/pass.
     */
    public static final String OPEN_NEW_PAGE_WARNING_CHANGE_PL_TITLE = "OpenNewPage.warning.change.pl.title";
    /**
     * Resource key for ok button text.
     */
    public static final String OK = "ok";
    /**
     * Resource key for view details button text.
     */
    public static final String ERROR_HANDLER_VIEW_DETAILS = "ErrorHandler.view.details";
    /**
     * Resource key for launcher file not found message.
     */
    public static final String LAUNCHER_FILE_NOT_FOUND = "Launcher.file.not.found";
    /**
     * Resource key for language pack file not found message
     */
    public static final String LANGUAGEPACKS_FILE_NOT_FOUND = "LanguagePack.file.not.found";
    /**
     * Resource key for parameter not correct message
     */
    public static final String PARAMETER_NOT_CORRECT = "Parameter.not.correct";      
    /**
     * Resources key for confirmation dialog when exit button is clicked
     */
    public static final String WIZARD_CONTROLLER_EXIT_CONFIRM_MESSAGE = "WizardController.exit.confirm.message";
    /**
     * Resources key for title of confirmation dialog when exit button is clicked
     */
    public static final String WIZARD_CONTROLLER_EXIT_CONFIRM_TITLE = "WizardController.exit.confirm.title";
    /**
     * Resources key for text of the prev button
     */
    public static final String WIZARD_CONTROLLER_PREV_BUTTON_TEXT = "WizardController.prev.button.text";
    /**
     * Resources key for text of the next button
     */
    public static final String WIZARD_CONTROLLER_NEXT_BUTTON_TEXT = "WizardController.next.button.text";
    /**
     * Resources key for text of the exit button
     */    
    public static final String WIZARD_CONTROLLER_EXIT_BUTTON_TEXT = "WizardController.exit.button.text";
    /**
     * Resources key for title of the wizard
     */
    public static final String WIZARD_CONTROLLER_TITLE = "WizardController.title";
    /**
     * Resources key for text inside the button which can be clicked to add files
     */    
    public static final String CLASSPATH_PANEL_ADD_BUTTON_TEXT = "ClassPathPanel.add.button.text";    
    /**
     * Resources key for text inside the button which can be clicked to remove a file
     */    
    public static final String CLASSPATH_PANEL_REMOVE_BUTTON_TEXT = "ClassPathPanel.remove.button.text";    
    /**
     * Resources key for text inside the button which can be clicked to move the selected file in the table up
     */    
    public static final String CLASSPATH_PANEL_UP_BUTTON_TEXT = "ClassPathPanel.up.button.text";    
    /**
     * Resources key for text inside the button which can be clicked to move the selected file in the table down
     */    
    public static final String CLASSPATH_PANEL_DOWN_BUTTON_TEXT = "ClassPathPanel.down.button.text";
    /**
     * Resources for description of the file dialog displayed when adding new libraries to classpath
     */
    public static final String CLASSPATH_PANEL_LIBRARY_FILTER_DESCRIPTION = "ClassPathPanel.library.filter.description";
    /**
     * Resources key for description text of the classpath preview panel
     */
    public static final String CLASSPATHPREVIEWPAGE_DESCRIPTION = "ClassPathPreviewPage.description";
    /**
     * Resources key for description text of the database classpath page
     */    
    public static final String DBCLASSPATH_DESCRIPTION = "DBClassPathPage.description";
    /**
     * Resources key for label text of the database drop down
     */
    public static final String DBCLASSPATH_DATABASE = "DBClassPathPage.database";
    /**
     * Resources key for error title in DBClassPathPage
     */
    public static final String DBCLASSPATH_ERROR_CONNECT_TITLE = "DBClassPathPage.error.connect.title";
    /**
     * Resources key for error message in DBClassPathPage
     */
    public static final String DBCLASSPATH_ERROR_CONNECT_MESSAGE = "DBClassPathPage.error.connect.message";
    /**
     * Resources key for description text of the finish page
     */    
    public static final String FINISHPAGE_DESCRIPTION = "FinishPage.description";
    /**
     * Resources key for message of the finish page
     */    
    public static final String FINISHPAGE_MESSAGE = "FinishPage.message";
    /**
     * Resources key for description text of the preview page
     */    
    public static final String PREVIEWPAGE_DESCRIPTION = "PreviewPage.description";
    /**
     * Resources key for text of the save button in preview page
     */
    public static final String PREVIEWPAGE_SAVE_BUTTON_TEXT = "PreviewPage.save.button.text";
    /**
     * Resources key for title of the overwrite message box
     */
    public static final String PREVIEWPAGE_OVERWRITE_TITLE = "PreviewPage.overwrite.title";
    /**
     * Resources key for text of the overwrite message box
     */
    public static final String PREVIEWPAGE_OVERWRITE_MESSAGE = "PreviewPage.overwrite.message";
    /**
     * Resources key for title of the error message displayed when the file cannot be written to
     */
    public static final String PREVIEWPAGE_ERR_CANNOT_SAVE_TITLE = "PreviewPage.err.cannot.save.title";
    /**
     * Resources key for text of the error message displayed when the file cannot be written to
     */
    public static final String PREVIEWPAGE_ERR_CANNOT_SAVE_MESSAGE = "PreviewPage.err.cannot.save.message";
    /**
     * Resources key for text of the message asking for confirmation when you press cancel
     */
    public static final String PREVIEWPAGE_NO_SAVE_MESSAGE = "PreviewPage.no.save.message";
    /**
     * Resources key for title of the message asking for confirmation when you press cancel
     */
    public static final String PREVIEWPAGE_NO_SAVE_TITLE = "PreviewPage.no.save.title";
    /**
     * Resources key for the properties file filter description
     */
    public static final String PROPERTIES_FILE_FILTER_DESCRIPTION = "Properties.file.filter.description";
    /**
     * Resources key for text of the SDKClassPathPage description
     */
    public static final String SDKCLASSPATHPAGE_DESCRIPTION = "SDKClassPathPage.description";
    /**
     * Resources key for text of the label for the PeopleSoft SDK path field
     */
    public static final String SDKCLASSPATHPAGE_PEOPLESOFT_SDK_PATH = "SDKClassPathPage.peoplesoft.sdk.path";
    /**
     * Resources key for text of the file dialog filter for jar files
     */
    public static final String SDKCLASSPATHPAGE_JAR_FILE_FILTER = "SDKClassPathPage.jar.file.filter";
    /**
     * Resources key for text for the BOE SDK file chooser label
     */
    public static final String SDKCLASSPATHPAGE_BOE_SDK_PATH = "SDKClassPathPage.boe.sdk.path";
    /**
     * Resources key for text for the directories file chooser filter
     */
    public static final String SDKCLASSPATHPAGE_DIRECTORIES_FILE_FILTER = "SDKClassPathPage.directories.file.filter";
    /**
     * Resources key for text for the title when the PeopleSoft library file is missing
     */
    public static final String SDKCLASSPATHPAGE_PEOPLESOFT_LIBRARY_FILE_MISSING_TITLE = "SDKClassPathPage.peoplesoft.library.file.missing.title";
    /**
     * Resources key for text for the title when the helper cannot be invoked
     */
    public static final String SDKCLASSPATHPAGE_ERROR_INVOKE_HELPER_TITLE = "SDKClassPathPage.error.invoke.helper.title";
    /**
     * Resources key for text for the title when the BOE path is invalid
     */
    public static final String SDKCLASSPATHPAGE_BOE_MISSING_TITLE = "SDKClassPathPage.boe.missing.title";
    /**
     * Resources key for text for the message when the PeopleSoft library file is missing
     */
    public static final String SDKCLASSPATHPAGE_PEOPLESOFT_LIBRARY_FILE_MISSING_MESSAGE = "SDKClassPathPage.peoplesoft.library.file.missing.message";
    /**
     * Resources key for text for the message when the helper cannot be invoked
     */
    public static final String SDKCLASSPATHPAGE_ERROR_INVOKE_HELPER_MESSAGE = "SDKClassPathPage.error.invoke.helper.message";
    /**
     * Resources key for text for the message when the BOE path is invalid
     */
    public static final String SDKCLASSPATHPAGE_BOE_MISSING_MESSAGE = "SDKClassPathPage.boe.missing.message";
    /**
     * Resources key for the mapped legend
     */
    public static final String UNIVERSEMAPPINGPAGE_MAPPED = "UniverseMappingPage.mapped";
    /**
     * Resources key for the universes legend
     */
    public static final String UNIVERSEMAPPINGPAGE_UNIVERSES = "UniverseMappingPage.universes";
    /**
     * Resources key for the description of the universe mapping page
     */
    public static final String UNIVERSEMAPPINGPAGE_DESCRIPTION = "UniverseMappingPage.description";
    /**
     * Resources key for the custom database setting
     */
    public static final String DB_CUSTOM = "db.custom";
    /**
     * Resources key for the database driver label
     */    
    public static final String DB_DRIVER = "db.driver";
    /**
     * Resources key for the database location label
     */    
    public static final String DB_LOCATION = "db.location";
    /**
     * Resources key for the database url label
     */    
    public static final String DB_URL = "db.url";
    /**
     * Resources key for the database user name label
     */    
    public static final String DB_USERNAME = "db.username";
    /**
     * Resources key for the database password label
     */    
    public static final String DB_PASSWORD = "db.password";
    /**
     * Resources key for the DB2 database type
     */    
    public static final String DB_DB2 = "db.db2";
    /**
     * Resources key for the database name label
     */    
    public static final String DB_DATABASE = "db.database";
    /**
     * Resources key for the database host label
     */    
    public static final String DB_HOST = "db.host";
    /**
     * Resources key for the database port number label
     */    
    public static final String DB_PORT_NUMBER = "db.port.number";
    /**
     * Resources key for the database library not found title
     */    
    public static final String DB_LIBRARY_NOT_FOUND_TITLE = "db.library.not.found.title";
    /**
     * Resources key for the database library not found message
     */    
    public static final String DB_LIBRARY_NOT_FOUND_MESSAGE = "db.library.not.found.message";
    /**
     * Resources key for the Oracle database type
     */    
    public static final String DB_ORACLE = "db.oracle";
    /**
     * Resources key for the database SID label
     */    
    public static final String DB_SID = "db.sid";
    /**
     * Resources key for the SQL Server database type
     */    
    public static final String DB_SQL = "db.sql";
    /**
     * Resources key for the SQL Server 2005 database type
     */    
    public static final String DB_SQL_2005 = "db.sql2005";
    /**
     * Resources key for the second database library not found message
     */    
    public static final String DB_LIBRARY_NOT_FOUND_MESSAGE2 = "db.library.not.found.message2";
    /**
     * Resources key for the log4jConfigurationPage description
     */    
    public static final String LOG4J_CONFIGURATION_PAGE_DESCRIPTION = "log4jConfigurationPage.description";
    /**
     * Resources key for the log4jConfigurationPage file path label
     */    
    public static final String LOG4J_CONFIGURATION_FILE_PATH = "log4jConfigurationPage.file.path";
    /**
     * Resources key for the PSFTRolesPage description
     */
    public static final String PSFT_ROLES_PAGE_DESCRIPTION = "psft.roles.page.description";
    /**
     * Resources key for the PSFTRolesPage import message.  This message is a format string that will be passed 4 arguments.
     * 0 - All
     * 1 - Invalid
     * 2 - Existing
     * 3 - New
     */
    public static final String ROLES_IMPORT_ALL_BOE_GROUPS = "roles.import.all.boe.groups";
    /**
     * Resources key for the PSFTRolesPage import message.  This message is a format string that will be passed 4 arguments.
     * 0 - All
     * 1 - Invalid
     * 2 - Existing
     * 3 - New
     */
    public static final String ROLES_IMPORT_ALL_PS_ROLES = "roles.import.all.ps.roles";
    /**
     * Resources key for the BOEMissingFile view files button
     */    
    public static final String BOE_MISSING_FILE_VIEW_FILES_BUTTON = "boe.missing.file.view.files.button";
    /**
     * Resources key for the ErrorHandler error details dialog title
     */    
    public static final String ERROR_DETAILS_TITLE = "error.details.title";
    /**
     * Resources key for the SDKClassPathPage message when there is a missing file in BO SDK
     */    
    public static final String SDKCLASSPATHPAGE_BOE_MISSING_FILE_MESSAGE = "SDKClassPathPage.boe.missing.file.message";
    /**
     * Resources key for the BOE missing file message when the path is not a file
     */    
    public static final String BOE_MISSING_NOT_A_FILE = "boe.missing.not.a.file";
    /**
     * Resources key for the BOE missing file message when the file doesn't exist
     */    
    public static final String BOE_MISSING_MISSING = "boe.missing.missing";
    /**
     * Resources key for the UniverseMapping import universes message.  This message is a format string that will be passed 2 arguments.
     * 0 - All
     * 1 - Preserved
     */
    public static final String UNIVERSE_IMPORT_ALL_UNIVERSES = "universe.import.all.universes";
    /**
     * preference key for the user locale
     */
    public static String BOBJ_PS_EPM_PL = "PL";
    /**
     * path in the preference node for the user locale
     */
    public static String BOBJ_PS_EPM_PL_PATH = "com/torvevia/peoplesoft_enterprise/epm";    

    /**
     * Resource bundle for component.
     */
    private static ResourceBundle m_resourceBundle;
    /**
     * Class loader for the localization jars found in the working directory. It stays null if the
     * scan below throws before assignment, and the bundle is then read through this class's own
     * loader.
     */
    private static URLClassLoader m_langLoad;

    static {
        //locale of the resource bundle
        Locale locale = null;
		
        //Iterate over the jars in the current directory 
        // to get the resources for localization		
		try {
			// Localization jars are searched only in the working directory, not in the directory
			// this class was loaded from.
			String libPath = System.getProperty("user.dir");
			File libPathFile = new File(libPath);
			// list() returns null when user.dir is not a readable directory. The later length
			// access then throws, and that exception is caught and logged below.
			String[] jars = libPathFile.list();
			List<URL> urls = new ArrayList<URL>();
			for (int j = 0; j < jars.length; j++) {
				// String.matches must match the whole name. The unescaped '.' matches any
				// character, and only word characters may follow the prefix. For example,
				// "crpsepmsecuritybridge_fr.jar" matches, while "crpsepmsecuritybridge-fr.jar"
				// does not, because '-' is not a word character.
				if (jars[j].matches("crpsepmsecuritybridge[\\w]*.jar")) { 
					File f = new File(libPath + File.separator + jars[j]);
					// Skips directories whose names happen to match the jar pattern.
					if (f.isFile())
						urls.add(f.toURL());
				}
			}
			// This class's own loader is the parent, so bundles are looked up on the application
			// classpath and then in the matched jars. If no jar matched, the array is empty and
			// the classpath alone serves the bundle.
			m_langLoad = URLClassLoader.newInstance(urls.toArray(new URL[urls.size()]), ResourceManager.class.getClassLoader());
        } catch (Exception e) {
        	//could not find the jars
            logger.error("Failed to load classes", e);
        }

        //read preferences to find out if the user wants to run with a specific locale
        Preferences prefs = Preferences.userRoot().node(BOBJ_PS_EPM_PL_PATH);
        // An empty default marks "no preference stored", which the next branch tests for.
        String pl = prefs.get(BOBJ_PS_EPM_PL, "");
        // Case is converted with Locale.ENGLISH so the result does not depend on the default
        // locale's casing rules, such as the Turkish dotless i.
        pl = pl.toLowerCase(Locale.ENGLISH);
        // Set in both branches below before the Chinese check reads it.
        String language = null;
        // if no preference is set, default to default locale
        if (pl.equals("")) {
            // With no stored preference, the JVM default locale is used as is, including its
            // country.
            locale = Locale.getDefault();
            language = locale.getLanguage().toLowerCase(Locale.ENGLISH);
            // Only the language is stored, so a default of en_US saves "en", and the next run
            // builds Locale("en") without a country. For zh, the Chinese check below overwrites
            // this value with the language and the country.
            prefs.put(BOBJ_PS_EPM_PL, language);
        } else {
        	//user has a preference
            String[] temp = pl.split("_");
            // The preference is split on '_' into one, two or three parts, for example "fr_ca"
            // becomes new Locale("fr", "CA"). Because the whole string was lower-cased above, a
            // third part (the variant) is always lower case.
            if (temp.length == 1)
                locale = new Locale(temp[0].toLowerCase(Locale.ENGLISH));
            else if (temp.length == 2)
                locale = new Locale(temp[0].toLowerCase(Locale.ENGLISH), temp[1].toUpperCase(Locale.ENGLISH));
            else if (temp.length == 3)
                locale = new Locale(temp[0].toLowerCase(Locale.ENGLISH), temp[1].toUpperCase(Locale.ENGLISH), temp[2]);
            // Taken from the Locale rather than from temp[0] so the check below compares in the
            // same form that Locale reports.
            language = locale.getLanguage();
        }

        //check if the user set one of the chinese languages
        if (language.equals(new Locale("zh", "", "").getLanguage())) {
            // HK, TW, MY and MO map to Locale.TRADITIONAL_CHINESE (zh_TW). Every other country,
            // including none, maps to Locale.SIMPLIFIED_CHINESE (zh_CN). The country is
            // upper-cased first, so "tw" and "TW" are treated the same.
            if(locale.getCountry().toUpperCase(Locale.ENGLISH).equals("HK") || 
               locale.getCountry().toUpperCase(Locale.ENGLISH).equals("TW") || 
               locale.getCountry().toUpperCase(Locale.ENGLISH).equals("MY") || 
               locale.getCountry().toUpperCase(Locale.ENGLISH).equals("MO"))
                locale = Locale.TRADITIONAL_CHINESE;
            else
                locale = Locale.SIMPLIFIED_CHINESE;
            // Saves the collapsed form, for example "zh_TW" for an HK default or "zh_CN" for plain
            // "zh". On the next run this splits back into the same two-part locale.
            prefs.put(BOBJ_PS_EPM_PL, language + "_" + locale.getCountry());
        }

        // getBundle tries the requested locale, then the default locale, then the base bundle. If
        // none is found, MissingResourceException ends class initialization, and every later use
        // of this class fails with NoClassDefFoundError.
        m_resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale, m_langLoad != null ? m_langLoad : ResourceManager.class.getClassLoader());
    }

    /**
     * Constructs the ResourceManager.
     */
    private ResourceManager() {
    }

    /**
     * Gets the value associated with the specified key.
     * 
     * @param key
     *            key to get resource information for.
     * @return the value associated with the specified key.
     */
    public static String getString(final String key) {
        // Throws MissingResourceException for a key absent from the bundle and its parents, and
        // NullPointerException for a null key.
        return m_resourceBundle.getString(key);
    }

    /**
     * Gets the value associated with the specified key.
     * 
     * @param key
     *            key to get resource information for.
     * @return the formatted value associated with the specified key.
     */
    public static String getString(final String key, String[] args) {
        String message = getString(key);
        // The value is parsed as a MessageFormat pattern, so a single quote in a bundle value must
        // be written as '' to appear literally. A lone quote starts quoted text, and any
        // placeholders inside it are not substituted.
        MessageFormat formatter = new MessageFormat(message);

        // The array supplies the arguments by index. For example, "{0} of {1}" with {"3", "5"}
        // gives "3 of 5". A placeholder whose index is at or beyond args.length, or any
        // placeholder when args is null, is emitted literally as "{n}".
        return formatter.format(args);
    }

}
