/*
 * Stand-in for the native Orbit SDK core (libOrbitSDK): keeps what the Android side tells it, the
 * device and app values read at init and the app's background state, so that a run can read them
 * back (orbit_state).
 */
#include <stdio.h>
#include <string.h>

static char info[4096];
static int background = -1;
static int background_changes = 0;

void orbit_put_info(const char *key, const char *value) {
    size_t len = strlen(info);
    snprintf(info + len, sizeof(info) - len, "%s=%s\n", key, value ? value : "(null)");
}

void orbit_set_background(int bg) {
    background = bg;
    background_changes++;
}

const char *orbit_state(void) {
    static char state[sizeof(info) + 64];
    snprintf(state, sizeof(state), "%sbackground=%d\nbackgroundChanges=%d\n", info, background, background_changes);
    return state;
}
