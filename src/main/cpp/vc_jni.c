/* vulkan_collector: the JNI entry points of com.privazo.app.NativeVulkanBridge (a Kotlin object, so
 * every function receives the object as `thiz`). */
#include "vc.h"

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Set by RuntimeBootstrap; the hooking runtime it names is not needed on Linux. */
static char runtime_dir[1024];

static jstring to_java(JNIEnv *env, char *json) {
    jstring s = (*env)->NewStringUTF(env, json);
    free(json);
    return s;
}

static char *utf(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

typedef char *(*vc_run)(const char *driverPath, const char *log);

/* driverDir + driverName (a '/' between them when driverDir lacks it); tmpDir and hookLibDir are
 * passed on by the app for the hooking loader and are not used here. */
static jstring run_driver(JNIEnv *env, vc_run run, jstring driverDir, jstring driverName, jstring logPath) {
    char *dir = utf(env, driverDir), *name = utf(env, driverName), *log = utf(env, logPath);
    size_t n = strlen(dir ? dir : "");
    char *path = malloc(n + strlen(name ? name : "") + 2);
    sprintf(path, "%s%s%s", dir ? dir : "", (n && dir[n - 1] != '/') ? "/" : "", name ? name : "");
    char *json = run(path, log);
    free(dir);
    free(name);
    free(log);
    free(path);
    return to_java(env, json);
}

static jstring run_system(JNIEnv *env, vc_run run, jstring driverPath) {
    char *path = utf(env, driverPath);
    char *json = run(path, NULL);
    free(path);
    return to_java(env, json);
}

JNIEXPORT jstring JNICALL Java_com_privazo_app_NativeVulkanBridge_collectVulkanInfo(
    JNIEnv *env, jobject thiz, jstring driverPath) {
    return run_system(env, vc_collect, driverPath);
}

JNIEXPORT jstring JNICALL Java_com_privazo_app_NativeVulkanBridge_benchmarkVulkan(
    JNIEnv *env, jobject thiz, jstring driverPath) {
    return run_system(env, vc_benchmark, driverPath);
}

JNIEXPORT jstring JNICALL Java_com_privazo_app_NativeVulkanBridge_collectDriverAdrenotools(
    JNIEnv *env, jobject thiz, jstring driverDir, jstring driverName, jstring tmpDir, jstring hookLibDir) {
    return run_driver(env, vc_collect, driverDir, driverName, NULL);
}

JNIEXPORT jstring JNICALL Java_com_privazo_app_NativeVulkanBridge_benchmarkDriverAdrenotools(
    JNIEnv *env, jobject thiz, jstring driverDir, jstring driverName, jstring tmpDir, jstring hookLibDir) {
    return run_driver(env, vc_benchmark, driverDir, driverName, NULL);
}

JNIEXPORT jstring JNICALL Java_com_privazo_app_NativeVulkanBridge_collectDriverAdrenotoolsInProcess(
    JNIEnv *env, jobject thiz, jstring driverDir, jstring driverName, jstring tmpDir, jstring hookLibDir,
    jstring logPath) {
    return run_driver(env, vc_collect, driverDir, driverName, logPath);
}

JNIEXPORT jstring JNICALL Java_com_privazo_app_NativeVulkanBridge_renderDriverAdrenotoolsInProcess(
    JNIEnv *env, jobject thiz, jstring driverDir, jstring driverName, jstring tmpDir, jstring hookLibDir,
    jstring logPath) {
    return run_driver(env, vc_render, driverDir, driverName, logPath);
}

JNIEXPORT jstring JNICALL Java_com_privazo_app_NativeVulkanBridge_benchmarkDriverAdrenotoolsInProcess(
    JNIEnv *env, jobject thiz, jstring driverDir, jstring driverName, jstring tmpDir, jstring hookLibDir,
    jstring logPath) {
    return run_driver(env, vc_benchmark, driverDir, driverName, logPath);
}

JNIEXPORT void JNICALL Java_com_privazo_app_NativeVulkanBridge_setExternalRuntimeDir(
    JNIEnv *env, jobject thiz, jstring runtimeDir) {
    char *dir = utf(env, runtimeDir);
    snprintf(runtime_dir, sizeof runtime_dir, "%s", dir ? dir : "");
    free(dir);
}
