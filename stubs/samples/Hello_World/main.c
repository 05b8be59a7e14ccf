/* Sample application source (input for the stand-in ModusToolbox build system): greets and blinks. */
#include <stdio.h>
#include "retarget_io.h"

int main(void)
{
    retarget_io_init();
    printf("Hello World from %s on %s (%s)\n", APP_NAME, TARGET_NAME, DEVICE_NAME);
    for (int i = 1; i <= BLINKS; i++) {
        printf("LED_USER blink %d\n", i);
    }
    return 0;
}
