/*
 * Native HLS helper: CurlHelper.handleM3u(url, outFile, mode, language, streamId, progressId,
 * maxKB, range, codec).
 *  mode "info":     lists the streams of a playlist, one line each:
 *                   "#Stream: id=N, Bandwidth=B, Resolution=WxH, Duration=S,"
 *  mode "download": appends the segments of stream streamId to outFile, calls
 *                   CurlHelper.setPercent(progressId, percent) after each one and stops when it
 *                   returns 0, or once maxKB KB are written when maxKB > 0.
 * The result is never empty; it starts with '*' on failure. language, range and codec are not
 * used.
 */
#include <jni.h>
#include <curl/curl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *data;
    size_t len;
} Buffer;

typedef struct {
    char *bandwidth;
    char *resolution;
    char *uri;
} Variant;

typedef struct {
    int master;
    Variant *variants;
    int nvariants;
    char **segments;
    int nsegments;
    double duration;
    double firstDuration;
} Playlist;

typedef struct {
    FILE *file;
    long long written;
} Sink;

static size_t toBuffer(char *ptr, size_t size, size_t nmemb, void *userdata)
{
    Buffer *b = userdata;
    size_t n = size * nmemb;
    char *p = realloc(b->data, b->len + n + 1);
    if (!p)
        return 0;
    b->data = p;
    memcpy(b->data + b->len, ptr, n);
    b->len += n;
    b->data[b->len] = 0;
    return n;
}

static size_t toFile(char *ptr, size_t size, size_t nmemb, void *userdata)
{
    Sink *s = userdata;
    size_t n = fwrite(ptr, size, nmemb, s->file);
    s->written += (long long) (n * size);
    return n * size;
}

/* Fetches url with the given write callback; 0 on success, else writes the reason to err. */
static int fetch(const char *url, size_t (*write)(char *, size_t, size_t, void *), void *userdata, char *err, size_t errlen)
{
    CURL *curl = curl_easy_init();
    if (!curl) {
        snprintf(err, errlen, "*curl init failed");
        return -1;
    }
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 20L);
    curl_easy_setopt(curl, CURLOPT_LOW_SPEED_LIMIT, 1L);
    curl_easy_setopt(curl, CURLOPT_LOW_SPEED_TIME, 60L);
    curl_easy_setopt(curl, CURLOPT_USERAGENT, "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36");
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, write);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, userdata);
    CURLcode rc = curl_easy_perform(curl);
    long status = 0;
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    curl_easy_cleanup(curl);
    if (rc == CURLE_HTTP_RETURNED_ERROR) {
        snprintf(err, errlen, "*HTTP %ld: %s", status, url);
        return -1;
    }
    if (rc != CURLE_OK) {
        snprintf(err, errlen, "*%s: %s", curl_easy_strerror(rc), url);
        return -1;
    }
    return 0;
}

/* Resolves ref against the address of the playlist that names it. */
static char *resolve(const char *base, const char *ref)
{
    char *result = NULL;
    CURLU *u = curl_url();
    if (u && curl_url_set(u, CURLUPART_URL, base, 0) == CURLUE_OK
          && curl_url_set(u, CURLUPART_URL, ref, 0) == CURLUE_OK) {
        char *s = NULL;
        if (curl_url_get(u, CURLUPART_URL, &s, 0) == CURLUE_OK) {
            result = strdup(s);
            curl_free(s);
        }
    }
    curl_url_cleanup(u);
    return result ? result : strdup(ref);
}

/* The value of NAME= in an attribute list such as BANDWIDTH=800000,RESOLUTION=640x360. */
static char *attribute(const char *line, const char *name)
{
    size_t n = strlen(name);
    for (const char *p = line; (p = strstr(p, name)) != NULL; p += n) {
        if (p[n] != '=' || (p != line && p[-1] != ',' && p[-1] != ':'))
            continue;
        p += n + 1;
        size_t len = (*p == '"') ? strcspn(p + 1, "\"") : strcspn(p, ",\r\n");
        return strndup(*p == '"' ? p + 1 : p, len);
    }
    return NULL;
}

static void freePlaylist(Playlist *pl)
{
    for (int i = 0; i < pl->nvariants; i++) {
        free(pl->variants[i].bandwidth);
        free(pl->variants[i].resolution);
        free(pl->variants[i].uri);
    }
    for (int i = 0; i < pl->nsegments; i++)
        free(pl->segments[i]);
    free(pl->variants);
    free(pl->segments);
    memset(pl, 0, sizeof(*pl));
}

/* Fetches and parses the playlist at url; 0 on success, else the reason is in err. */
static int loadPlaylist(const char *url, Playlist *pl, char *err, size_t errlen)
{
    Buffer b = {0};
    memset(pl, 0, sizeof(*pl));
    if (fetch(url, toBuffer, &b, err, errlen) != 0) {
        free(b.data);
        return -1;
    }
    if (!b.data || strncmp(b.data, "#EXTM3U", 7) != 0) {
        snprintf(err, errlen, "*no playlist: %s", url);
        free(b.data);
        return -1;
    }
    char *pending = NULL;   /* #EXT-X-STREAM-INF waiting for its URI */
    double pendingDuration = -1;
    char *save = NULL;
    for (char *line = strtok_r(b.data, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        while (*line == ' ' || *line == '\t')
            line++;
        if (*line == 0)
            continue;
        if (strncmp(line, "#EXT-X-STREAM-INF:", 18) == 0) {
            pl->master = 1;
            pending = line + 18;
        } else if (strncmp(line, "#EXTINF:", 8) == 0) {
            pendingDuration = atof(line + 8);
        } else if (*line != '#') {
            if (pending) {
                pl->variants = realloc(pl->variants, (pl->nvariants + 1) * sizeof(Variant));
                Variant *v = &pl->variants[pl->nvariants++];
                v->bandwidth = attribute(pending, "BANDWIDTH");
                v->resolution = attribute(pending, "RESOLUTION");
                v->uri = resolve(url, line);
                pending = NULL;
            } else if (pendingDuration >= 0) {
                pl->segments = realloc(pl->segments, (pl->nsegments + 1) * sizeof(char *));
                pl->segments[pl->nsegments++] = resolve(url, line);
                if (pl->nsegments == 1)
                    pl->firstDuration = pendingDuration;
                pl->duration += pendingDuration;
                pendingDuration = -1;
            }
        }
    }
    free(b.data);
    return 0;
}

static void append(Buffer *out, const char *text)
{
    toBuffer((char *) text, 1, strlen(text), out);
}

static void info(const char *url, Buffer *out)
{
    char err[1024], line[1024];
    Playlist pl;
    if (loadPlaylist(url, &pl, err, sizeof(err)) != 0) {
        append(out, err);
        return;
    }
    if (pl.master) {
        for (int i = 0; i < pl.nvariants; i++) {
            Playlist media;
            double duration = 0;
            if (loadPlaylist(pl.variants[i].uri, &media, err, sizeof(err)) == 0) {
                duration = media.duration;
                freePlaylist(&media);
            }
            snprintf(line, sizeof(line), "#Stream: id=%d, Bandwidth=%s, Resolution=%s, Duration=%.3f,\n", i,
                     pl.variants[i].bandwidth ? pl.variants[i].bandwidth : "0",
                     pl.variants[i].resolution ? pl.variants[i].resolution : "?", duration);
            append(out, line);
        }
    } else if (pl.nsegments > 0) {
        /* the bandwidth of a media playlist comes from its first segment */
        Buffer seg = {0};
        long long bandwidth = 0;
        if (fetch(pl.segments[0], toBuffer, &seg, err, sizeof(err)) == 0 && pl.firstDuration > 0)
            bandwidth = (long long) (seg.len * 8 / pl.firstDuration);
        free(seg.data);
        snprintf(line, sizeof(line), "#Stream: id=0, Bandwidth=%lld, Resolution=?, Duration=%.3f,\n", bandwidth, pl.duration);
        append(out, line);
    }
    if (out->len == 0)
        append(out, "*no streams in the playlist");
    freePlaylist(&pl);
}

static void download(JNIEnv *env, jclass cls, const char *url, const char *outFile, int streamId, int progressId, int maxKB, Buffer *out)
{
    char err[1024];
    Playlist pl, media;
    if (loadPlaylist(url, &pl, err, sizeof(err)) != 0) {
        append(out, err);
        return;
    }
    if (pl.master) {
        if (streamId < 0 || streamId >= pl.nvariants) {
            snprintf(err, sizeof(err), "*no stream %d in the playlist", streamId);
            append(out, err);
            freePlaylist(&pl);
            return;
        }
        int rc = loadPlaylist(pl.variants[streamId].uri, &media, err, sizeof(err));
        freePlaylist(&pl);
        if (rc != 0) {
            append(out, err);
            return;
        }
    } else
        media = pl;
    if (media.nsegments == 0) {
        append(out, "*no segments in the playlist");
        freePlaylist(&media);
        return;
    }
    Sink sink = {fopen(outFile, "wb"), 0};
    if (!sink.file) {
        snprintf(err, sizeof(err), "*cannot write %s", outFile);
        append(out, err);
        freePlaylist(&media);
        return;
    }
    jmethodID setPercent = (*env)->GetStaticMethodID(env, cls, "setPercent", "(II)I");
    const char *result = "ok";
    for (int i = 0; i < media.nsegments; i++) {
        if (fetch(media.segments[i], toFile, &sink, err, sizeof(err)) != 0) {
            result = err;
            break;
        }
        jint goOn = (*env)->CallStaticIntMethod(env, cls, setPercent, (jint) progressId, (jint) ((i + 1) * 100 / media.nsegments));
        if ((*env)->ExceptionCheck(env) || goOn == 0) {
            result = "cancelled";
            break;
        }
        if (maxKB > 0 && sink.written >= (long long) maxKB * 1024) {
            result = "preview";
            break;
        }
    }
    if (fclose(sink.file) != 0 && result[0] != '*') {
        snprintf(err, sizeof(err), "*cannot write %s", outFile);
        result = err;
    }
    if (result[0] == '*')
        remove(outFile);
    append(out, result);
    freePlaylist(&media);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    curl_global_init(CURL_GLOBAL_DEFAULT);
    return JNI_VERSION_1_6;
}

JNIEXPORT jstring JNICALL Java_com_torlelor_vdu_CurlHelper_handleM3u(JNIEnv *env, jclass cls, jstring jurl, jstring jout,
        jstring jmode, jstring jlanguage, jint streamId, jint progressId, jint maxKB, jstring jrange, jstring jcodec)
{
    Buffer out = {0};
    const char *url = jurl ? (*env)->GetStringUTFChars(env, jurl, NULL) : NULL;
    const char *outFile = jout ? (*env)->GetStringUTFChars(env, jout, NULL) : NULL;
    const char *mode = jmode ? (*env)->GetStringUTFChars(env, jmode, NULL) : NULL;
    if (!url || !mode)
        append(&out, "*no address or mode");
    else if (strcmp(mode, "info") == 0)
        info(url, &out);
    else if (strcmp(mode, "download") == 0 && outFile)
        download(env, cls, url, outFile, streamId, progressId, maxKB, &out);
    else
        append(&out, "*unknown mode or no file");
    if (url)
        (*env)->ReleaseStringUTFChars(env, jurl, url);
    if (outFile)
        (*env)->ReleaseStringUTFChars(env, jout, outFile);
    if (mode)
        (*env)->ReleaseStringUTFChars(env, jmode, mode);
    jstring result = (*env)->NewStringUTF(env, out.data ? out.data : "*");
    free(out.data);
    return result;
}
