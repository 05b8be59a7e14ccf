/* Sample project source (input for the stand-in ModusToolbox build system): blinks LED_USER. */
#include <stdio.h>
#include "retarget_io.h"

int main(void)
{
    retarget_io_init();
    printf("%s core of %s (%s): LED_USER on, LED_USER off\n", CORE_NAME, TARGET_NAME, DEVICE_NAME);
    return 0;
}
