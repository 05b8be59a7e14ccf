# Sample board support package CTX-KIT-062 (stand-in for a ModusToolbox BSP): the device of the board.
DEVICE=CTX8C624ABZI-S2D44
