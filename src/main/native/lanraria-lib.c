/*
 * lanraria-lib: the native half of com.lanraria.watchdog.ForegroundHelper.
 * Built for this machine by build/native.sh (gcc, JNI headers of the JDK).
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>
#if defined(__arm__)
#include <sys/auxv.h>
#include <asm/hwcap.h>
#endif

/*
 * Kills the processes that this app started and that lost their parent: the same user, the
 * caller's process group, and re-parented to init (parent pid 1).
 */
JNIEXPORT void JNICALL Java_com_lanraria_watchdog_ForegroundHelper_killParentlessProcesses(JNIEnv *env, jobject self) {
  DIR *proc = opendir("/proc");
  if (proc == NULL)
    return;
  pid_t own = getpid();
  pid_t group = getpgrp();
  uid_t uid = getuid();
  struct dirent *entry;
  while ((entry = readdir(proc)) != NULL) {
    if (!isdigit((unsigned char) entry->d_name[0]))
      continue;
    char path[288], line[512];
    snprintf(path, sizeof path, "/proc/%s/stat", entry->d_name);
    struct stat info;
    if (stat(path, &info) != 0 || info.st_uid != uid)
      continue;
    FILE *file = fopen(path, "r");
    if (file == NULL)
      continue;
    size_t length = fread(line, 1, sizeof line - 1, file);
    fclose(file);
    line[length] = 0;
    /* pid (comm) state ppid pgrp ...; comm may hold spaces and parentheses */
    char *end = strrchr(line, ')');
    int pid, ppid, pgrp;
    char state;
    if (end == NULL || sscanf(line, "%d", &pid) != 1 || sscanf(end + 1, " %c %d %d", &state, &ppid, &pgrp) != 3)
      continue;
    if (pid != own && ppid == 1 && pgrp == group)
      kill(pid, SIGKILL);
  }
  closedir(proc);
}

/* Whether this machine's processor has NEON (Advanced SIMD): always on 64-bit Arm, never on x86. */
JNIEXPORT jboolean JNICALL Java_com_lanraria_watchdog_ForegroundHelper_supportsNeon(JNIEnv *env, jobject self) {
#if defined(__aarch64__)
  return JNI_TRUE;
#elif defined(__arm__)
  return (getauxval(AT_HWCAP) & HWCAP_NEON) ? JNI_TRUE : JNI_FALSE;
#else
  return JNI_FALSE;
#endif
}
