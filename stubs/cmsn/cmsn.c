/*
 * Stand-in for the headband maker's native "cmsn" library (not served here). The pom builds it
 * into libcmsn.so, which tech.velvivan.crimsonsdk.CrimsonNative binds through JNA, so it defines
 * every function declared there. A device is made by name, and its id is that name. Its data
 * arrives as packets in this stand-in's own format:
 *
 *   byte 0: the kind; then values of 4 bytes each, little-endian: i = int32, f = float32.
 *
 *   kind  values                                              calls the device's
 *    1    f attention                                         attention callback
 *    2    f meditation                                        meditation callback
 *    3    f social engagement                                 social engagement callback
 *    4    i sequence, f sample... (at least one)              EEG data callback
 *    5    f alpha, low beta, high beta, gamma, theta, delta   EEG stats callback
 *    6    i sequence, per sample f acc x y z, gyro x y z      IMU data callback, no Euler angles
 *    7    as 6, each sample followed by f yaw, pitch, roll    IMU data callback, Euler angles
 *    8    i contact state (kept for cmsn_get_contact_state)   contact state callback
 *    9    i orientation                                       orientation callback
 *   10    i signal quality                                    signal-quality warning callback
 *   11    i lead-off status, i center, i side                 lead-off callback
 *
 * A packet of another kind, or too short for its kind, returns an error code and calls nothing.
 * The arrays handed to a callback stay readable until the device's next packet of that kind.
 * Each *_pack function mallocs a packet of byte 0x80 + n (sys config n = 1..7 in the order
 * below, then afe 8, imu 9), i msg id, the int arguments and any string with its 0 byte; the
 * caller owns it.
 */
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { LOG_DEBUG, LOG_INFO, LOG_WARN, LOG_ERROR };
enum { OK, ERR_NO_DEVICE, ERR_UNKNOWN_KIND, ERR_TOO_SHORT };
enum { ATTENTION = 1, MEDITATION, SOCIAL, EEG, EEG_STATS, IMU, IMU_EULER, CONTACT, ORIENTATION,
       SIGNAL_QUALITY, LEAD_OFF, KINDS, RAW_EEG = KINDS, BLINK, ERROR, SYS_RESP, AFE_RESP,
       IMU_RESP, SLOTS };

typedef struct device {
    char *id;
    int contact_state;
    void *cb[SLOTS];   /* by packet kind, then the ones no packet calls */
    float *kept[KINDS];
    struct device *next;
} device;
typedef struct { int sequence_num; float *eeg_data; int eeg_size; } eeg_data;
typedef struct { float alpha, low_beta, high_beta, gamma, theta, delta; } eeg_stats;
typedef struct { float x, y, z; } point3d;
typedef struct { int sequence_num; point3d *data; int size; } imu_sensor;
typedef struct { float *yaw, *pitch, *roll; int size; } euler_angle;
typedef struct { imu_sensor acc_data, gyro_data; euler_angle *euler_angle_data; } imu_data;

static device *devices;
static void (*log_cb)(const char *);
static int log_level = LOG_INFO, msg_id;

static void say(int level, const char *fmt, ...) {
    char buf[256];
    va_list ap;
    if (!log_cb || level < log_level) return;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    log_cb(buf);
}

const char *cmsn_get_sdk_version(void) { return "cmsn-stand-in 1.0"; }
void cmsn_set_log_level(int level) { log_level = level; }
int cmsn_set_log_callback(void (*cb)(const char *)) { log_cb = cb; return OK; }
int cmsn_gen_msg_id(void) { return ++msg_id; }

const char *cmsn_err_code_to_msg(int code) {
    static const char *msgs[] = {"ok", "no device", "unknown packet kind", "packet too short"};
    return code >= 0 && code <= ERR_TOO_SHORT ? msgs[code] : "unknown error code";
}
const char *sys_config_err_code_to_msg(int code) { return code ? "sys config failed" : "ok"; }
const char *afe_config_err_code_to_msg(int code) { return code ? "afe config failed" : "ok"; }
const char *imu_config_err_code_to_msg(int code) { return code ? "imu config failed" : "ok"; }

device *cmsn_create_device(const char *name) {
    device *d;
    if (!name) return NULL;
    for (d = devices; d; d = d->next)
        if (!strcmp(d->id, name)) return d;
    d = calloc(1, sizeof *d);
    d->id = strdup(name);
    d->next = devices;
    devices = d;
    say(LOG_INFO, "device %s created", name);
    return d;
}

int cmsn_get_contact_state(device *d) { return d ? d->contact_state : 0; }

#define SETTER(fn, slot) \
    int fn(device *d, void *cb) { if (!d) return ERR_NO_DEVICE; d->cb[slot] = cb; return OK; }
SETTER(cmsn_set_attention_callback, ATTENTION)
SETTER(cmsn_set_meditation_callback, MEDITATION)
SETTER(cmsn_set_social_engagement_callback, SOCIAL)
SETTER(cmsn_set_eeg_data_callback, EEG)
SETTER(cmsn_set_eeg_stats_callback, EEG_STATS)
SETTER(cmsn_set_imu_data_callback, IMU)
SETTER(cmsn_set_contact_state_change_callback, CONTACT)
SETTER(cmsn_set_orientation_change_callback, ORIENTATION)
SETTER(cmsn_set_signal_quality_warning_callback, SIGNAL_QUALITY)
SETTER(cmsn_set_lead_off_status_callback, LEAD_OFF)
SETTER(cmsn_set_raw_eeg_data_callback, RAW_EEG)
SETTER(cmsn_set_blink_callback, BLINK)
SETTER(cmsn_set_error_callback, ERROR)
SETTER(cmsn_set_sys_config_resp_callback, SYS_RESP)
SETTER(cmsn_set_afe_config_resp_callback, AFE_RESP)
SETTER(cmsn_set_imu_config_resp_callback, IMU_RESP)

static int32_t get_i(const unsigned char *p) {
    return (int32_t)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
}

#define I(i) get_i(packet + 1 + 4 * (i))
typedef void (*value_cb)(const char *, float);
typedef void (*int_cb)(const char *, int);

int cmsn_did_receive_data(device *d, const unsigned char *packet, int size) {
    /* values each kind needs at least; EEG and IMU count one sample */
    static const int need[KINDS] = {0, 1, 1, 1, 2, 6, 7, 10, 1, 1, 1, 3};
    int kind, n, i, k;
    float *f;
    void *cb;
    if (!d || !packet) return ERR_NO_DEVICE;
    kind = size > 0 ? packet[0] : 0;
    n = size > 0 ? (size - 1) / 4 : 0;
    if (kind < 1 || kind >= KINDS || n < need[kind]) {
        say(LOG_WARN, "device %s: packet refused (kind %d, %d bytes)", d->id, kind, size);
        return kind < 1 || kind >= KINDS ? ERR_UNKNOWN_KIND : ERR_TOO_SHORT;
    }
    /* the values as floats, with room after them for the regrouped IMU samples */
    f = malloc(sizeof(float) * 3 * n);
    for (i = 0; i < n; i++) {
        int32_t v = I(i);
        memcpy(f + i, &v, 4);
    }
    free(d->kept[kind]);
    d->kept[kind] = f;
    if (kind == CONTACT) d->contact_state = I(0);
    cb = d->cb[kind == IMU_EULER ? IMU : kind];
    if (!cb) return OK;
    switch (kind) {
    case ATTENTION: case MEDITATION: case SOCIAL:
        ((value_cb)cb)(d->id, f[0]);
        break;
    case CONTACT: case ORIENTATION: case SIGNAL_QUALITY:
        ((int_cb)cb)(d->id, I(0));
        break;
    case LEAD_OFF:
        ((void (*)(const char *, int, int, int))cb)(d->id, I(0), I(1), I(2));
        break;
    case EEG: {
        eeg_data e = {I(0), f + 1, n - 1};
        ((void (*)(const char *, eeg_data *))cb)(d->id, &e);
        break;
    }
    case EEG_STATS: {
        eeg_stats s = {f[0], f[1], f[2], f[3], f[4], f[5]};
        ((void (*)(const char *, eeg_stats *))cb)(d->id, &s);
        break;
    }
    default: { /* IMU: the samples are regrouped after the values, into acc, gyro, yaw, pitch, roll */
        int stride = kind == IMU ? 6 : 9, count = (n - 1) / stride;
        float *out = f + n, *in;
        point3d *acc = (point3d *)out, *gyro = acc + count;
        float *yaw = (float *)(gyro + count), *pitch = yaw + count, *roll = pitch + count;
        euler_angle e = {yaw, pitch, roll, count};
        imu_data m = {{I(0), acc, count}, {I(0), gyro, count}, kind == IMU ? NULL : &e};
        for (k = 0; k < count; k++) {
            in = f + 1 + k * stride;
            acc[k] = (point3d){in[0], in[1], in[2]};
            gyro[k] = (point3d){in[3], in[4], in[5]};
            if (kind == IMU_EULER) yaw[k] = in[6], pitch[k] = in[7], roll[k] = in[8];
        }
        ((void (*)(const char *, imu_data *))cb)(d->id, &m);
    }
    }
    return OK;
}

/* Packs byte 0x80 + kind, the msg id, nints ints and then str, if any, with its 0 byte. */
static int pack(void **packet, int kind, const char *str, int msg, int nints, ...) {
    int len = 5 + 4 * nints + (str ? (int)strlen(str) + 1 : 0), i, v;
    unsigned char *p = malloc(len), *q = p + 1;
    va_list ap;
    p[0] = 0x80 + kind;
    va_start(ap, nints);
    for (i = -1; i < nints; i++, q += 4) {
        v = i < 0 ? msg : va_arg(ap, int);
        q[0] = v, q[1] = v >> 8, q[2] = v >> 16, q[3] = v >> 24;
    }
    va_end(ap);
    if (str) memcpy(q, str, strlen(str) + 1);
    *packet = p;
    return len;
}

int sys_config_pack(void **p, int version, int msg) { return pack(p, 1, NULL, msg, 1, version); }
int sys_config_pair_pack(void **p, const char *info, int msg) { return pack(p, 2, info, msg, 0); }
int sys_config_validate_pair_info_pack(void **p, const char *info, int msg) { return pack(p, 3, info, msg, 0); }
int sys_config_set_device_name_pack(void **p, const char *name, int msg) { return pack(p, 4, name, msg, 0); }
int sys_config_set_sleep_idle_time_pack(void **p, int t, int msg) { return pack(p, 5, NULL, msg, 1, t); }
int sys_config_set_led_color_pack(void **p, int brightness, int color, int freq, int msg) {
    return pack(p, 6, NULL, msg, 3, brightness, color, freq);
}
int sys_config_set_vibration_intensity_pack(void **p, int i, int msg) { return pack(p, 7, NULL, msg, 1, i); }
int afe_config_pack(void **p, int version, int rate, int type, int lead_off, int sensitivity, int msg) {
    return pack(p, 8, NULL, msg, 5, version, rate, type, lead_off, sensitivity);
}
int imu_config_pack(void **p, int version, int msg) { return pack(p, 9, NULL, msg, 1, version); }
