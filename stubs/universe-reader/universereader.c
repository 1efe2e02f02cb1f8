/*
 * Stand-in for the native universe reader libcrpsepmuniversereader (see README): it reads the
 * stand-in universe files of the CMS seed (stubs/cms/frs), not real universes.
 *
 * Format: one entry a line, fields separated by '|'; empty lines and lines starting with '#'
 * are skipped.
 *   TABLE|<qualified table name, e.g. SYSADM.PS_LEDGER>|<alias>
 *   MEASURE|<numeric object ID>|<class>|<object name>|<select string>
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FIELDS 5

static void fail(JNIEnv *env, const char *message, const char *path)
{
	char text[1024];
	jclass cls = (*env)->FindClass(env, "com/torvevia/erps/psft/epm/securitybridge/RepositoryException");
	snprintf(text, sizeof text, "%s: %s", message, path);
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, text);
}

static void add(JNIEnv *env, jobject list, const char *value)
{
	jclass cls = (*env)->GetObjectClass(env, list);
	jmethodID addMethod = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
	jstring text = (*env)->NewStringUTF(env, value);
	(*env)->CallBooleanMethod(env, list, addMethod, text);
	(*env)->DeleteLocalRef(env, text);
}

/* Adds the fields of every line of the given kind to the lists, one list a field after the kind. */
static void readEntries(JNIEnv *env, jstring file, const char *kind, jobject *lists, int count)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *in = fopen(path, "r");
	char line[4096];

	if (in == NULL)
	{
		fail(env, "Cannot read the universe file", path);
		(*env)->ReleaseStringUTFChars(env, file, path);
		return;
	}
	while (fgets(line, sizeof line, in) != NULL && !(*env)->ExceptionCheck(env))
	{
		char *field[FIELDS];
		int n = 0;
		char *p = line;

		line[strcspn(line, "\r\n")] = '\0';
		if (line[0] == '\0' || line[0] == '#')
			continue;
		while (n < FIELDS)
		{
			field[n++] = p;
			p = strchr(p, '|');
			if (p == NULL)
				break;
			*p++ = '\0';
		}
		if (strcmp(field[0], "TABLE") != 0 && strcmp(field[0], "MEASURE") != 0)
		{
			fail(env, "Not a universe file", path);
			break;
		}
		if (strcmp(field[0], kind) != 0)
			continue;
		if (n != count + 1)
		{
			fail(env, "Bad entry in the universe file", path);
			break;
		}
		for (int i = 0; i < count; i++)
			add(env, lists[i], field[i + 1]);
	}
	fclose(in);
	(*env)->ReleaseStringUTFChars(env, file, path);
}

JNIEXPORT void JNICALL Java_com_torvevia_erps_psft_epm_securitybridge_Universe_readTables(
	JNIEnv *env, jobject self, jstring file, jobject tableNames, jobject aliasNames)
{
	jobject lists[] = { tableNames, aliasNames };
	readEntries(env, file, "TABLE", lists, 2);
}

JNIEXPORT void JNICALL Java_com_torvevia_erps_psft_epm_securitybridge_Universe_getMeasureObjectIDS(
	JNIEnv *env, jobject self, jstring file, jobject ids, jobject classes, jobject names, jobject selectStrings)
{
	jobject lists[] = { ids, classes, names, selectStrings };
	readEntries(env, file, "MEASURE", lists, 4);
}
