/* Library retarget-io (stand-in for the ModusToolbox retarget-io library): standard output on the debug UART. */
#ifndef RETARGET_IO_H
#define RETARGET_IO_H
void retarget_io_init(void);
#endif
