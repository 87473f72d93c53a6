/* Stand-in for the SDK's native core library: the bridge and download entry points, handing the work to Java in stubs/. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#define DOWNLOAD_REQUEST "com/garsadex/sdk/atrust/nativeFileDownload/DownloadRequest"
#define DOWNLOAD_TASK "com/garsadex/sdk/atrust/nativeFileDownload/NativeDownloadTask"
#define DOWNLOAD_RESPONSE "Lcom/garsadex/sdk/atrust/nativeFileDownload/DownloadResponse;"
#define MODULES "com/garsadex/sdk/atrust/NativeModules"

/* A bridge that enabled subscription, with the session it was made for. */
struct bridge {
    jobject self;
    jlong session;
    int subscribed;
    struct bridge *next;
};

static struct bridge *bridges;
static pthread_mutex_t bridges_lock = PTHREAD_MUTEX_INITIALIZER;

static struct bridge *find_bridge(JNIEnv *env, jobject self) {
    struct bridge *b;
    for (b = bridges; b != NULL; b = b->next) {
        if ((*env)->IsSameObject(env, b->self, self)) {
            return b;
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_atrust_SFBridge_initBridgeNative(JNIEnv *env, jobject self, jlong session) {
    pthread_mutex_lock(&bridges_lock);
    struct bridge *b = find_bridge(env, self);
    if (b == NULL) {
        b = calloc(1, sizeof(*b));
        b->self = (*env)->NewGlobalRef(env, self);
        b->next = bridges;
        bridges = b;
    }
    b->session = session;
    pthread_mutex_unlock(&bridges_lock);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_atrust_SFBridge_enableSubscribeMessageNative(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&bridges_lock);
    struct bridge *b = find_bridge(env, self);
    if (b != NULL) {
        b->subscribed = 1;
    }
    pthread_mutex_unlock(&bridges_lock);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_atrust_SFBridge_dispatchNative(JNIEnv *env, jobject self, jstring module,
        jstring method, jstring params, jobject callback) {
    jlong session = 0;
    pthread_mutex_lock(&bridges_lock);
    struct bridge *b = find_bridge(env, self);
    if (b != NULL) {
        session = b->session;
    }
    pthread_mutex_unlock(&bridges_lock);

    jclass modules = (*env)->FindClass(env, MODULES);
    if (modules == NULL) {
        return;
    }
    jmethodID dispatch = (*env)->GetStaticMethodID(env, modules, "dispatch",
            "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jobject result = (*env)->CallStaticObjectMethod(env, modules, dispatch, session, module, method, params);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jclass bridge_class = (*env)->GetObjectClass(env, self);
    jmethodID answer = (*env)->GetMethodID(env, bridge_class, "dispatchCallback", "(Ljava/lang/String;Ljava/lang/Object;)V");
    (*env)->CallVoidMethod(env, self, answer, result, callback);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_atrust_NativeModules_publish(JNIEnv *env, jclass clazz, jstring topic, jstring msg) {
    /* Take the subscribers first: a listener may run a dispatch of its own. */
    pthread_mutex_lock(&bridges_lock);
    int count = 0;
    struct bridge *b;
    for (b = bridges; b != NULL; b = b->next) {
        count += b->subscribed;
    }
    jobject *targets = malloc(sizeof(jobject) * (count + 1));
    count = 0;
    for (b = bridges; b != NULL; b = b->next) {
        if (b->subscribed) {
            targets[count++] = (*env)->NewLocalRef(env, b->self);
        }
    }
    pthread_mutex_unlock(&bridges_lock);

    for (int i = 0; i < count; i++) {
        jclass bridge_class = (*env)->GetObjectClass(env, targets[i]);
        jmethodID callback = (*env)->GetMethodID(env, bridge_class, "subscribleMessageCallback",
                "(Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, targets[i], callback, topic, msg);
        (*env)->DeleteLocalRef(env, targets[i]);
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
    }
    free(targets);
}

/* The request handle: the Java worker that does the fetch. */
JNIEXPORT jlong JNICALL Java_com_garsadex_sdk_atrust_nativeFileDownload_DownloadRequest_download(JNIEnv *env, jobject self,
        jobject params, jobject request_callback, jobject progress_callback) {
    jclass task_class = (*env)->FindClass(env, DOWNLOAD_TASK);
    if (task_class == NULL) {
        return 0;
    }
    jmethodID init = (*env)->GetMethodID(env, task_class, "<init>",
            "(Lcom/garsadex/sdk/atrust/nativeFileDownload/DownloadParams;Ljava/lang/Object;Ljava/lang/Object;)V");
    jobject task = (*env)->NewObject(env, task_class, init, params, request_callback, progress_callback);
    if (task == NULL) {
        return 0;
    }
    jobject *handle = malloc(sizeof(jobject));
    *handle = (*env)->NewGlobalRef(env, task);
    (*env)->CallVoidMethod(env, task, (*env)->GetMethodID(env, task_class, "start", "()V"));
    return (jlong) (intptr_t) handle;
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_atrust_nativeFileDownload_DownloadRequest_cancel(JNIEnv *env, jobject self, jlong ptr) {
    jobject task = *(jobject *) (intptr_t) ptr;
    jclass task_class = (*env)->GetObjectClass(env, task);
    (*env)->CallVoidMethod(env, task, (*env)->GetMethodID(env, task_class, "cancel", "()V"));
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_atrust_nativeFileDownload_DownloadRequest_destroy(JNIEnv *env, jobject self, jlong ptr) {
    jobject *handle = (jobject *) (intptr_t) ptr;
    (*env)->DeleteGlobalRef(env, *handle);
    free(handle);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_atrust_nativeFileDownload_NativeDownloadTask_nativeProgress(JNIEnv *env, jclass clazz,
        jlong now, jlong total, jobject progress_callback) {
    jclass request = (*env)->FindClass(env, DOWNLOAD_REQUEST);
    jmethodID progress = (*env)->GetStaticMethodID(env, request, "SdpDownloadFileProxyProgressCallback", "(JJLjava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, request, progress, now, total, progress_callback);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_atrust_nativeFileDownload_NativeDownloadTask_nativeResult(JNIEnv *env, jclass clazz,
        jobject response, jobject request_callback) {
    jclass request = (*env)->FindClass(env, DOWNLOAD_REQUEST);
    jmethodID result = (*env)->GetStaticMethodID(env, request, "SdpDownloadFileProxyCallback",
            "(" DOWNLOAD_RESPONSE "Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, request, result, response, request_callback);
}
