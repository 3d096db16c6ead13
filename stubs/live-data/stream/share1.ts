stand-in stream share1
